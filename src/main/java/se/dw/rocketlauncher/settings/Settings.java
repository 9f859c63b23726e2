package se.dw.rocketlauncher.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Calendar;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;

/**
 * Every user setting, each kept under one key of the default SharedPreferences. Keys that also
 * appear in R.xml.settings are read with the type the preference stores there: ListPreference
 * values are Strings, CheckBoxPreference values are booleans. Keys of entries that open their own
 * dialog (plain Preference) hold whatever type the dialog writes through the setters here.
 */
public class Settings {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    private static boolean bool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static int integer(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * A ListPreference value: a number stored as a String.
     */
    private static int list(String key, String def) {
        return Integer.parseInt(prefs().getString(key, def));
    }

    // Theme

    /**
     * themeDark turns the dark theme on; with themeDarkTimer also on it applies only at night
     * (20:00 to 07:00). Both default to true, as the night mode dialog reads them.
     */
    public static boolean getThemeDark() {
        if (!bool("themeDark", true)) return false;
        if (!bool("themeDarkTimer", true)) return true;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 20 || hour < 7;
    }

    public static void setThemeDark(boolean dark) {
        putBool("themeDark", dark);
    }

    public static void setThemeDarkTimer(boolean timer) {
        putBool("themeDarkTimer", timer);
    }

    public static int getDialogTheme() {
        return getThemeDark() ? R.style.DialogThemeDark : R.style.DialogThemeLight;
    }

    public static boolean getThemeCustomColor() {
        return bool("themeCustomColor", false);
    }

    public static void setThemeCustomColor(boolean custom) {
        putBool("themeCustomColor", custom);
    }

    public static boolean getThemeGetWallpaperColors() {
        return bool("themeWallpaperColors", false);
    }

    public static void setThemeGetWallpaperColors(boolean wallpaper) {
        putBool("themeWallpaperColors", wallpaper);
    }

    public static boolean getSystemBarsFullyTransparent() {
        return bool("transparent_navbar", false);
    }

    public static void setSystemBarsFullyTransparent(boolean transparent) {
        putBool("transparent_navbar", transparent);
    }

    /**
     * 0 detects the navigation bar, 1 always pads for it, 2 never does.
     */
    public static int getNavbarPadding() {
        return list("setNavbarPadding2", "0");
    }

    // Layout

    public static boolean getShowTabApps() {
        return bool("showTabApps", true);
    }

    public static void setShowTabApps(boolean show) {
        putBool("showTabApps", show);
    }

    public static boolean getShowTabContacts() {
        return bool("showTabContacts", true);
    }

    public static void setShowTabContacts(boolean show) {
        putBool("showTabContacts", show);
    }

    public static boolean isNavHidden() {
        return bool("prefhide_nav", false);
    }

    public static void setNavHidden(boolean hidden) {
        putBool("prefhide_nav", hidden);
    }

    /**
     * 0: history is the first page of the dialpad pager; 1: history is the first main page.
     */
    public static int getHistoryPosition() {
        return list("prefHistoryposition", "0");
    }

    public static boolean isHistoryInDialpad() {
        return getHistoryPosition() == 0;
    }

    public static int getWidgetFragmentNumber() {
        return list("prefWidgetScreens", "2");
    }

    public static int getGridColumns() {
        return list("prefGridColumns", "4");
    }

    /**
     * -1 while the home grid size was never chosen.
     */
    public static int getHomeGridX() {
        return integer("prefHomesizeX", -1);
    }

    public static int getHomeGridY() {
        return integer("prefHomesizeY", -1);
    }

    public static void setHomeGrid(int cols, int rows) {
        prefs().edit().putInt("prefHomesizeX", cols).putInt("prefHomesizeY", rows).apply();
    }

    public static boolean startWithDialpad() {
        return bool("startWithDialpad", true);
    }

    public static boolean homeTogglesDialpad() {
        return bool("homeTogglesDialpad", true);
    }

    public static boolean hideAppsAndContactsOnBack() {
        return bool("hideOnBack", false);
    }

    public static boolean sortGridAZ() {
        return bool("sortGridAZ", false);
    }

    public static boolean wallpaperScrollEnabled() {
        return bool("wallpaperScroll", true);
    }

    // Desktop

    public static boolean getLockDesktop() {
        return bool("lockDesktop", false);
    }

    public static void setLockDesktop(boolean lock) {
        putBool("lockDesktop", lock);
    }

    public static boolean dragndropShortcutsEnabled() {
        return bool("dragndropShortcuts", true);
    }

    public static boolean resizeAllWidgets() {
        return bool("resizeAllWidgets", false);
    }

    // Animation

    /**
     * Multiplies animation durations; 0 turns animations off.
     */
    public static int getAnimationFactor() {
        return list("prefAnimSpeed", "10");
    }

    public static boolean getAnimationEnabled() {
        return getAnimationFactor() > 0;
    }

    public static boolean lollipopAnimations() {
        return bool("animationLollipop", true);
    }

    /**
     * The main pager's page transformer for prefTransition: 0 plain slide (null), 1 zoom out,
     * 2 depth.
     */
    public static ViewPager.PageTransformer getViewPagerTransform() {
        final int transition = list("prefTransition", "0");
        if (transition == 0) return null;
        return new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float away = Math.min(1f, Math.abs(position));
                if (transition == 1) {
                    float scale = 1f - away * 0.15f;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    page.setAlpha(1f - away * 0.5f);
                } else if (position <= 0) {
                    // Depth: the leaving page stays put while the next slides over it.
                    page.setTranslationX(0);
                    page.setScaleX(1);
                    page.setScaleY(1);
                    page.setAlpha(1);
                } else {
                    float scale = 0.75f + 0.25f * (1f - away);
                    page.setTranslationX(-page.getWidth() * away);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    page.setAlpha(1f - away);
                }
            }
        };
    }

    // Gestures: action ids 0 none, 1 notifications, 2 voice search, 3 web search, 4 lock,
    // 5 recents, 6 quick settings

    public static int getGestureDown() {
        return integer("gesture_down", 1);
    }

    public static void setGestureDown(int action) {
        putInt("gesture_down", action);
    }

    public static int getGestureDownTwo() {
        return integer("gesture_down_two", 6);
    }

    public static void setGestureDownTwo(int action) {
        putInt("gesture_down_two", action);
    }

    public static int getGestureDoubleTap() {
        return integer("gesture_doubletap", 0);
    }

    public static void setGestureDoubleTap(int action) {
        putInt("gesture_doubletap", action);
    }

    // Dialpad

    public static boolean speedDialEnabled() {
        return bool("speeddial", false);
    }

    public static void setSpeedDialEnabled(boolean enabled) {
        putBool("speeddial", enabled);
    }

    /**
     * Key vibration in milliseconds, 0 for none.
     */
    public static int getDialpadVibration() {
        return integer("prefDialpadVibration", 0);
    }

    public static void setDialpadVibration(int ms) {
        putInt("prefDialpadVibration", ms);
    }

    // Ranking

    public static boolean getHistoryForLaunchCountEnabled() {
        return bool("historyLaunchCount", true);
    }

    public static int getMaxHistoryForLaunchCount() {
        return list("historyLaunchCountMax", "100");
    }

    public static boolean getDeepEnabled() {
        return bool("deepEnabled", false);
    }

    public static void setDeepEnabled(boolean enabled) {
        putBool("deepEnabled", enabled);
    }

    /**
     * 0 to 100; TaskFragment divides it by 10.
     */
    public static int getDeepImpact() {
        return integer("deepImpact", 10);
    }

    public static void setDeepImpact(int impact) {
        putInt("deepImpact", impact);
    }

    // Premium

    public static boolean isPremium() {
        return bool("premium", false);
    }

    public static void setPremium(boolean premium) {
        putBool("premium", premium);
    }
}
