package se.dw.rocketlauncher;

import android.util.Log;

/**
 * Usage events. They only go to the device log; nothing is sent anywhere.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Class<?> c, String msg, Exception e) {
        Log.e(c.getSimpleName(), msg, e);
    }

    public static void addAppliedIconPack(String label, String packageName) {
        Log.i(TAG, "Icon pack applied: " + label + " (" + packageName + ")");
    }

    public static void updatePrefs() {
        Log.i(TAG, "Settings left, " + App.get().getSharedPreferences().getAll().size() + " preferences stored");
    }
}
