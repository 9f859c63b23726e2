/*
 * Robolectric tests that drive Main's desktop as a finger and the system would. Touches are
 * MotionEvents dispatched to the window's root view, and drags are DragEvents passed through its
 * ViewRootImpl. The idle helper advances the main looper and clock by hand and draws the window
 * every 16 ms. Results are read back as compact text: page 1's layout from the "widgetids-1"
 * preference via stored(), and folder contents from "foldercontainerview-" keys. Static state is
 * reset before each test: the recorded widget ids, the drawn screen, WidgetPersistance's cached
 * lists and the sync timestamp. The usual order is home() to install apps and show Main, then
 * pickUp or pickUpFromApps to start a drag, and dropOn to finish it.
 */
package se.dw.rocketlauncher;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.dw.rocketlauncher.activity.DetailsActivity;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.activity.PreferenceActivity;
import se.dw.rocketlauncher.fragment.GridFragment;
import se.dw.rocketlauncher.fragment.TaskFragment;
import se.dw.rocketlauncher.fragment.WidgetFragment;
import se.dw.rocketlauncher.objects.Pac;
import se.dw.rocketlauncher.objects.SectionPagerAdapter;
import se.dw.rocketlauncher.persistance.WidgetPersistance;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.DroptargetView;
import se.dw.rocketlauncher.widgets.FolderContainerInfo;
import se.dw.rocketlauncher.widgets.FolderContainerView;
import se.dw.rocketlauncher.widgets.ItemInfo;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetInfo;
import se.dw.rocketlauncher.widgets.ResizeView;
import se.dw.rocketlauncher.widgets.SearchContainerInfo;
import se.dw.rocketlauncher.widgets.SearchContainerView;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerView;
import se.dw.rocketlauncher.widgets.ShortcutContainerView;
import se.dw.rocketlauncher.widgets.WidgetContainerLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The desktop pages through Main: the long-press menu, adding widgets, drag and drop, resizing and
 * folders. Touches go to the window's root view; drag events go through the window's
 * ViewRootImpl, as the system sends them after Main starts a drag.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest {

    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    /** Robolectric's AppWidgetHost, which leaves deleteAppWidgetId to a system service it lacks, recording the ids. */
    @Implements(AppWidgetHost.class)
    public static class RecordingHost extends ShadowAppWidgetHost {
        /**
         * The list is static because Robolectric creates the shadow instances itself. It is
         * cleared before each test and read after a cancelled bind.
         */
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            // The given-back id is recorded in place of a call to the system service.
            deleted.add(appWidgetId);
        }
    }

    /**
     * The controller is kept so a test can rotate Main, after which shown() reads the new activity
     * from it.
     */
    private ActivityController<Main> controller;
    private Main main;
    /** Main's window, drawn while the looper runs */
    private static View screen;
    /**
     * frame is the 16 ms slot of the last draw (uptime / 16), so the window is drawn at most once
     * per slot.
     */
    private static long frame;
    /** Draws Main's window; like a device's canvas, and unlike Robolectric's, it refuses a recycled bitmap. */
    private static final Canvas DISPLAY = new Canvas() {
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // A device's canvas refuses a recycled bitmap, so this one throws too, failing the
            // test.
            if (bitmap.isRecycled()) throw new RuntimeException("Canvas: trying to use a recycled bitmap " + bitmap);
            super.drawBitmap(bitmap, left, top, paint);
        }
    };

    @Before
    public void forgetPagesOfEarlierTests() throws Exception {
        // WidgetPersistance keeps the lists it read in a static map; each test has fresh prefs.
        Field lists = WidgetPersistance.class.getDeclaredField("lists");
        lists.setAccessible(true);
        ((Map<?, ?>) lists.get(null)).clear();
        RecordingHost.deleted.clear();
        // Until home() sets the screen, idle draws nothing.
        screen = null;
        // The item sync into Realm, which folders and stored shortcuts read, runs at most every
        // two minutes; its singleton outlives the previous test's Realm files.
        TaskFragment.getSingletonInstance().lastExecuteTime = 0;
    }

    @Test
    public void longPressOnDesktopOpensMenuWhoseButtonsStartTheirScreensAndLockTheDesktop() {
        // Installing this package gives the store button an app to start.
        TestHost.installApp("com.android.vending", "Play Store");
        home();
        click(longPressDesktop(), R.id.btn_settings_device);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, next().getAction());
        click(longPressDesktop(), R.id.btn_settings_store);
        assertEquals("com.android.vending", next().getComponent().getPackageName());
        click(longPressDesktop(), R.id.btn_settings);
        assertEquals(PreferenceActivity.class.getName(), next().getComponent().getClassName());
        click(longPressDesktop(), R.id.btn_wallpapers);
        // The started intent carries the ACTION_SET_WALLPAPER intent in EXTRA_INTENT, as a chooser
        // intent does.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // One menu is kept: locking leaves it open, and the widgets button pressed on it
        // afterwards must be refused.
        Dialog menu = longPressDesktop();
        click(menu, R.id.lock_desktop);
        assertTrue(Settings.getLockDesktop());
        click(menu, R.id.btn_widgets);
        assertSame("a locked desktop keeps the widget list closed", menu, ShadowDialog.getLatestDialog());
        assertTrue(menu.isShowing());
    }

    @Test
    @Config(shadows = RecordingHost.class)
    public void widgetListBindsAppWidgetAddsSearchBoxAndShortcutBarAndCancelGivesTheIdBack() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(App.get());
        shadowOf(widgets).addInstalledProvider(provider("com.example.clock", 100, 50));
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        home("Clock");
        // The host hands out id 7 at its next allocation.
        shadowOf(main.getAppWidgetHost()).setAppWidgetIdToAllocate(7);

        pickWidget("com.example.clock");
        // The launcher lists its search box and shortcut bar in the widget list under these
        // package names.
        pickWidget("se.dw.rocketlauncher.search");
        pickWidget("se.dw.rocketlauncher.bars");

        List<ItemInfo> items = page().getItems();
        assertEquals(7, ((AppWidgetHostView) items.get(0).getHostView()).getAppWidgetId());
        assertTrue(items.get(1).getHostView() instanceof SearchContainerView);
        assertTrue(items.get(2).getHostView() instanceof ShortcutBarContainerView);
        for (ItemInfo item : items) assertSame(page(), item.getHostView().getParent());
        // Each new item takes the next free row at x 0: the app widget at 2x1 in row 0, then the
        // search box and bar at 4x1 in rows 1 and 2.
        assertEquals("[appwidget:7@0,0 2x1, search:" + ((SearchContainerInfo) items.get(1)).identifier + "@0,1 4x1, bar:"
                + ((ShortcutBarContainerInfo) items.get(2)).identifier + "@0,2 4x1]", stored());

        // Without leave to bind, the system is asked; cancelling its screen hands the id back.
        shadowOf(widgets).setAllowedToBindAppWidgets(false);
        shadowOf(main.getAppWidgetHost()).setAppWidgetIdToAllocate(8);
        pickWidget("com.example.clock");
        Intent bind = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // Cancelling the bind screen, with id 8 in the result, must hand 8 back to the host and
        // leave the page's three items alone.
        shadowOf(main).receiveResult(bind, Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertEquals("[8]", RecordingHost.deleted.toString());
        assertEquals(3, page().getItems().size());
    }

    @Test
    public void gridAppDroppedOnCellBecomesShortcutOnAShortcutAFolderAndTheTopTargetsDeleteAndShowDetails() throws Exception {
        home("Calculator", "Camera", "Maps");
        pickUpFromApps("Calculator");
        // The drag first hovers over the right-edge target. The drop then lands on cell 1,2 of
        // page 1 and is stored as a 1x1 shortcut keyed by the app's identifier.
        drag(DragEvent.ACTION_DRAG_LOCATION, main.findViewById(R.id.droptarget_right));
        dropOn(cell(1, 2));
        assertEquals("[shortcut:app-com.example.calculator@1,2 1x1]", stored());
        View calculator = page().getItems().get(0).getHostView();
        assertTrue(calculator instanceof ShortcutContainerView);

        pickUpFromApps("Camera");
        drag(DragEvent.ACTION_DRAG_LOCATION, main.findViewById(R.id.droptarget_right));
        // Dropping an app onto an existing shortcut turns that cell into a folder at the same
        // place. The folder's entries are joined with ";;" under its preference key.
        dropOn(calculator);
        FolderContainerInfo folder = (FolderContainerInfo) page().getItems().get(0);
        assertEquals("[folder:" + folder.identifier + "@1,2 1x1]", stored());
        assertEquals("app-com.example.calculator;;app-com.example.camera",
                App.get().getSharedPreferences().getString("foldercontainerview-" + folder.identifier, null));

        pickUpFromApps("Maps");
        // The info target starts DetailsActivity for the dragged app and leaves the layout
        // unchanged.
        dropOn(main.findViewById(R.id.drop_target_info));
        assertEquals(DetailsActivity.class.getName(), next().getComponent().getClassName());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        pickUp(folder.getHostView().getChildAt(0));
        dropOn(main.findViewById(R.id.drop_target_delete));
        assertEquals("[]", stored());
        assertEquals(0, page().getItems().size());
    }

    @Test
    public void resizingSnapsToFreeCellsAndStoresTheNewSize() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(App.get());
        AppWidgetProviderInfo clock = provider("com.example.clock", 100, 50);
        shadowOf(widgets).addInstalledProvider(clock);
        // Widget 7 goes at 0,0 with width 2, and widget 8 at 3,2 with width 1, so 8 blocks the
        // fourth cell of row 2.
        shadowOf(widgets).bindAppWidgetId(7, clock.provider);
        shadowOf(widgets).bindAppWidgetId(8, clock.provider);
        store(new LauncherAppWidgetInfo(7), 0, 0, 2);
        store(new LauncherAppWidgetInfo(8), 3, 2, 1);
        home("Clock");

        ItemInfo widget = page().getItems().get(0);
        pickUp(widget.getHostView());
        // Moving the widget to 1,2 opens the resize frame around it. Its handles are found by
        // index from the frame's end: -1 is bottom, -3 right, -4 left and -5 the square.
        dropOn(cell(1, 2));
        ViewGroup frame = resizeFrame();
        View rightHandle = frame.getChildAt(frame.getChildCount() - 3);
        // Growing right by 1.2 cells would need column 3, which widget 8 holds, so the stored size
        // stays 2x1.
        swipe(rightHandle, App.cellWidth * 1.2f, 0);
        assertEquals("the fourth cell is taken", "[appwidget:8@3,2 1x1, appwidget:7@1,2 2x1]", stored());
        View square = frame.getChildAt(frame.getChildCount() - 5);
        // After the refused resize, the square springs back to the widget's two-cell width,
        // centred on the widget.
        assertEquals("back where it opened", 2 * App.cellWidth, square.getWidth());
        assertEquals(centre(widget.getHostView())[0], centre(square)[0], 1);
        // Pulling the left handle 1.2 cells left moves x from 1 to 0 and widens the widget from 2
        // to 3.
        swipe(frame.getChildAt(frame.getChildCount() - 4), -App.cellWidth * 1.2f, 0);
        assertEquals("[appwidget:8@3,2 1x1, appwidget:7@0,2 3x1]", stored());
        // One more cell to the right would overlap widget 8 at 3,2 again, so the size stays 3x1.
        swipe(rightHandle, App.cellWidth, 0);
        assertEquals("the fourth cell is taken", "[appwidget:8@3,2 1x1, appwidget:7@0,2 3x1]", stored());

        // Back closes the frame, and the host view's width now spans 3 cells.
        main.onBackPressed();
        assertNull(resizeFrame());
        assertEquals(3 * App.cellWidth, widget.getHostView().getLayoutParams().width);
    }

    @Test
    public void folderListReordersRemovesBySwipeDragsAnEntryOutAndTurnsIntoAShortcut() throws Exception {
        home("Calculator", "Camera", "Maps");
        // Folder f1 holds three apps and sits at 1,2. reloadWidgets makes the page build it from
        // storage.
        App.get().getSharedPreferences().edit().putString("foldercontainerview-f1",
                "app-com.example.calculator;;app-com.example.camera;;app-com.example.maps").commit();
        store(new FolderContainerInfo("f1"), 1, 2, 1);
        App.get().getWidgetFragment(1).reloadWidgets();
        TestHost.settle();
        FolderContainerView folder = (FolderContainerView) page().getItems().get(0).getHostView();

        ListView list = openFolder(folder);
        // Dragging row 0's handle down 1.2 rows moves Calculator below Camera. Swiping row 2
        // sideways by 60% of the width then removes Maps.
        swipe(row(list, 0).findViewById(R.id.draghandle), 0, row(list, 0).getHeight() * 1.2f);
        // Swipes start at the icon, so the finger lifts inside the dialog: lifted outside, it closes.
        swipe(row(list, 2).findViewById(R.id.icon), list.getWidth() * 0.6f, 0);
        assertEquals("app-com.example.camera;;app-com.example.calculator", folderItems());

        // The dialog is kept here to check it after App.dialogActiveFolder may have moved on.
        Dialog open = App.dialogActiveFolder;
        // Long-pressing Calculator's row closes the folder and starts a drag that leaves the
        // folder. It is dropped at 0,3 as a new shortcut.
        longPress(row(list, 1));
        idle(400);
        assertFalse(open.isShowing());
        drag(DragEvent.ACTION_DRAG_STARTED, null);
        dropOn(cell(0, 3));
        assertEquals("[folder:f1@1,2 1x1, shortcut:app-com.example.calculator@0,3 1x1]", stored());

        list = openFolder(folder);
        // Swiping out Camera, the last entry left, turns the folder into a shortcut for Camera at
        // its old cell 1,2. Camera's shortcut is then listed after Calculator's.
        swipe(row(list, 1).findViewById(R.id.icon), list.getWidth() * 0.6f, 0);
        assertEquals("[shortcut:app-com.example.calculator@0,3 1x1, shortcut:app-com.example.camera@1,2 1x1]", stored());
        assertTrue(page().getItems().get(1).getHostView() instanceof ShortcutContainerView);
    }

    @Test
    public void aFolderKeepsAnAppWhoseNameStartsAnothersAndOneWithNoAppLeftRemovesItself() throws Exception {
        // "Calc" is a prefix of Calculator's identifier, yet f1 keeps both entries. f2 lists only
        // an app that is not installed, so f2 drops out of the stored layout.
        home("Calculator", "Calc");
        App.get().getSharedPreferences().edit()
                .putString("foldercontainerview-f1", "app-com.example.calculator;;app-com.example.calc")
                .putString("foldercontainerview-f2", "app-com.example.uninstalled").commit();
        store(new FolderContainerInfo("f1"), 1, 2, 1);
        store(new FolderContainerInfo("f2"), 2, 2, 1);
        App.get().getWidgetFragment(1).reloadWidgets();
        TestHost.settle();

        assertEquals("app-com.example.calculator;;app-com.example.calc", folderItems());
        assertEquals("[folder:f1@1,2 1x1]", stored());
    }

    @Test
    public void widgetIsNotMovedWhereItDoesNotFitAndALockedDesktopStartsNoDrag() throws Exception {
        // The search box is four cells wide at 0,2.
        store(new SearchContainerInfo("s1"), 0, 2, 4);
        home("Calculator");
        View search = page().getItems().get(0).getHostView();

        pickUp(search);
        // The box does not fit at cell 1,4, so its place is unchanged and no resize frame opens.
        dropOn(cell(1, 4));
        assertEquals("[search:s1@0,2 4x1]", stored());
        assertNull(resizeFrame());

        // With the desktop locked, a long press starts no drag anywhere. On the apps page it opens
        // the app's details.
        Settings.setLockDesktop(true);
        longPress(search);
        assertFalse(main.dragIsDragging());
        pickUpFromApps("Calculator");
        assertFalse(main.dragIsDragging());
        assertEquals(DetailsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void shortcutDroppedOnItselfOpensItsDetails() throws Exception {
        home("Calculator");
        pickUpFromApps("Calculator");
        drag(DragEvent.ACTION_DRAG_LOCATION, main.findViewById(R.id.droptarget_right));
        dropOn(cell(1, 2));
        View shortcut = page().getItems().get(0).getHostView();
        pickUp(shortcut);
        // A shortcut dropped onto itself opens the details screen and keeps its stored place.
        dropOn(shortcut);
        assertEquals(DetailsActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("[shortcut:app-com.example.calculator@1,2 1x1]", stored());
    }

    @Test
    public void bottomHandleGrowsTheWidgetDownFromWhereItIs() throws Exception {
        store(new SearchContainerInfo("s1"), 1, 3, 3);
        // With an app installed the launcher's item sync runs once, not over and over beside the
        // frame's 2 s timeout (real time).
        home("Calculator");
        ItemInfo search = page().getItems().get(0);
        pickUp(search.getHostView());
        dropOn(cell(1, 3));
        // Index -5 from the frame's end is the square, and -1 is the bottom handle.
        View square = resizeFrame().getChildAt(resizeFrame().getChildCount() - 5);
        assertEquals(centre(search.getHostView())[1], centre(square)[1], 1);
        View bottomHandle = resizeFrame().getChildAt(resizeFrame().getChildCount() - 1);
        // 1.1 cells down grows the height from 1 to 2 with x and y kept at 1,3.
        swipe(bottomHandle, 0, App.cellHeight * 1.1f);
        assertEquals("[search:s1@1,3 3x2]", stored());
    }

    @Test
    public void afterARotationTheDesktopShowsItsWidgetsAndTakesNewOnes() throws Exception {
        home("Calculator");
        pickWidget("se.dw.rocketlauncher.search");
        // Rotation recreates Main, so shown() must read the new activity and window before
        // anything is touched.
        TestHost.rotate(controller);
        shown();
        assertEquals("the contacts page", 2, ((GridFragment) ((SectionPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getFragment(2)).getType());

        View search = page().getItems().get(0).getHostView();
        // The search box added before rotation is shown again. A second box can still be added and
        // the first moved to 0,3.
        assertTrue(search.isShown());
        pickWidget("se.dw.rocketlauncher.search");
        assertEquals(2, page().getItems().size());
        pickUp(search);
        dropOn(cell(0, 3));
        assertTrue(stored(), stored().endsWith("@0,3 4x1]"));
    }

    // --- the host's part: starting, touching, dragging, reading what is stored ---

    private void home(String... apps) {
        // A title becomes "com.example." plus its lower case, so "Calculator" gives the identifier
        // app-com.example.calculator seen in stored().
        for (String app : apps) TestHost.installApp("com.example." + app.toLowerCase(), app);
        controller = TestHost.startHomeController();
        shown();
    }

    /** Main as it is now, back on the home page, which shows its desktop pages. */
    private void shown() {
        main = controller.get();
        // The screen is set before settling, so idle draws the new window.
        screen = main.getWindow().getDecorView();
        main.onBackPressed();
        TestHost.settle();
    }

    private static WidgetContainerLayout page() {
        // Page 1 is the desktop page that store, stored and cell all work on.
        return ((WidgetFragment) App.get().getWidgetFragment(1)).getWidgetContainer();
    }

    private static void store(ItemInfo info, int x, int y, int width) {
        info.x = x;
        info.y = y;
        info.width = width;
        // Both resize flags are set. The height is not set here, and the assertions show it stored
        // as 1.
        info.resizeable = info.resizeableHorizontal = true;
        WidgetPersistance.addDesktopAppWidget(1, info);
    }

    /** Page 1's stored items as type:id@x,y wxh. */
    private static String stored() throws Exception {
        // An empty page reads as "[]".
        JSONArray items = new JSONArray(App.get().getSharedPreferences().getString("widgetids-1", "[]"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // Shortcuts are named by their launch item, search boxes, bars and folders by their
            // identifier, and app widgets by their id, giving text such as
            // "shortcut:app-com.example.calculator@1,2 1x1".
            String id = o.has("launchitem") ? o.getString("launchitem") : o.has("identifier") ? o.getString("identifier") : o.getString("appWidgetId");
            out.add(o.getString("type") + ":" + id + "@" + o.getInt("x") + "," + o.getInt("y") + " " + o.getInt("width") + "x" + o.getInt("height"));
        }
        return out.toString();
    }

    private static String folderItems() {
        return App.get().getSharedPreferences().getString("foldercontainerview-f1", null);
    }

    private static AppWidgetProviderInfo provider(String packageName, int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(packageName, packageName + ".Widget");
        info.label = "Widget";
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        return info;
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the main looper for the given time one task at a time, the clock moving on a
     * millisecond after each: the folder list's animations post themselves again at once until
     * their time is up, which idleFor would run without end at a standing clock. Main's window is
     * drawn every 16 ms as the display would, which moves scrolls such as a page change on.
     */
    private static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            // Each draw happens when uptime enters a new 16 ms slot. At 1000 ms the slot is 62,
            // and the next draw comes at 1008 ms.
            if (screen != null && now / 16 != frame) {
                frame = now / 16;
                screen.draw(DISPLAY);
            }
            // A next time of 0 means nothing is queued.
            long next = looper.getNextScheduledTaskTime().toMillis();
            // A due task runs, then the clock moves 1 ms, so a task that reposts itself finds a
            // later time each round.
            if (next != 0 && next <= now) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            } else {
                // Otherwise the clock jumps to the next task or to the end, whichever comes first.
                // With nothing queued it goes straight to the end.
                ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(next == 0 ? end : next, end) - now));
            }
        }
    }

    private static void touch(View root, long downTime, int action, float x, float y) {
        // Every event of one gesture shares downTime, and each carries the current uptime. The
        // event is recycled once dispatched, and 20 ms pass after each.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the root view.
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    private static void longPress(View v) {
        float[] c = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(v.getRootView(), down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // 800 ms held is longer than the platform's default long-press timeout.
        idle(800);
        touch(v.getRootView(), down, MotionEvent.ACTION_UP, c[0], c[1]);
    }

    private static void tap(View v) {
        float[] c = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(v.getRootView(), down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(v.getRootView(), down, MotionEvent.ACTION_UP, c[0], c[1]);
        idle(500);
    }

    /** Drags a finger from the view's centre by dx, dy in eight moves and lifts it. */
    private static void swipe(View v, float dx, float dy) {
        View root = v.getRootView();
        float[] c = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Moves go in eighths: with dx 80, the finger passes x + 10, x + 20, up to x + 80.
        for (int i = 1; i <= 8; i++) touch(root, down, MotionEvent.ACTION_MOVE, c[0] + dx * i / 8, c[1] + dy * i / 8);
        touch(root, down, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        idle(1000);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(500);
    }

    private Dialog longPressDesktop() {
        longPress(page());
        idle(200);
        return ShadowDialog.getLatestDialog();
    }

    private void pickWidget(String packageName) {
        click(longPressDesktop(), R.id.btn_widgets);
        // The list rows are Pac items matched by packageName. The click passes a null view, and
        // 500 ms pass before returning.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Pac) rows.getItemAtPosition(i)).packageName.equals(packageName)) {
                rows.performItemClick(null, i, i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no " + packageName + " in the widget list");
    }

    /** Long-presses the view and lets Main start the drag, which the system answers with DRAG_STARTED. */
    private void pickUp(View v) {
        longPress(v);
        idle(200);
        drag(DragEvent.ACTION_DRAG_STARTED, null);
    }

    private void pickUpFromApps(String title) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        idle(500);
        // A title may exist on several pages of the pager. Only one whose centre lies inside the
        // screen's width is on the apps page now shown, and its launch item view is found through
        // the title's parent.
        for (View name : find(screen, title)) {
            if (centre(name)[0] > 0 && centre(name)[0] < screen.getWidth()) {
                pickUp(((View) name.getParent()).findViewById(R.id.gv_launchitemview));
                return;
            }
        }
        throw new AssertionError("no " + title + " on the apps page");
    }

    private static List<View> find(View v, String text) {
        List<View> found = new ArrayList<>();
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), text));
        }
        return found;
    }

    private static <T> T first(View v, Class<T> type) {
        // The search is depth-first and returns the first match in child order, or null if there
        // is none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private void drag(int action, View over) {
        // With no view, the event sits at 0,0, as used for DRAG_STARTED and DRAG_ENDED.
        float[] at = over == null ? new float[2] : centre(over);
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(at[0]).setY(at[1]).build();
        screen.getViewRootImpl().dispatchDragEvent(event);
        idle(300);
    }

    private void dropOn(View target) {
        drag(DragEvent.ACTION_DRAG_LOCATION, target);
        drag(DragEvent.ACTION_DROP, target);
        drag(DragEvent.ACTION_DRAG_ENDED, null);
        idle(500);
    }

    private static View cell(int x, int y) {
        for (int i = 0; i < page().getChildCount(); i++) {
            View child = page().getChildAt(i);
            // A cell is the page child that is a DroptargetView with matching X() and Y().
            if (child instanceof DroptargetView && ((DroptargetView) child).X() == x && ((DroptargetView) child).Y() == y) return child;
        }
        throw new AssertionError("no drop target at " + x + "," + y);
    }

    private static ViewGroup resizeFrame() {
        // The resize frame is a sibling of the page in its parent, so a null result means no frame
        // is open.
        ViewGroup root = (ViewGroup) page().getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ResizeView) return (ViewGroup) root.getChildAt(i);
        }
        return null;
    }

    private static ListView openFolder(FolderContainerView folder) {
        tap(folder.getChildAt(0));
        // The folder's list is the first ListView in the open folder dialog's window.
        return first(App.dialogActiveFolder.getWindow().getDecorView(), ListView.class);
    }

    private static View row(ListView list, int position) {
        // A ListView keeps children only for visible rows, so the position is made relative to the
        // first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
