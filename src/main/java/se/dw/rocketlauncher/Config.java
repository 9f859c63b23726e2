package se.dw.rocketlauncher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import se.dw.rocketlauncher.fragment.TaskFragment;

/**
 * Build switches and the touch thresholds the gesture detectors compare against (in pixels and
 * pixels per second). The thresholds start at values for a medium-density screen and are scaled
 * to the device by setTouchConfigs.
 */
public class Config {

    /** Keep the Realm file and backups on external storage instead of the app's files dir. */
    public static boolean LOAD_FROM_SD_ENABLED = false;

    public static int SWIPE_MIN_DISTANCE = 64;
    public static int SWIPE_THRESHOLD_VELOCITY = 200;
    public static int SWIPE_MAX_OFF_PATH = 160;
    public static int TOUCH_SCROLL_SLOP = 8;

    public static void setTouchConfigs(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        TOUCH_SCROLL_SLOP = vc.getScaledTouchSlop();
        SWIPE_MIN_DISTANCE = vc.getScaledPagingTouchSlop() * 4;
        SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity() * 4;
        SWIPE_MAX_OFF_PATH = vc.getScaledPagingTouchSlop() * 10;
    }

    /**
     * Device and app facts for the settings screen's debug dialog, as HTML.
     */
    public static String getDebugInfo() {
        App app = App.get();
        String version = "?";
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.logException(Config.class, "getDebugInfo", e);
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();

        return "<b>Device:</b> " + TextUtils.htmlEncode(Build.MANUFACTURER + " " + Build.MODEL) + "<br>"
                + "<b>Android:</b> " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")<br>"
                + "<b>Version:</b> " + TextUtils.htmlEncode(version) + "<br>"
                + "<b>Screen:</b> " + dm.widthPixels + "x" + dm.heightPixels + " px, " + dm.densityDpi + " dpi<br>"
                + "<b>Home grid:</b> " + App.cellCountX + "x" + App.cellCountY + "<br>"
                + "<b>Launch items:</b> " + App.items.getAll().size() + "<br>"
                + "<b>Launches:</b> " + app.getLaunchCount() + "<br>"
                + "<b>Updating:</b> " + TaskFragment.isUpdating() + "<br>"
                + "<b>Swipe:</b> min " + SWIPE_MIN_DISTANCE + ", velocity " + SWIPE_THRESHOLD_VELOCITY
                + ", off path " + SWIPE_MAX_OFF_PATH + ", slop " + TOUCH_SCROLL_SLOP;
    }
}
