/*
 * Drives the launcher's Main activity under Robolectric and checks its home screen: the tabs and
 * pages, Home, Back and assist, the flip between widgets and grid, history, a swipe gesture, the
 * overflow menu, the contacts permission and rotation. The static helpers read state out of the
 * pager, its SectionPagerAdapter and the views. tap and press act as the user does and then call
 * TestHost.settle, so assertions see the result. Preferences are written before apps are installed
 * and home is started, so Main builds its pages with them. Some helpers are package-level static
 * so they can be reused.
 */
package se.dw.rocketlauncher;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.activity.PreferenceActivity;
import se.dw.rocketlauncher.fragment.GridFragment;
import se.dw.rocketlauncher.fragment.VerticalWidgetsFragment;
import se.dw.rocketlauncher.objects.SectionPagerAdapter;
import se.dw.rocketlauncher.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen through Main: its pages and tabs, Home and Back, the home flip, history, gestures, the menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Called after every test, whatever its outcome.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    static SectionPagerAdapter pages(Main main) {
        // If the pager held another adapter type this cast would throw ClassCastException, and
        // every helper built on pages would fail with it.
        return (SectionPagerAdapter) pager(main).getAdapter();
    }

    static ViewPager pager(Main main) {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    /** The labels the tab strip shows. */
    static List<String> tabs(Main main) {
        // The first child of sliding_tabs is read as the row of tabs, and each of its children as
        // a TextView. The list keeps strip order, left to right, which the tests compare by
        // position, such as tabs(main).get(1).
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static boolean padShown(Main main) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return main.findViewById(R.id.keyboardroot).getVisibility() == View.VISIBLE;
    }

    static boolean homeShowsGrid(Main main) {
        // The home page holds an inner fragment of its own, the grid or the widgets; this checks
        // which one is current.
        return pages(main).getHomeFragment().getCurrentFragment() instanceof GridFragment;
    }

    static RecyclerView grid(Main main, int page) {
        // page is the pager position, not a tab label; the grid is found by the id gridView under
        // that page fragment's root view.
        return (RecyclerView) pages(main).getFragment(page).getRootView().findViewById(R.id.gridView);
    }

    /** Taps the grid item with this title, as the user does. */
    static void tap(RecyclerView grid, String title) {
        // Only children the RecyclerView has laid out are searched, so an item off screen is not
        // found and nothing is clicked. Every row with a matching title is clicked, not only the
        // first.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (((TextView) item.findViewById(R.id.name)).getText().toString().equals(title)) {
                // The click goes to the launch item view inside the row, not to the row.
                item.findViewById(R.id.gv_launchitemview).performClick();
            }
        }
        // settle runs even when no row matched.
        TestHost.settle();
    }

    static void press(ActivityController<Main> home, Intent intent) {
        // newIntent hands the intent to the running activity, as when Home is pressed while the
        // launcher is already in front.
        home.newIntent(intent);
        TestHost.settle();
    }

    @Test
    public void homeShowsTheAppsAndTheTabsSettingsEnableAndRebuildsThemWhenAsked() {
        // commit writes synchronously, so the values are stored before startHome reads them. With
        // history position "1" and the contacts tab off, the expected strip is History, Apps, T9.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit()
                .putString("prefHistoryposition", "1").putBoolean("showTabContacts", false).commit();
        TestHost.installApp("com.example.calculator", "Calculator");
        TestHost.installApp("com.example.camera", "Camera");
        Main main = TestHost.startHome();

        // home starts on its grid (startWithDialpad), and its tab says so
        assertEquals(Arrays.asList("History", "Apps", "T9"), tabs(main));
        // Index 2 is the T9 tab, after History at 0 and Apps at 1.
        assertEquals(2, pager(main).getCurrentItem());
        assertTrue(homeShowsGrid(main));
        // grid(main, 1) is the Apps page; its count of 2 matches the two apps installed.
        assertEquals(2, grid(main, 1).getAdapter().getItemCount());

        // after a settings change, the broadcast a grid sends to have the pages rebuilt
        Settings.setShowTabApps(false);
        Settings.setShowTabContacts(true);
        // The setters alone change no view; after the broadcast the strip is rebuilt with Apps
        // gone and Contacts added after T9.
        App.get().sendApplicationBroadcast("refreshMainPager");
        TestHost.settle();
        assertEquals(Arrays.asList("History", "T9", "Contacts"), tabs(main));
    }

    @Test
    public void homePressedAgainGoesHomeThenTogglesThePadAndAssistOpensTheGridWithThePad() {
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("prefHistoryposition", "1").commit();
        TestHost.installApp("com.example.calculator", "Calculator");
        ActivityController<Main> home = TestHost.startHomeController();
        Main main = home.get();
        // Starting away from home gives the first Home press something to do. Traced: press one
        // returns to the home page with the pad hidden, press two opens the pad, press three hides
        // it again and flips home to the widgets.
        pager(main).setCurrentItem(0);

        press(home, TestHost.homeIntent());
        assertEquals(pages(main).getHomePage(), pager(main).getCurrentItem());
        assertFalse(padShown(main));
        press(home, TestHost.homeIntent());
        assertTrue(padShown(main));
        press(home, TestHost.homeIntent());
        assertFalse(padShown(main));
        assertTrue(pages(main).getHomeFragment().getCurrentFragment() instanceof VerticalWidgetsFragment);

        // from a page that is not a grid, assist goes to the home grid
        pager(main).setCurrentItem(0);
        // Home is on the widgets after the third press, and assist still brings up the grid with
        // the pad open.
        press(home, new Intent(Intent.ACTION_ASSIST));
        assertEquals(pages(main).getHomePage(), pager(main).getCurrentItem());
        assertTrue(homeShowsGrid(main));
        assertTrue(padShown(main));
    }

    @Test
    public void backClearsTheFilterThenHidesThePadThenGoesHomeThenShowsTheWidgets() {
        TestHost.installApp("com.example.calculator", "Calculator");
        ActivityController<Main> home = TestHost.startHomeController();
        Main main = home.get();
        // Home is already in front, so this press opens the pad. The click on the button two then
        // types into the dialpad filter so the filter is not empty.
        press(home, TestHost.homeIntent());
        main.findViewById(R.id.two).performClick();

        // Back order traced: the first Back clears the filter and keeps the pad. The second hides
        // the pad. From page 0 the third returns to the home grid, and the fourth flips home to
        // the widgets.
        main.onBackPressed();
        assertTrue(main.getDialpad().getFilter().isEmpty());
        assertTrue(padShown(main));
        main.onBackPressed();
        // Only the second Back is followed by settle before its check.
        TestHost.settle();
        assertFalse(padShown(main));
        pager(main).setCurrentItem(0);
        main.onBackPressed();
        assertEquals(pages(main).getHomePage(), pager(main).getCurrentItem());
        assertTrue(homeShowsGrid(main));
        main.onBackPressed();
        assertTrue(pages(main).getHomeFragment().getCurrentFragment() instanceof VerticalWidgetsFragment);
    }

    @Test
    public void homeStartsOnTheWidgetsAndTheirDownArrowFlipsToTheGridWithThePad() {
        // With startWithDialpad off, home opens on the widgets and its tab reads Home rather than
        // T9.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putBoolean("startWithDialpad", false).commit();
        TestHost.installApp("com.example.calculator", "Calculator");
        Main main = TestHost.startHome();
        assertTrue(pages(main).getHomeFragment().getCurrentFragment() instanceof VerticalWidgetsFragment);
        assertEquals("Home", tabs(main).get(1));

        // The click on position_four flips home to the grid with the pad open, and the home tab's
        // label changes to T9.
        main.findViewById(R.id.position_four).performClick();
        TestHost.settle();
        assertTrue(homeShowsGrid(main));
        assertTrue(padShown(main));
        assertEquals("T9", tabs(main).get(1));
    }

    @Test
    public void historyListsLaunchedAppsAndContactsNewestFirst() {
        // READ_CONTACTS is granted and HomeEventsTest's provider is registered under the
        // com.android.contacts authority, so the contacts page has a contact to tap.
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(HomeEventsTest.ContactsProvider.class, "com.android.contacts");
        TestHost.installApp("com.example.calculator", "Calculator");
        TestHost.installApp("com.example.camera", "Camera");
        ActivityController<Main> home = TestHost.startHomeController();
        Main main = home.get();

        // With no history position set, grid 0 is Apps and grid 2 is Contacts. Taps go app,
        // contact, app, and the expected history is the reverse of that order.
        tap(grid(main, 0), "Camera");
        tap(grid(main, 2), "Bea Carter");
        tap(grid(main, 0), "Calculator");
        // The history is read only after the activity has gone through a full stop and restart.
        home.pause().stop().restart().start().resume();
        TestHost.settle();

        ListView list = (ListView) main.findViewById(R.id.historylistview).findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Header and footer rows are skipped. getView with a null convertView builds each row
        // fresh, so rows that are not on screen are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        assertEquals(Arrays.asList("Calculator", "Bea Carter", "Camera"), rows);
    }

    @Test
    public void swipeDownOnTheAppsGridRunsTheConfiguredGesture() {
        // Gesture setting 3 is the one this test expects to start a web search.
        Settings.setGestureDown(3);
        TestHost.installApp("com.example.calculator", "Calculator");
        Main main = TestHost.startHome();
        pager(main).setCurrentItem(0);
        RecyclerView apps = grid(main, 0);

        // Traced: down at (100, 100), moves to y 200, 300 and 400 at 10 ms steps, and up at y 400
        // after 40 ms. That is a 300 px downward swipe with x fixed. Every event shares the down
        // time t.
        long t = SystemClock.uptimeMillis();
        apps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 3; i++) {
            apps.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 100 + 100 * i, 0));
        }
        apps.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 400, 0));
        TestHost.settle();

        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Opens the overflow menu with the "more" button and picks the item with this title. */
    static void pickMenuItem(Main main, int title) {
        main.findViewById(R.id.more).performClick();
        // The popup's content is read as a ListView. Items are matched by their toString against
        // the string resource, and every match is clicked.
        ListView menu = (ListView) shadowOf(App.get()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(main.getString(title))) {
                // A null view is passed, with the position i and id 0.
                menu.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void overflowMenuItemsStartTheirScreensAndLockTheDesktop() {
        TestHost.installApp("com.example.calculator", "Calculator");
        Main main = TestHost.startHome();

        pickMenuItem(main, R.string.menu_settings);
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by the pick just before it.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        pickMenuItem(main, R.string.menu_launcher_settings);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // no store installed: the item falls back to the launcher settings
        pickMenuItem(main, R.string.menu_store);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Lock desktop toggles: the first pick sets it true and the second sets it back to false.
        pickMenuItem(main, R.string.menu_lockdesktop);
        assertTrue(Settings.getLockDesktop());
        pickMenuItem(main, R.string.menu_lockdesktop);
        assertFalse(Settings.getLockDesktop());
    }

    @Test
    public void menuKeyOpensTheOverflowMenu() {
        Main main = TestHost.startHome();
        View window = main.getWindow().getDecorView();
        // A down and an up of KEYCODE_MENU are sent through the decor view, as a hardware key
        // would be; the menu's first item must then be the wallpaper entry.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ListView menu = (ListView) shadowOf(App.get()).getLatestPopupWindow().getContentView();
        assertEquals(main.getString(R.string.menu_wallpaper), menu.getAdapter().getItem(0).toString());
    }

    @Test
    public void contactsPageAsksForContactsTheFirstTimeItIsShown() {
        Main main = TestHost.startHome();
        // With no history position set, the default strip has Contacts at index 2.
        assertEquals(Arrays.asList("Apps", "T9", "Contacts"), tabs(main));
        pager(main).setCurrentItem(0);
        // Showing page 0 asks for nothing; the request appears only once page 2 is shown.
        assertNull(shadowOf(main).getLastRequestedPermission());
        pager(main).setCurrentItem(2);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Main.MY_PERMISSIONS_REQUEST_READ_CONTACTS, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void afterARotationTheAppsPageListsTheAppsAndTheyOpen() {
        TestHost.installApp("com.example.calculator", "Calculator");
        TestHost.installApp("com.example.camera", "Camera");
        ActivityController<Main> home = TestHost.startHomeController();
        TestHost.rotate(home);

        // The activity is read from the controller after rotate, so the checks apply to the
        // activity the controller holds at that point.
        Main main = home.get();
        RecyclerView apps = grid(main, 0);
        assertEquals(2, apps.getAdapter().getItemCount());
        tap(apps, "Camera");
        // Opening Camera's package shows that the grid's click handling still works after the
        // rotation.
        assertEquals("com.example.camera", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}
