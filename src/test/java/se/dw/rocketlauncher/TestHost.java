package se.dw.rocketlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.fragment.TaskFragment;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItemList;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests: installed apps, starting the home screen, letting it settle. */
public class TestHost {

    /** Installs an app with a launcher entry and an icon in Robolectric's PackageManager. */
    public static AppInfo installApp(String packageName, String title) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = title;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        ShadowPackageManager packages = shadowOf(App.get().getPackageManager());
        packages.installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.HSVToColor(new float[] {Math.abs(packageName.hashCode()) % 360, 0.6f, 0.8f}));
        packages.setApplicationIcon(packageName, new BitmapDrawable(App.get().getResources(), icon));
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(component);
        try {
            packages.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        AppInfo app = new AppInfo(packageName);
        app.title = title;
        app.className = component.getClassName();
        return app;
    }

    /**
     * Starts Main the way Android starts the home screen, and lets it load its items. TaskFragment's
     * statics (its singleton, running tasks) start empty as in a new process, not left by an earlier test.
     */
    public static Main startHome() {
        return startHomeController().get();
    }

    /** As startHome, keeping the controller for later intents and lifecycle steps. */
    public static ActivityController<Main> startHomeController() {
        forgetEarlierTests();
        ActivityController<Main> home = Robolectric.buildActivity(Main.class, homeIntent()).setup().visible();
        started.add(home);
        settle();
        return home;
    }

    /** The home screens this test started; they end with it. */
    private static final List<ActivityController<Main>> started = new ArrayList<>();

    /** Clears the static state an earlier test in this JVM left: the items and the retained task fragment and its tasks. */
    private static void forgetEarlierTests() {
        App.items = new LaunchItemList();
        try {
            for (Field field : TaskFragment.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Turns the device, which recreates Main, and lets it settle. */
    public static void rotate(ActivityController<Main> home) {
        Configuration rotated = new Configuration(home.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        home.configurationChange(rotated).visible();
        settle();
    }

    /** The intent Android sends when Home is pressed. */
    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** Runs the main looper (and its clock) while the launcher's background tasks finish. */
    public static void settle() {
        for (int i = 0; i < 50; i++) step();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 100 ms of the main looper's time, then 20 ms of real time for the background threads. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends a test as its process would end, so that none of its background work reaches the next
     * test: the home screens it started are destroyed (with no apps installed, their reload and
     * item sync ask for each other for as long as Main listens), the item sync TaskFragment
     * scheduled (30 s or more) is dropped, and the main looper runs until the launcher's AsyncTasks
     * and short timers are done and have delivered their results.
     */
    public static void finishBackgroundWork() {
        for (ActivityController<Main> home : started) home.close();
        started.clear();
        TaskFragment tasks = App.get().getTaskFragment();
        if (tasks != null) tasks.unscheduleTask();
        long giveUp = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5; ) {
            if (System.currentTimeMillis() > giveUp) throw new AssertionError("background work still running 30 s after the test");
            step();
            quiet = backgroundBusy() ? 0 : quiet + 1;
        }
    }

    /**
     * An AsyncTask runs or waits, a result it posted waits on the main looper, or a java.util.Timer
     * has a task due (an idle Timer thread waits untimed).
     */
    private static boolean backgroundBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING) return true;
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }
}
