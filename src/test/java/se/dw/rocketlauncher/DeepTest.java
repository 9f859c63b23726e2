/*
 * Robolectric tests for the model-based ranking that Deep learns from launch history. Each test
 * installs apps and fakes history through launch. That helper clicks an app and then re-dates the
 * history row the click wrote. Training is started one of three ways: through the inspector's
 * train button, by running the scheduled worker by hand, or by calling Deep.trainModel directly.
 * The assertions check that a model exists, that predict ranks the app of that weekday and hour
 * first, and how getAllSorted orders apps against their click counts once the ranking is on.
 */
package se.dw.rocketlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.realm.Realm;
import se.dw.rocketlauncher.ml.Deep;
import se.dw.rocketlauncher.ml.DeepInspectorActivity;
import se.dw.rocketlauncher.ml.DeepWorker;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart ranking: the model learnt from launch history, its inspector, its worker and its use in the ranking. */
@RunWith(RobolectricTestRunner.class)
public class DeepTest {

    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void trainingFromTheInspectorSavesAModelThatPutsTheAppOfThatHourFirst() throws Exception {
        AppInfo alpha = TestHost.installApp("com.example.alpha", "Alpha");
        AppInfo beta = TestHost.installApp("com.example.beta", "Beta");
        Activity main = TestHost.startHome();
        // Alpha on Wednesdays, Beta on Tuesdays, both at 9:00, for three weeks; all of Alpha's
        // rows come first, so each half of the data holds one app
        for (AppInfo app : Arrays.asList(alpha, beta)) {
            for (int week = 0; week < 3; week++) {
                for (int n = 0; n < 2; n++) {
                    // Each app gets 3 weeks × 2 launches, so 6 rows, all in the 9 o'clock hour of
                    // its weekday, one week apart.
                    launch(app, main, last(app == alpha ? Calendar.WEDNESDAY : Calendar.TUESDAY) - week * 7 * DAY);
                }
            }
        }
        // History alone makes no model; one exists only after training.
        assertFalse(Deep.hasModel());

        DeepInspectorActivity inspector = Robolectric.buildActivity(DeepInspectorActivity.class).setup().get();
        inspector.findViewById(R.id.train).performClick();
        // The train button opens a confirmation dialog, and its positive button starts training.
        // TestHost.settle runs before the result is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        // The status text names the classifier that was trained.
        assertTrue(((TextView) inspector.findViewById(R.id.status)).getText().toString().contains("RandomForest"));
        assertTrue(Deep.hasModel());
        // At hour 9, Wednesday's top prediction must be Alpha and Tuesday's must be Beta, matching
        // the days each was launched.
        assertEquals(alpha.getIdentifier(), Deep.predict(1, 9, Calendar.WEDNESDAY).get(0).getIdentifier());
        assertEquals(beta.getIdentifier(), Deep.predict(1, 9, Calendar.TUESDAY).get(0).getIdentifier());

        // The per-app table: day 3 is Wednesday (days counted from Sunday = 0)
        inspector.findViewById(R.id.predictapps).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The picker lists item identifiers, and choosing Alpha's opens a dialog whose message is
        // its per-day, per-hour table.
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(alpha.getIdentifier()));
        String table = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Alpha's Wednesday 9:00 share must be above 50 percent, and its Tuesday share below.
        assertTrue(percent(table, 3, 9) > 50);
        assertTrue(percent(table, 2, 9) < 50);
    }

    @Test
    public void toggleEnablesLearningAndSchedulesTheWorkerThatTrains() throws Exception {
        AppInfo alpha = TestHost.installApp("com.example.alpha", "Alpha");
        AppInfo beta = TestHost.installApp("com.example.beta", "Beta");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeepInspectorActivity inspector = Robolectric.buildActivity(DeepInspectorActivity.class).setup().get();
        // Counting existing work first means the check below sees exactly one new request from the
        // toggle.
        int scheduled = scheduled().size();

        inspector.findViewById(R.id.deepEnabled).performClick();

        assertTrue(Settings.getDeepEnabled());
        List<WorkInfo> work = scheduled();
        assertEquals(scheduled + 1, work.size());
        long now = System.currentTimeMillis();
        // Two launches each, Alpha an hour ago and Beta a day ago, give the worker history to
        // train from.
        for (int n = 0; n < 2; n++) {
            launch(alpha, activity, now - HOUR);
            launch(beta, activity, now - DAY);
        }
        assertFalse(Deep.hasModel());
        // The parameters reuse the scheduled request's id and tags and pass an executor that runs
        // each task at once on the calling thread.
        WorkerParameters parameters = new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory builds DeepWorker by class name. doWork is then called directly, so
        // training finishes before the next assertion.
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(App.get(), DeepWorker.class.getName(), parameters);
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertTrue(Deep.hasModel());
    }

    @Test
    public void overTheLaunchThresholdTheAppPredictedNowRanksAboveItsClickCount() throws Exception {
        AppInfo alpha = TestHost.installApp("com.example.alpha", "Alpha");
        AppInfo beta = TestHost.installApp("com.example.beta", "Beta");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // recentLaunches gives Alpha 8 × 7 = 56 rows and Beta 7 × 7 = 49 rows.
        long now = recentLaunches(alpha, beta, activity);
        // Older launches of Alpha at this hour of the week, outside the 30 days the model learns from
        for (int n = 0; n < 396; n++) {
            // 63 days is exactly nine weeks, so these rows share this hour of the week. They lift
            // Alpha's clicks to 56 + 396 = 452 against Beta's 49.
            launch(alpha, activity, now - 63 * DAY);
        }
        Deep.trainModel();
        Settings.setDeepEnabled(true);

        TestHost.startHome();

        ArrayList<LaunchItem> ranked = App.items.getAllSorted();
        LaunchItem a = ranked.get(ranked.indexOf(alpha)), b = ranked.get(ranked.indexOf(beta));
        // Beta has far fewer clicks yet ranks above Alpha. Beta was launched at this hour each
        // day, Alpha twelve hours away from it.
        assertTrue(b.getClickCount() < a.getClickCount());
        assertTrue(ranked.indexOf(b) < ranked.indexOf(a));
    }

    @Test
    public void underTheLaunchThresholdRankingKeepsClickCountsAndDropsAnOldBoost() throws Exception {
        AppInfo alpha = TestHost.installApp("com.example.alpha", "Alpha");
        AppInfo beta = TestHost.installApp("com.example.beta", "Beta");
        recentLaunches(alpha, beta, Robolectric.buildActivity(Activity.class).setup().get());
        Deep.trainModel();
        Settings.setDeepEnabled(true);
        // A boost of 100 is set on Beta before Main starts, to see whether ranking keeps it.
        beta.setClickCountAdditional(100);

        TestHost.startHome();

        ArrayList<LaunchItem> ranked = App.items.getAllSorted();
        // With only 105 rows, click counts decide: Alpha's 56 beat Beta's 49, and Beta's boost has
        // been reset to 0.
        assertTrue(ranked.indexOf(alpha) < ranked.indexOf(beta));
        assertEquals(0, ranked.get(ranked.indexOf(beta)).getClickCountAdditional());
    }

    /** Over the last week, Alpha 8 times a day twelve hours off this hour, Beta 7 times a day at this hour. */
    private static long recentLaunches(AppInfo alpha, AppInfo beta, Activity activity) {
        // now is returned so the caller can add older rows at the same hour of the week.
        long now = System.currentTimeMillis();
        for (int day = 0; day < 7; day++) {
            for (int n = 0; n < 8; n++) {
                launch(alpha, activity, now - 12 * HOUR - day * DAY);
            }
            for (int n = 0; n < 7; n++) {
                // Beta's rows start a full day back, so none falls at the current moment itself.
                launch(beta, activity, now - (day + 1) * DAY);
            }
        }
        return now;
    }

    /** Launches the app through its item, then dates the history row the click wrote. */
    private static void launch(AppInfo app, Activity activity, long time) {
        // The click writes a new history row for the app.
        app.onClick(activity, 1);
        Realm realm = Realm.getInstance(App.get());
        realm.beginTransaction();
        // Newest first, the row just written leads, provided every earlier row for this app was
        // dated into the past.
        realm.where(RealmHistoryItem.class).equalTo("identifier", app.getIdentifier())
                .findAllSorted("time", false).first().setTime(time);
        realm.commitTransaction();
        realm.close();
    }

    /** The latest past time in the 9 o'clock hour of that day of the week (this minute, so within a week). */
    private static long last(int dayOfWeek) {
        Calendar c = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves within the current week, and minutes and seconds are kept from
        // now.
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, 9);
        // If that moment is still ahead, step back a week. On a Monday, for example, this week's
        // Wednesday 9:00 lies ahead, so last week's Wednesday is used.
        if (c.getTimeInMillis() > System.currentTimeMillis()) {
            c.add(Calendar.DATE, -7);
        }
        return c.getTimeInMillis();
    }

    private static List<WorkInfo> scheduled() throws Exception {
        // The worker's periodic request carries this tag, and get() blocks until WorkManager
        // answers.
        return WorkManager.getInstance().getWorkInfosByTag("recurring_weka_training").get();
    }

    /** The percentage the per-app table shows at a day (section) and hour. */
    private static double percent(String table, int day, int hour) {
        // Piece 0 of the split is the text before the first "DAY " header, so day d is piece d + 1
        // (Wednesday, day 3, is piece 4). The group captures the signed decimal before "%".
        Matcher m = Pattern.compile("Hour:" + hour + " (-?[\\d.]+)%").matcher(table.split("DAY ")[day + 1]);
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }
}
