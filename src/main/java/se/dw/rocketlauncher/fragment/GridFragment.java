/*
 * Shows launch items (apps, contacts or both, chosen by an integer type) in a RecyclerView grid
 * and keeps it in step with the shared item list and the search filter. update decides when to
 * refresh: at once for the page in focus, otherwise after a delay that depends on the type.
 * startUpdate skips the work when neither the sort stamp nor the filter has changed; otherwise it
 * runs an UpdateTask that filters, may sort and de-duplicates in the background, then hands the
 * list to the adapter on the main thread. Starting a task cancels the previous one. Taps launch
 * items through the Main activity, and long taps can drag a shortcut onto a desktop page.
 */
package se.dw.rocketlauncher.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DragCallback;
import se.dw.rocketlauncher.Utilities.GestureCallback;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.objects.GridAdapter;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.LaunchItemNameComparator;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.MyRecyclerView;
import se.dw.rocketlauncher.widgets.ShortcutContainerInfo;

public class GridFragment extends BaseFragment
{
    private int mType = 0;

    /**
     * Built while mType is still 0, so it reads GridFragment0 until newInstance replaces it with
     * the real type.
     */
    private String TAG = "GridFragment" + mType;

    private GridAdapter mGridAdapter;

    private MyRecyclerView mRecyclerView;

    private ProgressBar mProgressBar;

    private GridLayoutManager mGridLayoutManager;

    private Timer timer = null;

    /**
     * Set when an update is asked for before the view exists.
     */
    private boolean hasUpdateWaiting = false;

    /**
     * Filter used by the last started update; null means no update has started yet, which makes
     * the next one run.
     */
    private Pattern lastPattern = null;

    /**
     * Value of App.items.lastsort seen by the last started update; a larger value there means the
     * shared list was re-sorted and the grid is stale.
     */
    private long lastSort = 0;

    /**
     * Set when the filter text changes between updates, so the finished task scrolls back to the
     * first item.
     */
    private boolean scrolltotop = false;


    /**
     * The running UpdateTask, or null; the task clears it when it finishes.
     */
    private UpdateTask updateTask = null;

