/*
 * Screen for inspecting and driving the Deep prediction model. It shows when the model was last
 * trained along with its description, trains a new model in the background from parameters typed
 * into a dialog, and shows predictions for now, for a chosen hour of the week, or for each hour
 * for one chosen launch item. A toggle stores whether recurring background training is on and
 * schedules DeepWorker when switched on, and a seek bar stores the impact value in Settings. All
 * model work goes through Deep's static methods. Only training runs off the main thread; the
 * prediction calls in the seek bar, button and dialog callbacks run on the UI thread.
 */
package se.dw.rocketlauncher.ml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.RealmHelper;
import se.dw.rocketlauncher.settings.Settings;

import weka.classifiers.Classifier;

public class DeepInspectorActivity extends Activity {

    private static final String TAG = "DeepInspectorActivity";

    private Button b_train, b_predict, b_predict_apps, b_predict_contacts;
    private TextView tv_status, tv_log;
    private ToggleButton deepEnabled;
    /**
     * sb_time picks an hour of the week whose predictions are written to tv_log; sb_impact mirrors
     * the stored deep impact value.
     */
    private SeekBar sb_time, sb_impact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_inspector);

        b_train = (Button) findViewById(R.id.train);
        b_predict = (Button) findViewById(R.id.predict);

        b_predict_apps = (Button) findViewById(R.id.predictapps);
        b_predict_contacts = (Button) findViewById(R.id.predictcontact);

        tv_status = (TextView) findViewById(R.id.status);
        tv_log = (TextView) findViewById(R.id.log);
        sb_time = (SeekBar) findViewById(R.id.seekbar);
        sb_impact = (SeekBar) findViewById(R.id.impact);

        deepEnabled = (ToggleButton) findViewById(R.id.deepEnabled);
        // The toggle starts from the stored setting. Switching it on stores true and enqueues the
        // periodic training request; switching it off only stores false and does not touch
        // requests already in WorkManager.
        deepEnabled.setChecked(Settings.getDeepEnabled());
        deepEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(deepEnabled.isChecked()) {
                    Settings.setDeepEnabled(true);
                    DeepWorker.scheduleRecurring();
                } else {
                    Settings.setDeepEnabled(false);
                }
            }
        });

        // Passing null makes updateStatus load the saved model itself rather than describe a
        // freshly trained holder.
        updateStatus(null);

        b_predict_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeepWorker.scheduleRecurring();
                DeepWorker.checkStatus();
                Toast.makeText(DeepInspectorActivity.this, "", Toast.LENGTH_LONG).show();
            }
        });
        // The button is hidden, so the listener attached above cannot be triggered from this
        // screen.
        b_predict_contacts.setVisibility(View.GONE);

        b_predict_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks RealmHelper for the top 25 launch items of kind APPSCONTACTS and lists them
                // by identifier; the chosen identifier goes to showApp, which lists its predicted
                // share for each hour of the week.
                ArrayList<LaunchItem> items = RealmHelper.getTopLaunchItems(DeepInspectorActivity.this, 25, LaunchItem.APPSCONTACTS);
                // The array is final so the dialog callback can index it with the tapped position
                // and get back the same identifier string.
                final CharSequence[] array = new CharSequence[items.size()];
                for(int i = 0; i < items.size(); i++)
                    array[i] = items.get(i).getIdentifier();
                AlertDialog ad = new AlertDialog.Builder(DeepInspectorActivity.this)
                    .setTitle("Select app")
                    .setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showApp((String) array[i]);
                        }
                    }).create();
                ad.show();
            }
        });

        b_train.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four fields default to 90 days, 30 trees, 2 features and depth 3. Their text is
                // passed unparsed to trainModel, which parses each one with Integer.parseInt on
                // the worker thread, so a non-numeric entry ends training with a null result and
                // the status falls back to the saved model.
                final EditText et_daysback = new EditText(DeepInspectorActivity.this);
                et_daysback.setText("90");
                et_daysback.setHint("Days back");

                final EditText et_numtrees = new EditText(DeepInspectorActivity.this);
                et_numtrees.setText("30");
                et_numtrees.setHint("NumTrees");

                final EditText et_numfeatures = new EditText(DeepInspectorActivity.this);
                et_numfeatures.setText("2");
                et_numfeatures.setHint("NumFeatures");

                final EditText et_maxdepth = new EditText(DeepInspectorActivity.this);
                et_maxdepth.setText("3");
                et_maxdepth.setHint("MaxDepth");

                LinearLayout layout = new LinearLayout(DeepInspectorActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(et_daysback);
                layout.addView(et_numtrees);
                layout.addView(et_numfeatures);
                layout.addView(et_maxdepth);

                AlertDialog ad = new AlertDialog.Builder(DeepInspectorActivity.this)
                    .setTitle("Set params")
                    .setView(layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trainModel(et_daysback.getText().toString(),
                                    et_numtrees.getText().toString(),
                                    et_numfeatures.getText().toString(),
                                    et_maxdepth.getText().toString());
                        }
                    }).create();
                ad.show();
            }
        });

        b_predict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 try {
                     // Asks Deep for 15 predictions for the current moment and shows one per line;
                     // any failure is only printed, so no dialog appears.
                     String predict = TextUtils.join("\n", Deep.predict(15));
                     AlertDialog ad = new AlertDialog.Builder(DeepInspectorActivity.this)
                     .setTitle("Predictions now")
                     .setMessage(predict)
                     .show();
                 } catch(Exception e) {
                     e.printStackTrace();
                 }

            }
        });

        // Only the value at the end of a drag is stored, so Settings is written once per gesture
        // rather than on every step.
        sb_impact.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Settings.setDeepImpact(seekBar.getProgress());
            }
        });

        // Set after the listener is attached; setProgress fires onProgressChanged but not
        // onStopTrackingTouch, so this does not write the value back to Settings.
        sb_impact.setProgress(Settings.getDeepImpact());


        sb_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress less the device latency of 4 hours encodes the hour of the week as
                // dow * 24 + hod. For example, 50 gives dow 1 and hod 22.
                int devicelatency = 4;
                i = i - devicelatency;
                // Values below the latency wrap to the top of the bar, so progress 2 becomes the
                // maximum minus 2.
                if(i <  0)
                    i = sb_time.getMax() + i;

                int dow = i / 24;
                int hod = i % 24;

                System.out.println("Value:" + i + " becomes dow" + dow + " hod" + hod);
                try {
                    long x = System.currentTimeMillis();
                    // Each slider step runs a five-item prediction on the UI thread, and the log
                    // reports how many milliseconds it took.
                    String predict = TextUtils.join("\n", Deep.predict(5, hod, dow));
                    String log ="Time:" + (System.currentTimeMillis() - x) + "ms\n";
                    log += "dow:" + dow + ", hod:" + hod + "\n";
                    log += predict + "\n\n";
                    tv_log.setText(log);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        // Starts the slider at the current hour of the week using Calendar DAY_OF_WEEK, which runs
        // from 1 for Sunday to 7. Setting it fires onProgressChanged, so the log fills at once.
        // For example, Monday at 10 gives 2 * 24 + 10 = 58, which the listener turns into 54, dow
        // 2 and hod 6.
        sb_time.setProgress(calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.DAY_OF_WEEK) * 24);
    }


    /**
     * Builds a text table of one item's predicted share for every hour of the week. For each of
     * the 168 hours it runs a 500-item prediction and takes the entry whose name equals the
     * identifier. All of these predictions run on the UI thread before the dialog shows.
     */
    private void showApp(String identifier) {
        String dbg = "";
        for (int i = 0; i < (24 * 7); i++) {
            int hod = i % 24;
            if(hod == 0) {
                // Days are shown 0 to 6; predict gets Calendar DAY_OF_WEEK, 1 to 7.
                dbg += "\n\n   DAY " + i / 24 + "\n=======\n";
            }
            int dow = i / 24 + 1;

            // Stays -1 when the identifier is not among the 500 results, which the table then
            // shows as -100.00%.
            double pval = -1;

            // A prediction that throws skips that hour's line entirely, so the table can have
            // gaps.
            try {
                for (Deep.Prediction prediction : Deep.predict(500, hod, dow)) {
                    if (prediction.name.equals(identifier)) {
                        pval = prediction.percent;
                        break;
                    }
                }

                dbg += "Hour:" + hod + " " + new DecimalFormat("#0.00").format(pval * 100) + "%\n";
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(identifier)
                .setMessage(dbg)
                .create();
        ad.show();
    }


    /**
     * Shows the last training time and a model description. With null it loads the model and
     * training data saved under "testing"; otherwise it describes the given holder and its model.
     * Any exception, for example from a missing saved model, replaces the whole text with "No
     * trained model".
     */
    private void updateStatus(Deep.ModelHolder mh) {
        try {
            long lasttrain = Deep.getLastTrainDate();
            String status = "Last train: " + new Date(lasttrain).toLocaleString() + "\n";
            if(mh == null) {
                Classifier model = Deep.loadModel("testing");
                Deep.loadTrainingData("testing");
                tv_status.setText(status + model.toString());
            } else {
                tv_status.setText(status + mh.toString() + "\n" + mh.model.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            tv_status.setText("No trained model");
        }
    }

    /**
     * Runs Deep.trainModel on the thread pool executor, so the task does not queue behind other
     * AsyncTasks, and shows a progress dialog from onPreExecute until onPostExecute. The parameter
     * strings are captured from the enclosing method, so the task's varargs stay empty.
     */
    private void trainModel(final String daysback, final String numtrees, final String numfeatures, final String maxdepth) {
        new AsyncTask<String, String, Deep.ModelHolder>() {
            ProgressDialog pd = null;
            @Override
            protected void onPreExecute() {
                this.pd = new ProgressDialog(DeepInspectorActivity.this);
                pd.setMessage("Training model..");
                pd.show();
            }

            @Override
            protected Deep.ModelHolder doInBackground(String... strings) {
                try {
                    return Deep.trainModel(Integer.parseInt(daysback), Integer.parseInt(numtrees), Integer.parseInt(numfeatures), Integer.parseInt(maxdepth));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result makes onPostExecute call updateStatus with null, which falls
                    // back to the saved model.
                    return null;
                }

            }

            @Override
            protected void onPostExecute(Deep.ModelHolder mh) {
                // A screen closed or turned while training has no window left for the dialog.
                if (isDestroyed()) return;
                pd.dismiss();
                updateStatus(mh);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
