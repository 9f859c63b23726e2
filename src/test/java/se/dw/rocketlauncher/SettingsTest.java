/*
 * Tests the launcher's PreferenceActivity and its effect on Settings, the colour picker's tap on
 * the wallpaper, theme colours taken from the wallpaper, and icon packs. The helpers click,
 * choose, ok and latest act on the preference list and the dialogs it opens, idling the main
 * looper so dialog callbacks run before the assertions. WallpaperDrawable lets WallpaperManager
 * hand back the bitmap that setWallpaper stores, and the two wallpaper tests enable it in native
 * graphics mode. installIconPack builds a real apk with aapt and registers it with the shadow
 * package manager.
 */
package se.dw.rocketlauncher;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.time.Duration;

import se.dw.rocketlauncher.activity.ColorPickerActivity;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.activity.PreferenceActivity;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, the colour picker, wallpaper colours and icon packs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void finishBackgroundWork() {
        // Called after every test, whatever its outcome.
        TestHost.finishBackgroundWork();
    }

    /** Taps the preference's row in the settings list, as the framework's list does. */
    static void click(android.preference.PreferenceActivity screen, String key) {
        // The looper is idled first so the list has its rows. Rows are matched by identity against
        // the Preference found for the key, and the position is passed as the id too. Idling 100
        // ms lets a dialog opened by the click appear. A key with no row fails the test with an
        // AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        Preference preference = screen.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static void ok(AlertDialog dialog) {
        // After the positive button is clicked, idle lets work the click posted run before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the last preference click opened (the v7 dialogs of PreferenceActivity). */
    private static AlertDialog latest() {
        // The latest dialog must be a v7 AlertDialog, or this cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int row) {
        // The row index also serves as the item id.
        dialog.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type, with the text when one is given. */
    private static <T extends View> T find(View view, Class<T> type, String... text) {
        // Depth-first search that checks a view before its children, so the first match in tree
        // order wins. When text is given, the view is cast to TextView and compared by characters
        // with contentEquals. It returns null when nothing matches.
        if (type.isInstance(view) && (text.length == 0 || text[0].contentEquals(((android.widget.TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void eachPreferenceChangesWhatSettingsReturnsAndFlagsMainsPager() {
        // The flag is cleared first, so the later assertTrue shows that the preference change set
        // it.
        App.refreshMainPagerOnResume = false;
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        click(screen, "prefHistoryposition");
        // This preference opens a framework AlertDialog, reached through ShadowAlertDialog; row 1
        // gives history position 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.getHistoryPosition());
        assertTrue(App.refreshMainPagerOnResume);

        click(screen, "prefhide_tabs");
        AlertDialog dialog = latest();
        // Row 1 toggles the contacts tab: after OK, contacts is off and apps stays on.
        choose(dialog, 1);
        ok(dialog);
        assertFalse(Settings.getShowTabContacts());
        assertTrue(Settings.getShowTabApps());

        click(screen, "prefDialpadVibration");
        dialog = latest();
        // The first SeekBar in the dialog is set to 40, which is stored as the dialpad vibration.
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(40);
        ok(dialog);
        assertEquals(40, Settings.getDialpadVibration());

        click(screen, "prefHomesize");
        // The column picker value 5 and the row picker value 8 are stored as the home grid's X and
        // Y.
        dialog = latest();
        ((NumberPicker) dialog.findViewById(R.id.npCol)).setValue(5);
        ((NumberPicker) dialog.findViewById(R.id.npRow)).setValue(8);
        ok(dialog);
        assertEquals(5, Settings.getHomeGridX());
        assertEquals(8, Settings.getHomeGridY());
    }

    /**
     * The host's part: Robolectric's WallpaperManager keeps the bitmap setBitmap stores, but its
     * getDrawable asks a wallpaper service that is not there. This answers with the stored bitmap.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperDrawable extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // While this shadow is active, it replaces WallpaperManager.getDrawable and returns
            // null when no system wallpaper bitmap is stored.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(App.get().getResources(), bitmap);
        }
    }

    private static void setWallpaper(int color) throws Exception {
        // A 64 by 64 bitmap filled with one colour, so any pixel read from it and any palette
        // drawn from it give that colour.
        Bitmap wallpaper = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(App.get()).setBitmap(wallpaper);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = WallpaperDrawable.class)
    public void customColourIsTappedOnTheWallpaperSavedAndUsedAsPrimary() throws Exception {
        // rgb(10, 120, 200) is hex 0a 78 c8; with full alpha it is saved as "#ff0a78c8".
        setWallpaper(Color.rgb(10, 120, 200));
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        click(screen, "themeColorMode");
        // Row 1 of the colour mode is the choice that starts the picker. The started intent is
        // then used to build ColorPickerActivity.
        choose(latest(), 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, started).setup().get();

        shadowOf(Looper.getMainLooper()).idle();
        View wallpaper = picker.findViewById(R.id.ivbg);
        // Down and up at (20, 20), 50 ms apart, make a tap; with a one-colour wallpaper, any pixel
        // reads as rgb(10, 120, 200).
        wallpaper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        wallpaper.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Idling 200 ms lets work posted by the tap run before Save is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The Save button is found by its label text, not by an id.
        Button save = find(picker.getWindow().getDecorView(), Button.class, picker.getString(R.string.color_save));
        save.performClick();

        assertEquals("#ff0a78c8", App.get().getSharedPreferences().getString("customcolor", null));
        assertEquals(Color.rgb(10, 120, 200), App.get().getColorPrimary());
        assertTrue(picker.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = WallpaperDrawable.class)
    public void wallpaperColoursAskForStorageThenThePaletteTaskWritesTheThemeColours() throws Exception {
        setWallpaper(Color.rgb(200, 32, 40));
        Settings.setThemeGetWallpaperColors(true);
        Main main = TestHost.startHome();
        // With wallpaper colours on and storage not granted, starting home asks for storage with
        // this request code.
        assertEquals(Main.MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the result is delivered straight to the
        // activity, as the system would after the user agreed.
        main.onRequestPermissionsResult(Main.MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        TestHost.settle();

        // The stored primary colour, the App primary colour and the tab strip background all equal
        // the single colour of the wallpaper.
        assertEquals(Color.rgb(200, 32, 40), App.get().getSharedPreferences().getInt("theme_primarycolor", 0));
        assertEquals(Color.rgb(200, 32, 40), App.get().getColorPrimary());
        assertEquals(Color.rgb(200, 32, 40), ((ColorDrawable) main.findViewById(R.id.sliding_tabs).getBackground()).getColor());
    }

    @Test
    public void deniedStorageTurnsWallpaperColoursOff() {
        Settings.setThemeGetWallpaperColors(true);
        Main main = TestHost.startHome();
        main.onRequestPermissionsResult(Main.MY_PERMISSIONS_REQUEST_READ_EXT_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        // A denial turns the setting off, and the primary colour stays the resource default.
        assertFalse(Settings.getThemeGetWallpaperColors());
        assertEquals(main.getResources().getColor(R.color.colorPrimary), App.get().getColorPrimary());
    }

    @Test
    public void choosingAnIconPackThemesTheAppIconsAndNoThemeRemovesThem() throws Exception {
        TestHost.installApp("com.example.calculator", "Calculator");
        installIconPack();
        TestHost.startHome();
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // The themed icon is expected under the files directory as theme/ followed by the package
        // name and .png.
        File themed = new File(App.get().getFilesDir(), "theme/com.example.calculator.png");

        click(screen, "themepack");
        // With one pack installed, row 1 is that pack and row 0 is no theme. With the pack, the
        // icon path is the file Uri of the themed png. With no theme, the file is deleted and the
        // path goes back to the android.resource scheme.
        choose(latest(), 1);
        TestHost.settle();
        assertTrue(themed.exists());
        assertEquals(Uri.fromFile(themed), calculator().getIconPath());

        click(screen, "themepack");
        choose(latest(), 0);
        TestHost.settle();
        assertFalse(themed.exists());
        assertEquals("android.resource", calculator().getIconPath().getScheme());
    }

    private static LaunchItem calculator() {
        for (LaunchItem item : App.items.getAll()) {
            // Items are found by the identifier "app-" followed by the package name.
            if (item.getIdentifier().equals("app-com.example.calculator")) return item;
        }
        throw new AssertionError("calculator not loaded");
    }

    /**
     * Builds the icon pack of src/test/iconpack with aapt, installs it as a package answering the
     * icon-pack intent and gives the package manager its resources, read from that apk.
     */
    private static void installIconPack() throws Exception {
        File apk = new File("target/iconpack.apk");
        // Needs aapt on the PATH and the framework resource apk at this path. -f overwrites the
        // apk, -M gives the manifest, -S the resource folder, -I the framework resources to link
        // against and -F the output. inheritIO shows aapt's output in the test log, and exit code
        // 0 is required.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/iconpack/AndroidManifest.xml",
                "-S", "src/test/iconpack/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        String pack = "com.example.iconpack";
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = "Test icons";
        ShadowPackageManager packages = shadowOf(App.get().getPackageManager());
        packages.installPackage(info);
        ComponentName component = new ComponentName(pack, pack + ".Icons");
        packages.addActivityIfNotPresent(component);
        // The activity answers the "org.adw.launcher.THEMES" action, so a query for that action
        // finds this pack.
        packages.addIntentFilterForActivity(component, new IntentFilter("org.adw.launcher.THEMES"));
        // Resources are built over the apk with the app's display metrics and configuration, then
        // put into ShadowPackageManager.resources under the pack's package name, so the package
        // manager returns them for that package.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getAbsolutePath());
        Resources own = App.get().getResources();
        ShadowPackageManager.resources.put(pack, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }
}
