/*
 * Keeps the launcher's item list loaded in the background and survives configuration changes by
 * retaining itself. Two AsyncTasks share static state. PopulateLaunchItemTask gathers shortcuts,
 * installed apps, a dialler app and, with permission, contacts; it recounts their click counts
 * from launch history, rewrites the RealmString rows in one transaction and backs up.
 * ReloadLaunchItemTask reads those rows back into App.items and hands them to the attached
 * activity through TaskCallbacks. Reloads go through a 50 ms debounce on refreshHandler, while
 * population goes through startTask, which runs one task at a time unless forced and allows one
 * run per two minutes unless installed packages changed.
 */
package se.dw.rocketlauncher.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.Analytics;
import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Utilities.PackageUtils;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.ml.Deep;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.Applications;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.Contacts;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;
import se.dw.rocketlauncher.persistance.FileHandler;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;
import se.dw.rocketlauncher.settings.Settings;

/**
 * This Fragment manages the background tasks and retains itself across
 * configuration changes.
 */
public class TaskFragment extends Fragment {

    private static final String TAG = "[TaskFrag]";

    /**
     * Bound to the looper of the thread that constructs the fragment; refresh() uses it to delay
     * and coalesce reload requests.
     */
    Handler refreshHandler = new Handler();
    /**
     * Starts a ReloadLaunchItemTask only when none is in flight. The static reloadLaunchItemTask
     * goes back to null in the task's onPostExecute or onCancelled, so a request that fires while
     * a reload runs is dropped rather than queued.
     */
    Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            if(reloadLaunchItemTask == null){
                reloadLaunchItemTask = new ReloadLaunchItemTask();
                reloadLaunchItemTask.execute();
            }
        }
    };

    /**
     * Reloads the launch items from realm in the background.
     */
    public void loadSortAndUpdateGrids(){
        // Calls made within 50 ms of each other collapse into one reload, because refresh()
        // removes any pending post before posting again.
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TaskCallbacks or this cast throws ClassCastException.
        // The callbacks go into a static field, so they are shared by every instance and by both
        // static task classes.
        mCallbacks = (TaskCallbacks) activity;
    }

    /**
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Both branches schedule the same debounced reload, so creating the fragment queues a
        // reload whether or not App.items is empty.
        if(App.items.getAll().size() == 0){
            refresh();
        }else{
            refresh();
        }
    }

    /**
     * Posts a debounced reload of the launch items.
     */
    private void refresh(){
        // Removing the pending runnable first means only the last request in a burst fires, 50 ms
        // after it was made.
        refreshHandler.removeCallbacks(taskRunnable);
        refreshHandler.postDelayed(taskRunnable, 50);
    }

    /**
     * Dont retain mCallbacks..
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static reference keeps a running or finished reload from calling into a
        // detached activity; every callback site checks for null.
        mCallbacks = null;
    }


    /**
     * Non-null while a population task is running; onPostExecute resets it, and startTask(false)
     * uses it to refuse a second concurrent run.
     */
    private static PopulateLaunchItemTask populateLaunchItemTask = null;

    /**
     * Wall-clock milliseconds of the last start, used by startTask for its two-minute throttle. It
     * is an instance field while the task reference is static, so a new fragment instance starts
     * at 0 and is not throttled on its first call.
     */
    public long lastExecuteTime = 0;

    /**
     * At most one pending Timer exists, because scheduleTask cancels the previous one before
     * making another.
     */
    private Timer timer = null;
    /**
     * Carries the Timer's callback onto this handler's looper before startTask runs, since the
     * Timer fires on its own background thread.
     */
    Handler handler = new Handler();
    /**
     * Cancelling stops a start that has not fired yet. Once the timer has fired, the runnable it
     * posted to handler is not removed here and still runs after its 500 ms delay.
     */
    public void unscheduleTask(){
        if(timer != null){
            Log.i(TAG, "Cancelling last update task");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * s is in seconds, so scheduleTask(5) reaches startTask(false) about 5.5 s later: 5000 ms on
     * the Timer plus 500 ms on the handler. Calling it again restarts the countdown.
     */
    public void scheduleTask(int s){
        unscheduleTask();

        timer = new Timer();
        TimerTask delayedStart = new TimerTask () {
            @Override
            public void run () {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTask(false);
                    }
                }, 500);
            }
        };

        timer.schedule(delayedStart, s * 1000);
        Log.i(TAG, "Starting update task in " + s + "s");
    }


    /**
     * force starts a new population task even if one is running, replacing the static reference,
     * and skips the two-minute check. Without force, a run is skipped while one is in flight, and
     * also within two minutes of the last start unless PackageUtils.packagesChanged() reports a
     * change.
     */
    public void startTask(boolean force){
        Log.d(TAG, "PopulateLaunchItemTask startTask("+force+")");
        if(force){
            populateLaunchItemTask = new PopulateLaunchItemTask();
            // From Honeycomb on, the thread pool executor lets this run alongside other AsyncTasks
            // instead of queueing behind them on the serial default executor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                populateLaunchItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                populateLaunchItemTask.execute();
            }
            lastExecuteTime = System.currentTimeMillis();
            return;
        }

        // Throttle example: with lastExecuteTime at 1,000,000 ms and the clock at 1,100,000 ms,
        // the cutoff is 980,000 ms. The last start is later than that, so the run is skipped
        // unless packages changed.
        if(populateLaunchItemTask != null) {
            Log.d(TAG, "PopulateLaunchItemTask already running");
        } else if(lastExecuteTime > (System.currentTimeMillis()-(1000 * 60 * 2))){
            // it has run in the last 2 min
            if(PackageUtils.packagesChanged()){
                // Something is changed and app does not know! FORCE IT!
                Log.d(TAG, "PopulateLaunchItemTask execute to often - BUT apps have changed so.. force!");
                // The forced run resets lastExecuteTime, so the next unforced call is throttled
                // for another two minutes.
                startTask(true);
            }else{
                Log.d(TAG, "PopulateLaunchItemTask execute to often");
            }
        } else {
            populateLaunchItemTask = new PopulateLaunchItemTask();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                populateLaunchItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                populateLaunchItemTask.execute();
            }
            lastExecuteTime = System.currentTimeMillis();
        }
    }

    /**
     * Sent through the application context with only an action set, so any receiver registered for
     * "finishedUpdate" gets it; this is how listeners learn that the Realm rows were rewritten.
     */
    private static void sendBroadcastUpdateFinished(){
        Intent finished = new Intent();
        finished.setAction("finishedUpdate");
        App.get().sendBroadcast(finished);
    }

    /**
     * Weak, so the static holder does not keep a fragment alive by itself; once the fragment is
     * collected, getSingletonInstance builds a fresh one.
     */
    private static WeakReference<TaskFragment> fragmentInstance = null;
    
    /**
     * Set true in PopulateLaunchItemTask.onPreExecute and false in its onPostExecute, both on the
     * main thread, and read through isUpdating().
     */
    private static boolean isUpdating = false;

    /**
     * Runs at the end of doInBackground, after the Realm transaction has committed and that
     * instance is closed, so the copied database holds the new rows.
     */
    private static void backup(){
        Utilities.copyRealm();
        Utilities.backupSharedPreferences();
    }

    /**
     * Cached for the life of the process after the first lookup, even when the lookup found
     * nothing, so a dialler installed later is not picked up here.
     */
    private static ArrayList<AppInfo> diallerApps = null;
    private static ArrayList<AppInfo> getDiallerApps(){
        if(diallerApps != null) {
            return diallerApps;
        }

        ArrayList<AppInfo> apps = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL with a tel: URI is only resolved, to learn which app handles calls; no
        // intent is started, so the number just has to form a valid tel: URI.
        intent.setData(Uri.parse("tel:" + "123456789"));
        ResolveInfo info = App.get().getPackageManager().resolveActivity(intent, 0);
        if(info != null && info.activityInfo != null) {
            if ("android".equals(info.activityInfo.packageName)) {
                // No default dialler, take the first one that can handle the call
                List<ResolveInfo> list = App.get().getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo res : list) {
                    AppInfo a = new AppInfo();
                    a.title = res.activityInfo.applicationInfo.loadLabel(App.get().getPackageManager()) + "";
                    a.className = res.activityInfo.applicationInfo.className;
                    a.packageName = res.activityInfo.applicationInfo.packageName;
                    if (res.activityInfo.applicationInfo.icon != 0) {
                        // The icon is stored as an android.resource URI built from the package
                        // name and icon resource id, and only when that id is non-zero.
                        a.setIconPath(Uri.parse("android.resource://"+res.activityInfo.applicationInfo.packageName+"/"+res.activityInfo.applicationInfo.icon));
                    }
                    apps.add(a);
                    // The break keeps only the first handler, so the list holds at most one app.
                    break;
                }
            } else if (info.activityInfo.applicationInfo != null) {
                AppInfo a = new AppInfo();
                a.title = info.activityInfo.applicationInfo.loadLabel(App.get().getPackageManager()) + "";
                a.className = info.activityInfo.applicationInfo.className;
                a.packageName = info.activityInfo.applicationInfo.packageName;
                if (info.activityInfo.applicationInfo.icon != 0) {
                    a.setIconPath(Uri.parse("android.resource://"+info.activityInfo.applicationInfo.packageName+"/"+info.activityInfo.applicationInfo.icon));
                }
                apps.add(a);
            }
        }

        diallerApps = apps;
        return apps;
    }

    /**
     * Returns the live instance while the weak reference still holds one; otherwise it creates and
     * stores a new, unattached fragment. The caller must keep its own strong reference, because
     * the static holder does not.
     */
    public static TaskFragment getSingletonInstance(){
        if (fragmentInstance == null || fragmentInstance.get() == null) {
            fragmentInstance = new WeakReference<>(new TaskFragment());
        }
        return fragmentInstance.get();
    }

    
    
    /**
     * Called only by ReloadLaunchItemTask on the main thread: onPreExecute before loading,
     * onProgressUpdate with the loaded list when Realm had rows, then onPostExecute or
     * onCancelled.
     */
    public interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(ArrayList<LaunchItem> items);
        void onCancelled();
        void onPostExecute();
    }

    private static TaskCallbacks mCallbacks;

    /**
     * Fetches shortcuts, apps and contacts, recounts launches and
     * refills realm with the result.
     */
    private static class PopulateLaunchItemTask extends AsyncTask<Void, ArrayList<LaunchItem>, ArrayList<LaunchItem>> {
        private static final String TAG = "[TaskFrag][PLITask]";

        long start = System.currentTimeMillis();
        @Override
        protected void onPreExecute() {
            Analytics.log(Log.INFO, getClass().getSimpleName(), "PopulateLaunchItemTask onPreExecute");
            // The flag turns true before doInBackground starts, so isUpdating() reports true for
            // the whole run.
            isUpdating = true;
        }

        @Override
        protected ArrayList<LaunchItem> doInBackground(Void... unused) {
            long t = System.currentTimeMillis();
            Log.d(TAG, "Starting  .., time = 0ms");
            // done array
            final ArrayList<LaunchItem> launchItems = new ArrayList<>();

            // Shortcuts, no need for thread
            for(LaunchItem item : FileHandler.getShortcuts()) {
                launchItems.add(item);
                Log.d(TAG, "Added shortcut - "+item);
            }
            Log.d(TAG, "Added " + launchItems.size() + " shortcuts, time = " + (System.currentTimeMillis()-t) + "ms");


            // GET APPS
            // Sync method
            final int asize = launchItems.size();
            // The callback runs once per app found and appends straight to launchItems. asize
            // marks where the apps begin, so appCount is the number the callback added.
            Applications.loadItems(App.get(), new Applications.ItemCallback() {
                @Override public void onItemFound(AppInfo item) {
                    launchItems.add(item);
                }
            });
            int appCount = launchItems.size() - asize;
            Log.d(TAG, "Found " + appCount + " apps, time = " + (System.currentTimeMillis() - t) + "ms");

            // Search Dialler apps
            ArrayList<AppInfo> diallerApps = getDiallerApps();
            // A dialler entry is appended only if launchItems holds no equal item, so contains
            // relies on LaunchItem equality to keep a dialler already found as an app from being
            // added twice.
            for(AppInfo appInfo: diallerApps){
                if(!launchItems.contains(appInfo)){
                    launchItems.add(appInfo);
                }
            }

            // Contacts
            // Sync method
            if(ContextCompat.checkSelfPermission(App.get(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Without READ_CONTACTS this step is skipped; the task still completes and
                // rewrites Realm with no contacts.
                Contacts.loadItems(App.get(), new Contacts.ItemCallback() {
                    @Override
                    public void onItemFound(ContactInfo item) {
                        launchItems.add(item);
                    }
                });
            } else {
                Log.e(TAG, "Permission error, cant read contacts.");
            }
            Log.d(TAG, "Found " + (launchItems.size()-appCount-asize) + " contacts, time = " + (System.currentTimeMillis() - t) + "ms");

            // RECOUNT LAUNCHES ===========================================
            if(Settings.getHistoryForLaunchCountEnabled()) {

                // Ok - grab and update them!
                Realm realm = null;
                try {
                    // This Realm instance only reads history, and the finally block closes it
                    // before the write below opens its own.
                    realm = Realm.getInstance(App.get());
                    RealmResults<RealmHistoryItem> results = realm.where(RealmHistoryItem.class).findAll();
                    // Newest first
                    results.sort("time", false);

                    // HashMap<Identifier, NumberOfTimes>
                    HashMap<String, Integer> launchCounts = new HashMap<>();
                    HashMap<String, Integer> additionalLaunchCounts = new HashMap<>();

                    int totalLaunches = 0;
                    int useOnlyLast = Settings.getMaxHistoryForLaunchCount();
                    // History is walked newest first, and only non-skipped entries advance
                    // totalLaunches. An identifier first seen while totalLaunches < useOnlyLast
                    // starts at 2, otherwise at 1. A repeat is incremented only while
                    // totalLaunches < useOnlyLast. For example, with useOnlyLast = 3 and history
                    // A, B, A, A, C, the counts are A = 3, B = 2 and C = 1, and totalLaunches is
                    // 5.
                    for (RealmHistoryItem past : results) {
                        // An entry whose jsonOther has skip set to true is ignored entirely: it
                        // adds no count and does not advance totalLaunches. Missing or unparsable
                        // JSON leaves skip false.
                        boolean skip = false;

                        if(past.getJsonOther() != null){
                            try {
                                JSONObject jsonOther = new JSONObject(past.getJsonOther());
                                skip = jsonOther.optBoolean("skip");
                            }catch(Exception e){
                                // No skip field
                            }
                        }

                        if(!skip){
                            if (!launchCounts.containsKey(past.getIdentifier())) {
                                if (totalLaunches >= useOnlyLast) {
                                    // if hash does not have it, add it but only one
                                    launchCounts.put(past.getIdentifier(), 1);
                                }else{
                                    // Top=2
                                    launchCounts.put(past.getIdentifier(), 2);
                                }
                            } else {
                                // only add if it has sort of good rank
                                if (totalLaunches < useOnlyLast) {
                                    // if it has - increase it
                                    int current = launchCounts.get(past.getIdentifier());
                                    launchCounts.put(past.getIdentifier(), ++current);
                                }
                            }
                            totalLaunches++;
                        }
                    }
                    Log.d(TAG, "RecountLaunchesTask - " + launchCounts);
                    Log.d(TAG, "RecountLaunchesTask total launches - " + totalLaunches);
                    // totalLaunches counts every non-skipped history entry, not just those within
                    // useOnlyLast, and it is what the 500-launch check below tests.
                    App.get().setLaunchCount(totalLaunches);

                    // With a model and enough launches, add predictions as a secondary factor
                    // on additionalLaunchCounts
                    if(Settings.getDeepEnabled() &&  totalLaunches > 500 && Deep.hasModel()) {
                        try {
                            // launchCounts is non-empty whenever totalLaunches exceeds 500, so max
                            // is defined. The catch below stops an error in this block from
                            // halting the ranking; the run then goes on without boosts.
                            int max = Collections.max(launchCounts.values());
                            Log.d(TAG, "MLADD Adding machine learning trickery! (Max is " + max);
                            // Only predictions above 1 percent whose identifiers are already in
                            // launch history get a boost.
                            for (Deep.Prediction prediction : Deep.predict(10)) {
                                if(prediction.getPercent() > 0.01){
                                    // only for items that have been launched
                                    if (launchCounts.containsKey(prediction.getIdentifier())) {

                                        // ok add this one
                                        double a = prediction.getPercent() * max;
                                        double b = Settings.getDeepImpact() / 10;
                                        // The cast applies to a alone, so a is truncated before
                                        // scaling. Example: percent 0.25 and max 10 give a = 2.5,
                                        // truncated to 2; if getDeepImpact() yields 10, b is 1 and
                                        // the boost is 2.
                                        double c = (int) a * b;
                                        int additionalCount = (int) c;
                                        additionalLaunchCounts.put(prediction.getIdentifier(), additionalCount);
                                        Log.d(TAG, "MLADD Adding " + c + " to " + prediction.getIdentifier() + " (" + prediction.getPercent() + ")");
                                    }
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        Log.d(TAG, "RecountLaunchesTask - wont do ML rank - not model or not enough launches ");
                    }

                    // UPDATE Grid items by their click count
                    for (int i = 0; i < launchItems.size(); i++) {
                        LaunchItem a = launchItems.get(i);
                        // Every item without a boost this run has its additional count reset to 0,
                        // so a boost from an earlier run does not linger.
                        if (!additionalLaunchCounts.containsKey(a.getIdentifier())) {
                            // ..and this one didnt have a "boost", compansate for this!
                            a.setClickCountAdditional(0);
                        }
                        // Items absent from history drop to a click count of 0. Boosts go only to
                        // identifiers in launchCounts, so an item with no history never keeps one.
                        if (launchCounts.containsKey(a.getIdentifier())) {
                            // Update it
                            a.setClickCount(launchCounts.get(a.getIdentifier()));
                            // Special case - is it in machine data?
                            int additionalCount = 0;
                            if(additionalLaunchCounts.containsKey(a.getIdentifier())){
                                additionalCount = additionalLaunchCounts.get(a.getIdentifier());
                                a.setClickCountAdditional(additionalCount);
                            }
                            Log.d(TAG, "RecountLaunchesTask " + a.getIdentifier() +" " + a.getClickCount() + " (And additionalLaunchCounts="+additionalCount+")");
                        } else {
                            // Not in history
                            a.setClickCount(0);
                        }

                    }

                } catch (RuntimeException rex) {
                    // After a failure here, items already processed keep their new counts and the
                    // rest keep the counts they were built with; the task still goes on to write
                    // Realm.
                    Log.e(TAG, "RecountLaunchesTask - Could not populate", rex);
                    rex.printStackTrace();
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
                // END realm for recount
                Log.d(TAG, "Recounting launches done, time = " + (System.currentTimeMillis()-t) + "ms");
            }

            // SYNC WITH REALM
            Realm realm = null;
            try {
                realm = Realm.getInstance(App.get());
                // The old rows are cleared and the new rows inserted in one transaction, so a
                // reader never finds the store empty.
                realm.beginTransaction();
                // Every RealmString row is removed, so after commit Realm holds exactly the items
                // of this run.
                RealmResults<RealmString> results = realm.where(RealmString.class).findAll();
                results.clear();

                Log.d(TAG, "Adding to Realm.io, time = " + (System.currentTimeMillis()-t) + "ms");

                for (LaunchItem launchItem : launchItems) {
                    try {
                        // An exception while saving one item skips only that item; the loop and
                        // the transaction continue with the rest.
                        RealmString o = realm.createObject(RealmString.class);
                        o.setItem(launchItem.save().toString() + "");
                        o.setIdentifier(launchItem.getIdentifier() + "");

                        // These type codes must match the ones ReloadLaunchItemTask decodes.
                        // ContactInfo is checked first, so it wins for an item that matches more
                        // than one type.
                        if (launchItem instanceof ContactInfo) {
                            o.setType(LaunchItem.CONTACTS);
                        } else if (launchItem instanceof AppInfo) {
                            o.setType(LaunchItem.APPS);
                        } else if (launchItem instanceof ShortcutInfo) {
                            o.setType(LaunchItem.SHORTCUT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                realm.commitTransaction();

            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            // END Sync with realm

            Log.d(TAG, "PopulateLaunchItemTask complete, time = " + (System.currentTimeMillis()-t) + "ms");

            backup();

            return launchItems;
        }

        @Override
        protected void onPostExecute(final ArrayList<LaunchItem> newItems) {
            // Resetting the static reference on the main thread lets the next startTask(false)
            // begin a run.
            populateLaunchItemTask = null;
            sendBroadcastUpdateFinished();
            Analytics.log(Log.INFO, getClass().getSimpleName(), "PopulateLaunchItemTask onPostExecute");
            isUpdating = false;
        }
    }


    /**
     * Non-null from the moment taskRunnable starts a reload until the task's onPostExecute or
     * onCancelled.
     */
    private static ReloadLaunchItemTask reloadLaunchItemTask = null;
    /**
     * Rebuilds the in-memory list from the RealmString rows that PopulateLaunchItemTask writes,
     * without rescanning apps or contacts. It is started with plain execute().
     */
    private static class ReloadLaunchItemTask extends AsyncTask<Void, ArrayList<LaunchItem>, Void> {
        private static final String TAG = "[TaskFrag][RLITask]";

        @Override
        protected void onPreExecute() {
            if(mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            long t = System.currentTimeMillis();
            Log.d(TAG, "Starting, time = 0ms");
            // done array
            final ArrayList<LaunchItem> launchItems = new ArrayList<>();

            // Take the ones from realm
            Realm realm = null;
            try {
                try {
                    realm = Realm.getInstance(App.get());
                }catch(Exception e){
                    // One retry: if opening Realm throws, it is tried once more, and a second
                    // failure propagates out of doInBackground after the finally block runs.
                    realm = Realm.getInstance(App.get());
                }

                RealmResults<RealmString> results = realm.where(RealmString.class).findAll();

                if(results.size() > 0){
                    Log.d(TAG, "Found REALM db, Found " + results.size() + " items, time = " + (System.currentTimeMillis()-t) + "ms");
                    for (int i=0; i < results.size(); i++) {
                        RealmString o = results.get(i);

                        if (o != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(o.getItem());
                                if(o.getType() == LaunchItem.APPS){
                                    AppInfo a = (AppInfo)new AppInfo().load(jsonObject);
                                    // _id is the row index i in the Realm results, not the
                                    // position in launchItems, so rows skipped for bad JSON or an
                                    // unknown type leave gaps in the ids.
                                    a._id = i;
                                    launchItems.add(a);
                                }else if(o.getType() == LaunchItem.CONTACTS) {
                                    ContactInfo a = (ContactInfo)new ContactInfo().load(jsonObject);
                                    a._id = i;
                                    launchItems.add(a);
                                }else if(o.getType() == LaunchItem.SHORTCUT) {
                                    ShortcutInfo a = (ShortcutInfo)new ShortcutInfo().load(jsonObject);
                                    a._id = i;
                                    launchItems.add(a);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "REALM.IO done loading.. = " + (System.currentTimeMillis()-t) + "ms");
                    // App.items is set and sorted before the list is published, and the same list
                    // object is passed to onProgressUpdate.
                    App.items.setAll(launchItems);
                    App.items.sort();
                    Log.d(TAG, "Set and sort done. Publishing.. = " + (System.currentTimeMillis()-t) + "ms");
                    publishProgress(launchItems);

                    // Nothing could be loaded, request an update from the service
                    if(launchItems.size() == 0) {
                        // Rows existed but none decoded, so the service is asked to repopulate,
                        // just as it is for an empty store.
                        App.requestServiceUpdateItems();
                    }
                }
                else{
                    // Realm is empty, request an update from the service
                    App.requestServiceUpdateItems();
                }
            }finally {
                Log.i(TAG, "Closing realm");
                if(realm != null){
                    realm.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<LaunchItem>... iObjectLists) {
            // Runs on the main thread with the list published from doInBackground; only the first
            // argument is read because publishProgress is called with a single list.
            if(mCallbacks != null) {
                mCallbacks.onProgressUpdate(iObjectLists[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if(mCallbacks != null) {
                mCallbacks.onCancelled();
            }
            // The reference is cleared on both cancel and completion, so taskRunnable can start
            // the next reload.
            reloadLaunchItemTask = null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if(mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
            reloadLaunchItemTask = null;
        }
    }

    /**
     * Reports whether a PopulateLaunchItemTask is between its onPreExecute and its onPostExecute.
     */
    public static boolean isUpdating(){
        return isUpdating;
    }

}
