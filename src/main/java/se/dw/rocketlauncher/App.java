package se.dw.rocketlauncher;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.regex.Pattern;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseWidgetFragment;
import se.dw.rocketlauncher.fragment.TaskFragment;
import se.dw.rocketlauncher.objects.launchitem.LaunchItemList;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.widgets.ItemInfo;

/**
 * The application object, reached everywhere through App.get(). It holds the launch items, the
 * current T9 filter, the running Main and TaskFragment, and the state shared while dragging.
 */
public class App extends Application {
    private static final String TAG = "App";
    private static final String LAUNCHCOUNT = "launchcount";
    // ".*" matches everything, so it stands for "no filter".
    private static final Pattern NO_FILTER = Pattern.compile(".*");

    private static App instance;

    public static LaunchItemList items = new LaunchItemList();

    public static int cellWidth, cellHeight, cellCountX, cellCountY, screenHeight;
    public static int dialresult;
    public static boolean didLaunch, isPowersaving, refreshMainPagerOnResume, screenOn, showDialpadAfterScreenOff;

    public static View draggedView;
    public static ItemInfo draggedViewInfo;
    public static Drawable draggedBitmap;
    public static AlertDialog dialogActiveFolder;

    private Pattern filter = null;
    private Main main;
    private TaskFragment taskFragment;

    public App() {
        // Set here as well as in onCreate, so App.get() is never null once the object exists.
        instance = this;
    }

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException e) {
            // Already initialized in this process (a new App per test shares the static instance).
            Log.w(TAG, "WorkManager: " + e.getMessage());
        }
    }

    /**
     * The default preferences, so the settings screen, Settings and the App keys share one file.
     */
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public Pattern getFilter() {
        return filter == null ? NO_FILTER : filter;
    }

    public void setFilter(Pattern filter) {
        this.filter = filter;
    }

    /**
     * Custom colour first, then the colour taken from the wallpaper, then the default primary.
     */
    public int getColorPrimary() {
        int defaultColor = getResources().getColor(R.color.colorPrimary);
        if (Settings.getThemeCustomColor()) {
            // Stored by ColorPickerActivity as "#aarrggbb".
            return Color.parseColor(getSharedPreferences().getString("customcolor", "#FF0288d1"));
        } else if (Settings.getThemeGetWallpaperColors()) {
            return getSharedPreferences().getInt("theme_primarycolor", defaultColor);
        }
        return defaultColor;
    }

    public Main getMain() {
        return main;
    }

    public void setMain(Main main) {
        this.main = main;
    }

    public TaskFragment getTaskFragment() {
        return taskFragment;
    }

    public void setTaskFragment(TaskFragment taskFragment) {
        this.taskFragment = taskFragment;
    }

    public BaseWidgetFragment getWidgetFragment(int screen) {
        return getMain().getWidgetScreen(screen);
    }

    /**
     * Sent to this package only; Main receives it through its registered receiver.
     */
    public void sendApplicationBroadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    public void addLaunchTotal() {
        setLaunchCount(getLaunchCount() + 1);
    }

    public int getLaunchCount() {
        return getSharedPreferences().getInt(LAUNCHCOUNT, 0);
    }

    public void setLaunchCount(int count) {
        getSharedPreferences().edit().putInt(LAUNCHCOUNT, count).apply();
    }

    public static boolean hasCallPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for a full reload of the launch items. Callers may be on a background thread, so the
     * TaskFragment is started from the main thread.
     */
    public static void requestServiceUpdateItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TaskFragment taskFragment = get().getTaskFragment();
                if (taskFragment != null) {
                    taskFragment.startTask(true);
                } else {
                    Log.w(TAG, "requestServiceUpdateItems: no TaskFragment yet");
                }
            }
        });
    }
}