    /**
     * The type goes into the arguments, so onCreate can restore it after the system recreates the
     * fragment, and straight into mType. Types handled: 0 apps, 1 apps and contacts, 2 contacts;
     * -1 makes the task skip filtering.
     */
    public static GridFragment newInstance(int type) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        fragment.setType(type);
        fragment.TAG = "GridFragment" + type;
        return fragment;
    }

    private boolean inFocus = true;

    @Override
    public String getTitle() {
        switch (mType)
        {
            case 0:
                return App.get().getString(R.string.frag_grid_apps);
            case 1:
                return App.get().getString(R.string.frag_grid_both);
            case 2:
                return App.get().getString(R.string.frag_grid_contacts);
            default:
                // Any other type gets the generic grid title.
                return App.get().getString(R.string.frag_grid);
        }
    }

    public int getType()
    {
        return mType;
    }

    @Override
    public void update() {
        // With no view yet, the fragment does not update; it asks the main pager to refresh
        // through a broadcast.
        if (mRecyclerView == null)
        {
            Log.e(TAG, "mGridView=" + mRecyclerView + " mGridAdapter=" + mGridAdapter);

            {
                App.get().sendApplicationBroadcast("refreshMainPager");
                hasUpdateWaiting = true;
                return;
            }
        }

        if (inFocus)
        {
            startUpdate(false);
            return;
        }
        else
        {
            // A new request replaces a pending delayed one, so repeated calls within the delay
            // collapse into a single update.
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }

            // Delay is 300 ms plus 100 ms per type, e.g. 500 ms for type 2.
            timer = new Timer();

            // fragments not in focus update later, staggered by type
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the update is posted through
                    // the handler. The handler is set by the time this path runs, because setup
                    // assigns it before mRecyclerView.
                    handler.post(new Runnable() {
                        public void run() {
                            startUpdate(false);
                        }
                    });
                }
            }, 300+mType*100 );
        }
    }

    /**
     * force skips the staleness check; keyboardVisible uses it because keyboard state changes the
     * sort without changing the filter or the stamp.
     */
    private void startUpdate(boolean force)
    {
        // A hidden fragment returns before the stamp and filter are saved, so a later call still
        // sees the change.
        if (!isVisible())
        {
            Log.e(TAG, "Trying to update, but isVisible=" + isVisible());
            return;
        }

        // Stale when forced, when the shared list was re-sorted since the last run or still needs
        // a sort, on the first run, or when the filter text differs. Filters are compared by their
        // pattern string.
        boolean needsUpdate = force || App.items.lastsort > lastSort || App.items.isSortNeeded() ||
                lastPattern==null || !lastPattern.pattern().equals(App.get().getFilter().pattern());

        if (!needsUpdate)
            return;

        // Only a change from an earlier filter scrolls to the top; the first update keeps the
        // position.
        if (lastPattern!= null && !lastPattern.pattern().equals(App.get().getFilter().pattern()))
        {
            scrolltotop = true;
        }

        // Saved before the task runs, so a second call during the task with no new change returns
        // early.
        lastSort = App.items.lastsort;
        lastPattern = App.get().getFilter();

        // The old task is cancelled, possibly interrupted, so only the newest task feeds the
        // adapter.
        if(updateTask != null) {
            Log.i(TAG, "startUpdate /w cancel ");
            updateTask.cancel(true);
            updateTask=null;
        }
        else
            Log.i(TAG, "startUpdate");

        updateTask = new UpdateTask();
        // SERIAL_EXECUTOR runs tasks one at a time, so the new task's background work starts only
        // after the cancelled one's has returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            updateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            updateTask.execute();
    }

    public void scrollToTop()
    {
        if(mRecyclerView != null &&  mGridAdapter != null) {
            // Posted to the RecyclerView's queue, so the scroll runs after the current main-thread
            // work, such as the list swap in onPostExecute.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mGridLayoutManager.scrollToPosition(0);
                }
            });
        }
    }

    public void DEBUGsetNulls()
    {
        // Dropping these sends the next update down its no-view path.
        mRecyclerView = null;
        mGridAdapter = null;
    }

    /**
     * Keeps the first of each group of equal items (by equals) in their order; the contains check
     * makes it quadratic. Example: [A, B, A, C] gives [A, B, C] and logs Removed 1 duplicates.
     */
    private ArrayList<LaunchItem> checkForDuplicates(ArrayList<LaunchItem> items)
    {
        ArrayList<LaunchItem> list = new ArrayList<>();

        for (LaunchItem li : items)
            if (!list.contains(li)) list.add(li);

        Log.i(TAG, "Removed "+(items.size()-list.size()) + " duplicates");
        return list;
    }


    private class UpdateTask extends AsyncTask<Void, LaunchItem, ArrayList<LaunchItem>>
    {
        /**
         * Starts empty and is handed to the adapter in onPreExecute, so the grid empties while the
         * task loads; progress values are appended to this same list.
         */
        ArrayList<LaunchItem> items = new ArrayList<>();

        long start = 0;
        /**
         * Set by either cancel callback, which run only after the background work. onProgressUpdate
         * and onPostExecute check it; the filter loop asks isCancelled().
         */
        boolean cancelled = false;

        @Override
        protected void onPreExecute()
        {
            start = System.currentTimeMillis();

            // The adapter is null until setup has run.
            if (mGridAdapter != null)
                mGridAdapter.setList(items);
        }

        @Override
        protected void onCancelled() {
            cancelled = true;
        }

        @Override
        protected void onCancelled(ArrayList<LaunchItem> launchItems) {
            cancelled = true;
        }

        @Override
        protected void onProgressUpdate(LaunchItem... values)
        {
            if(cancelled)
                return;

            for (LaunchItem i : values)
                items.add(i);
        }

        @Override
        protected void onPostExecute(ArrayList<LaunchItem> result)
        {
            if (cancelled) {
                updateTask = null;
                return;
            }

            // result is null when the filter loop stopped on a cancel.
            if (result != null) {
                items = result;

                mGridAdapter.setList(items);
                mGridAdapter.notifyDataSetChanged();
            }

            // The progress bar hides once the grid has items; with an empty result it stays
            // visible.
            if (mGridAdapter.getCount() > 0)
                if (mProgressBar.getVisibility() != View.GONE)
                    mProgressBar.setVisibility(View.GONE);

            long time = System.currentTimeMillis()-start;
            Log.d(TAG, "Update time = "+time +"ms");

            // The page in focus passes its first item to the dialpad; any failure, such as a
            // missing or non-Main activity, is ignored.
            if (inFocus)
            {
                try
                {
                    ((Main) getActivity()).getDialpad().setFirstItem(getFirstItem());
                }
                catch (Exception e)
                {
                }
            }

            if (scrolltotop)
            {
                scrollToTop();
                scrolltotop = false;
            }

            // the slide-in animation is only shown once
            if (App.get().getSharedPreferences().getBoolean("animategrid", true)
                    && getActivity() != null && isAdded() && !isDetached() && mRecyclerView != null)
            {
                // The guards skip the animation when the fragment has no activity or view; commit
                // writes the flag synchronously before the next update can read it.
                mRecyclerView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_slide_in_bottom));
                App.get().getSharedPreferences().edit().putBoolean("animategrid", false).commit();
            }

            // Cleared so the next startUpdate does not cancel a task that has already finished.
            updateTask = null;
        }

        @Override
        protected ArrayList<LaunchItem> doInBackground(Void... params) {

            // Runs off the main thread and reads the shared sorted list; null there gives an empty
            // grid.
            ArrayList<LaunchItem> items = App.items.getAllSorted();

            if (items != null) {
                // Type -1 returns the list as stored: hidden items stay, and no filter, type
                // choice, name sort or de-duplication is applied.
                if (mType == -1)
                    return items;

                ArrayList<LaunchItem> list = new ArrayList<LaunchItem>();

                Pattern pattern = App.get().getFilter();

                for (LaunchItem item : items) {
                    // Checked for each item so a replaced task stops early; the null result is not
                    // used.
                    if (isCancelled())
                        return null;

                    if (item.isHidden())
                        continue;

                    boolean matches = true;
                    // A null pattern or .* lets every item through; otherwise matches() must cover
                    // the whole search string, or else the whole abbreviation.
                    if (pattern == null || pattern.pattern().equals(".*") )
                        matches = true;
                    else {
                        matches = pattern.matcher(item.getSearchString()).matches();
                        if (!matches)
                            matches = pattern.matcher(item.getAbbreviation()).matches();
                    }

                    if (!matches)
                        continue;

                    // Type 0 keeps apps, 1 keeps every item, 2 keeps contacts; any other type
                    // keeps nothing.
                    if (mType == 0 && item instanceof AppInfo)
                        list.add(item);
                    else if (mType == 1)
                        list.add(item);
                    else if (mType == 2 && item instanceof ContactInfo)
                        list.add(item);
                }

                // Name order is applied only with no filter, the A-Z setting on and the keyboard
                // hidden; otherwise the order from getAllSorted stays.
                if (App.get().getFilter().pattern().equals(".*") && Settings.sortGridAZ() && !keyboardvisible)
                    Collections.sort(list, new LaunchItemNameComparator());

                return checkForDuplicates(list);
            }
            else {
                ArrayList<LaunchItem> list = new ArrayList<LaunchItem>();
                Log.d("App", "getLaunchItems(type=" + mType + ") returning empty.. items is null");
                return checkForDuplicates(list);
            }

        }

    }

    @Override
    public void inFocus(boolean inFocus)
    {
        this.inFocus = inFocus;
        // Gaining focus makes Main refresh the dialpad from this page; errors, e.g. before Main is
        // ready, are ignored.
        if (inFocus)
        {
            try {
                App.get().getMain().updateDialpadLaunchItem(this);
            } catch (Exception e) { }
        }
    }

    @Override
    protected void setup(View v) {
        Log.i("GridFragment", "onCreate");

        // Bound to the looper of the thread running setup; the delayed update in update posts
        // through it.
        handler = new Handler();

        mRecyclerView = (MyRecyclerView) v.findViewById(R.id.gridView);
        mRecyclerView.setHasFixedSize(true);
        // Column count is read here and refreshed from the setting in onResume.
        mGridLayoutManager = new GridLayoutManager(getActivity(), Settings.getGridColumns());
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        mGridAdapter = new GridAdapter(new GridAdapter.GridAdapterListener(){

            @Override
            public void onClick(View v, LaunchItem i) {
                ((Main)getActivity()).clickItem(i);
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }

            @Override
            public void onLongClick(View v, final LaunchItem i) {
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                // With drag and drop on and the desktop unlocked, a long press drags a new
                // shortcut for the item; otherwise Main treats it as a plain long click.
                if (Settings.dragndropShortcutsEnabled() && !Settings.getLockDesktop()) {

                    Main main;
                    // If the activity cannot be cast to Main, the drag is abandoned.
                    try {
                        main = ((Main)getActivity());
                    }
                    catch (Exception e)
                    {
                        return;
                    }

                    v.setOnDragListener(main.getDragListener());

                    // The dragged object is a shortcut container whose host view shows this item.
                    final ShortcutContainerInfo info = new ShortcutContainerInfo();
                    info.setupHostView(getActivity());
                    info.getHostView().setLaunchItem(i);

                    App.get().getMain().dragCreateAllDroptargets(info, v, new DragCallback() {

                        @Override
                        public void onDragStart(View appWidgetView) {}

                        @Override
                        public void onDragEnd(View appWidgetView) {}

                        @Override
                        public boolean onMove(int page, int x, int y) {
                            // A drop on a page stores the drop position, persists the shortcut for
                            // that page and attaches it to that page's widget fragment.
                            info.x = x;
                            info.y = y;
                            WidgetPersistance.addDesktopAppWidget(page, info);
                            App.get().getWidgetFragment(page).attachWidget(info);
                            return false;
                        }

                        @Override
                        public void onDetails() {
                            // The details target runs the item's own long-click action.
                            i.onLongClick(getActivity(), 0);
                        }

                        @Override
                        public void onDelete(boolean deleteZone) {
                        }
                    });
                } else {
                    ((Main)getActivity()).clickItemLong(i);
                }
            }

        });


        mRecyclerView.setAdapter(mGridAdapter);

        {
            // Down, right and left swipes go to Main, with any failure ignored; up and double tap
            // do nothing.
            mRecyclerView.setGestureCallback(new GestureCallback() {
                @Override
                public void onSwipeUp() {
                }

                @Override
                public void onSwipeDown(int velocity) {
                    try {
                        ((Main) getActivity()).detectFlingDown(velocity);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSwipeRight() {
                    try {
                        ((Main) getActivity()).detectFlingRight();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSwipeLeft() {
                    try {
                        ((Main) getActivity()).detectFlingLeft();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDoubleTap() {
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the system recreated has only its arguments.
        setType(getArguments().getInt("type"));
    }

    private void setType(int type)
    {
        mType = type;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    private Handler handler = null;

    boolean atTop = true;

    /**
     * Last reported keyboard state; read by the task's sort check and reapplied in onResume.
     */
    private boolean keyboardvisible = false;

    public void keyboardVisible(boolean visible)
    {
        // Stored before the view check, so the state survives when the view is not ready and
        // onResume applies it later.
        keyboardvisible = visible;

        if (mRecyclerView == null || isDetached() || !isAdded())
            return;

        // Top padding is 10 dp, or 35 dp when the nav is hidden; sides get 16 dp.
        int topPadding = Utilities.dpToPx(10);
        int sidePadding = Utilities.dpToPx(16);

        if (Settings.isNavHidden())
            topPadding = Utilities.dpToPx(35);

        if (visible) {
            int height = 0;
            // Bottom padding clears the keyboard: the saved keyboardheight, or, when that is
            // missing or zero, 300 dp plus the nav bar padding.
            boolean hasKey = App.get().getSharedPreferences().contains("keyboardheight");
            if (hasKey)
                height = App.get().getSharedPreferences().getInt("keyboardheight", 0);
            if (height == 0) {
                int navbar = Utilities.dpToPx((int) getResources().getDimension(R.dimen.nav_bar_padding));
                height = Utilities.dpToPx(300);
                height += navbar;
            }
            mRecyclerView.setPadding(sidePadding,  topPadding, sidePadding, height);
        } else {
            // Keyboard hidden: the bottom padding is the nav bar padding plus 5 px.
            int navbar = Utilities.dpToPx((int) getResources().getDimension(R.dimen.nav_bar_padding));
            mRecyclerView.setPadding(sidePadding,  topPadding, sidePadding, navbar+5);
        }

        // if no filter and grid is alphabetically sorted and keyboard is shown
        if (App.get().getFilter().pattern().equals(".*") && Settings.sortGridAZ() && keyboardvisible)
            startUpdate(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_grid;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + "mGridAdapter=" + mGridAdapter + " and gridview=" + mRecyclerView);

        // With the view ready, existing items hide the progress bar and the column count follows
        // the setting, then update runs. Without a view but with the progress bar showing, update
        // takes its no-view path and asks for a pager refresh.
        if ((mGridAdapter != null) && (mRecyclerView != null)) {
            if (mGridAdapter.getCount() > 0) {
                mProgressBar.setVisibility(View.GONE);
                mGridLayoutManager.setSpanCount(Settings.getGridColumns());
            }
            update();
        } else if ((mProgressBar != null) && (mProgressBar.getVisibility() != View.GONE)){
            update();
        }

        // Reapplies the padding for the stored keyboard state.
        keyboardVisible(keyboardvisible);
    }

    public LaunchItem getFirstItem() {
        // Returns null for an empty grid; the adapter must already exist, so this works only after
        // setup.
        if (mGridAdapter.getCount() == 0)
            return null;

        return mGridAdapter.getItem(0);
    }

}
