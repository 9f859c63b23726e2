/*
 * Shows a list of history entries loaded in the background, with a header and a footer row, and
 * turns taps on a row into that entry's own action or a more-options dialog for calls. Refresh
 * requests go through update(), which restarts a 250 ms timer. When the timer fires on the
 * handler's thread, a load starts only if the fragment is still attached and visible and is either
 * focused, on its first run, or not yet refreshed since onStart. At most one HistoryPopulator task
 * runs at a time; it fills the adapter, sets the row listeners, hides the progress bar and
 * reapplies colors.
 */
package se.dw.rocketlauncher.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.GestureCallback;
import se.dw.rocketlauncher.Utilities.HistoryUtils;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.objects.HistoryAdapter;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.CustomListView;

public class HistoryFragment extends BaseFragment {

    private String title = "History";
    /**
     * Pending debounce timer from onUpdateTimer; each call replaces it, so only the latest request
     * fires.
     */
    private Timer resumeTimer;
    /**
     * Receives the timer callbacks so the view work runs on the thread that created it, not on the
     * Timer's own background thread.
     */
    private Handler handler;
    /**
     * Cleared in onStart and set once a load starts; while it is false, a timer tick loads even
     * when the fragment is not in focus.
     */
    boolean updateSinceResume = false;

    private CustomListView historyListView = null;
    private HistoryAdapter historyAdapter = null;
    /**
     * Non-null only while a load is running; populateHistoryList starts no second task until
     * onPostExecute clears it.
     */
    private HistoryPopulator historyPopulator;
    private ProgressBar progressbar = null;
    private final String TAG = "HistoryFragment";

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }


    public HistoryFragment() {
        super();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 25 dp top inset is added only when navigation is hidden and history is not at
        // position 0, while the 50 dp bottom inset is always kept; clipToPadding set in setup lets
        // rows scroll through the insets.
        if (Settings.isNavHidden() && Settings. getHistoryPosition() != 0)
            historyListView.setPadding(0,Utilities.dpToPx(25),0,Utilities.dpToPx(50));
        else
            historyListView.setPadding(0,0,0,Utilities.dpToPx(50));

    }


    @Override
    public void onStart() {
        super.onStart();
        // A new start counts as not yet refreshed, so the next timer tick loads even without
        // focus.
        updateSinceResume = false;
    }

    @Override
    protected void setup(View v) {
        Log.i(TAG, "setup");
        historyListView = (CustomListView) v.findViewById(R.id.listView);
        progressbar = (ProgressBar) v.findViewById(R.id.progressBar);
        handler = new Handler();
        title = getString(R.string.frag_history);
        // Only a downward swipe does anything: its distance goes to the main activity's
        // detectFlingDown, and any exception there is swallowed so a gesture cannot crash the
        // list.
        historyListView.setonGestureCallback(new GestureCallback() {
            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onDoubleTap() {

            }

            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown(int totalDown) {
                try {
                    App.get().getMain().detectFlingDown(totalDown);
                } catch (Exception ignored) {
                }
            }
        });
        // The adapter starts empty; HistoryPopulator supplies the real items later through
        // setItems.
        ArrayList<HistoryUtils.HistoryItem> list = new ArrayList<>();
        historyAdapter = new HistoryAdapter(getActivity(), list);
        historyListView.setClipToPadding(false);

        // Header and footer are added only when the list has no header yet, so running setup again
        // on the same list view does not stack duplicate rows. With the header in place, adapter
        // positions are shifted by one, which the click handlers undo.
        if (historyListView.getHeaderViewsCount() == 0) {
            View header = getActivity().getLayoutInflater().inflate(R.layout.list_callog_header,
                    null);
            tv_title_history = (TextView) header.findViewById(R.id.tvheader);
            historyListView.addHeaderView(header);

            View footer = getActivity().getLayoutInflater().inflate(R.layout.list_footer,
                    null);
            historyListView.addFooterView(footer);

        }
        historyListView.setAdapter(historyAdapter);
        // The header title view exists now, so colors can be applied to it.
        updateColors();
    }

    @Override
    public void update() {
        // A detached fragment schedules no timer at all.
        if ((getActivity() != null) && (!isDetached()) && (isAdded())) {
            onUpdateTimer();
        }
    }

    /**
     * Debounces refresh requests: each call cancels any pending timer and schedules a new one 250
     * ms out, so three calls within 100 ms lead to a single check. If the fragment is not visible
     * when the check runs, the load is skipped and firstrun and updateSinceResume stay unchanged,
     * so a later call can still load.
     */
    private void onUpdateTimer() {

        // setup normally creates the handler; this covers update calls that arrive before it.
        if (handler == null) handler = new Handler();

        if (resumeTimer != null) {
            resumeTimer.cancel();
            resumeTimer = null;
        }

        resumeTimer = new Timer();

        resumeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((getActivity() != null) && (!isDetached()) && (isAdded())) {
                            // A load needs focus, the first run, or no load since onStart; an
                            // unfocused fragment that has already loaded since onStart is left
                            // alone.
                            if ((inFocus || firstrun || !updateSinceResume)) {
                                Log.d(TAG, "Running update onUpdateTimer infocus = " + inFocus +
                                        " / firstrun = " + firstrun + " / UpdateSinceResue=" + updateSinceResume);
                                if (!isVisible()) {
                                    Log.e(TAG, "Trying to update, but isVisible=false");
                                    return;
                                }
                                firstrun = false;
                                updateSinceResume = true;
                                // firstrun was cleared just above, so false is passed here and
                                // populateHistoryList uses the thread-pool executor.
                                populateHistoryList(firstrun);
                            }
                        }
                    }
                });
            }
        }, 250);
    }

    private boolean firstrun = true;
    private boolean inFocus = false;

    /**
     * Gaining focus while the progress bar still shows (nothing loaded yet, or the last load
     * returned no rows) asks for a refresh. Otherwise a refresh is requested only if none has
     * started since onStart, whatever the focus value.
     */
    @Override
    public void inFocus(boolean focus) {
        inFocus = focus;
        if (focus && progressbar != null && progressbar.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "want update inFocus - There is nothing showing...");
            this.update();
        } else if (!updateSinceResume) {
            this.update();
        }
    }

    private TextView tv_title_history = null;

    @Override
    public void updateColors() {
        try {
            // The header is inflated in setup; before that there is nothing to color.
            if (tv_title_history == null) return;
            if (!Settings.getThemeGetWallpaperColors() && !Settings.getThemeCustomColor()) {
                int color2 = getResources().getColor(R.color.dialpad_primary_text_color);
                tv_title_history.setTextColor(color2);
            } else {
                int default_primary = getResources().getColor(R.color.colorPrimary);
                int color = App.get().getSharedPreferences().getInt("theme_primarycolor", default_primary);
                // Rebuilding the color from red, green and blue drops the stored alpha, so
                // 0x80FF0000 becomes the opaque 0xFFFF0000.
                int color2 = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
                tv_title_history.setTextColor(color2);
            }

            // Only history position 1 gets a gradient background; any other position clears it
            // with resource 0.
            if (Settings.getHistoryPosition() == 1) {
                if (Settings.getThemeDark()) {
                    getRootView().setBackgroundResource(R.drawable.bg_gradient_dark);
                } else {
                    getRootView().setBackgroundResource(R.drawable.bg_gradient_dark);
                }
            } else {
                getRootView().setBackgroundResource(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long lastupdate = 0;

    /**
     * Starts a load only when none is running; a request made during a running load is dropped,
     * not queued. serialqueue selects the shared serial executor, otherwise the thread pool is
     * used.
     */
    private void populateHistoryList(boolean serialqueue) {
        if (historyPopulator == null) {
            historyPopulator = new HistoryPopulator();
            if (serialqueue) {
                historyPopulator.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                historyPopulator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Loads app history off the UI thread and applies it on the UI thread, reading the enclosing
     * fragment's views and fields directly. It clears historyPopulator on both exits of
     * onPostExecute so later loads can start.
     */
    private class HistoryPopulator extends AsyncTask<Integer, Integer, ArrayList<HistoryUtils.HistoryItem>> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "HistoryPopulator started");
            lastupdate = System.currentTimeMillis();
            updateSinceResume = true;
        }

        @Override
        protected ArrayList<HistoryUtils.HistoryItem> doInBackground(Integer... firstrun) {
            HistoryUtils hu = new HistoryUtils();
            // getActivity() is read on the background thread and can be null if the fragment was
            // detached in the meantime.
            return hu.getHistory(getActivity(), HistoryUtils.APP);
        }

        @Override
        protected void onPostExecute(final ArrayList<HistoryUtils.HistoryItem> result) {
            // The fragment may have been detached while the load ran. In that case the result is
            // thrown away before any view is touched, and a later call may load again.
            if ((getActivity() == null) || (isDetached()) || (!isAdded())) {
                historyPopulator = null;
                return;
            }
            // The listeners below are set again on every load, replacing the previous ones.
            historyAdapter.setItems(result);
            historyAdapter.notifyDataSetChanged();

            historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    // Taps are ignored while the list reports that it is scrolling.
                    if (historyListView.isScrolling) return;

                    HistoryUtils.HistoryItem item = null;
                    try {
                        // position 0 is the header view
                        item = historyAdapter.getItem(position - 1);
                    } catch (Exception ex) {
                    }
                    if (item == null) return;
                    // Call entries without an attached action open the more-options dialog for
                    // their number; every other entry runs its own click action.
                    if (item.type == HistoryUtils.CALL) {
                        if (item.item == null) {
                            ((Main) getActivity()).showMoreDialog(v, item.number);
                        } else {
                            item.item.onClick(getActivity(), 0);
                        }
                    } else {
                        item.item.onClick(getActivity(), 0);
                    }

                }
            });
            historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                               @Override
                               public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                                   // Returning false while scrolling or on a non-item row leaves
                                   // the long press unhandled.
                                   if (historyListView.isScrolling) return false;

                                   HistoryUtils.HistoryItem item = null;
                                   try {
                                       item = historyAdapter.getItem(position - 1);
                                   } catch (Exception ex) {
                                   }
                                   if (item == null) return false;

                                   // Call entries always open the dialog on a long press, even
                                   // when they carry an action; returning true marks the press as
                                   // consumed.
                                   if (item.type == HistoryUtils.CALL) {
                                       ((Main) getActivity()).showMoreDialog(v, item.number);
                                   } else {
                                       item.item.onLongClick(getActivity(), 0);
                                   }
                                   return true;
                               }
                           }
            );

            // An empty result leaves the progress bar visible, which makes a later inFocus(true)
            // request another refresh.
            if (result.size() > 0) progressbar.setVisibility(View.GONE);

            updateColors();
            Log.i(TAG, "HistoryPopulator finished");
            // Cleared last so the next populateHistoryList call can start a new task.
            historyPopulator = null;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_list;
    }
}
