/*
 * Tests what reaches the home screen from outside Main's own UI: the startup index of apps and
 * contacts, package added and removed broadcasts, screen-off, and the default-home and rate
 * prompts. A ContactsProvider registered under the contacts authority serves one contact with one
 * number and keeps every contacts cursor it returns, so a test can check they were all closed.
 * Grid, pager and pad helpers come from HomeScreenTest, and identifiers() reports App.items in its
 * own order, which the broadcast test compares exactly.
 */
package se.dw.rocketlauncher;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.fragment.VerticalWidgetsFragment;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.dw.rocketlauncher.HomeScreenTest.grid;
import static se.dw.rocketlauncher.HomeScreenTest.homeShowsGrid;
import static se.dw.rocketlauncher.HomeScreenTest.padShown;
import static se.dw.rocketlauncher.HomeScreenTest.pager;
import static se.dw.rocketlauncher.HomeScreenTest.pages;

/** What reaches the home screen from outside: the item index, package broadcasts, screen off, its prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsTest {

    /**
     * Runs after every test and hands background work to TestHost, so it does not carry into the
     * next test.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    /**
     * Given as the receiverPermission argument when the package broadcasts are sent.
     */
    private static final String PACKAGE_PERMISSION = "com.android.launcher.permission.INSTALL_SHORTCUT";

    /** The contacts provider: one contact, Bea Carter, with one number. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Static, so the test clears it before registering the provider.
         */
        static final List<Cursor> contactsCursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A query of the contacts table returns one row: id 7, not starred, with a phone
            // number.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[] {7, "Bea Carter", "0", "1"});
                contactsCursors.add(contacts);
                return contacts;
            }
            // Every other query gets an empty phone cursor, except the phone table queried with
            // exactly the selection args {"7"}, which gets one super-primary number.
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && Arrays.equals(new String[] {"7"}, args)) {
                phones.addRow(new Object[] {1, "0701234567"});
            }
            return phones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static List<String> identifiers() {
        List<String> found = new ArrayList<>();
        for (LaunchItem item : App.items.getAll()) {
            found.add(item.getIdentifier());
        }
        return found;
    }

    @Test
    public void indexingLoadsTheInstalledAppsAndTheContactsWithANumber() {
        // Cleared so only cursors from this test's index are checked.
        ContactsProvider.contactsCursors.clear();
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        TestHost.installApp("com.example.calculator", "Calculator");
        Main main = TestHost.startHome();

        // Exactly two items are indexed: the app as app-<package> and the contact as contact-<id>.
        assertTrue(identifiers().containsAll(Arrays.asList("app-com.example.calculator", "contact-7")));
        assertEquals(2, identifiers().size());
        // The grids at index 0 and 2 each hold one item.
        assertEquals(1, grid(main, 0).getAdapter().getItemCount());
        assertEquals(1, grid(main, 2).getAdapter().getItemCount());
        // Every contacts cursor the provider returned must have been closed by the launcher.
        for (Cursor contacts : ContactsProvider.contactsCursors) assertTrue(contacts.isClosed());
    }

    @Test
    public void packageBroadcastsAddAndRemoveTheirItem() {
        TestHost.installApp("com.example.calculator", "Calculator");
        Main main = TestHost.startHome();

        // The package is installed before its broadcast so the launcher can find it when the
        // broadcast arrives.
        TestHost.installApp("com.example.camera", "Camera");
        App.get().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.camera")), PACKAGE_PERMISSION);
        TestHost.settle();
        // The new app is appended after the existing one.
        assertEquals(Arrays.asList("app-com.example.calculator", "app-com.example.camera"), identifiers());
        assertEquals(2, grid(main, 0).getAdapter().getItemCount());

        // Removed from the package manager first, so the removal broadcast matches a package that
        // is really gone.
        shadowOf(App.get().getPackageManager()).removePackage("com.example.calculator");
        App.get().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.calculator")), PACKAGE_PERMISSION);
        TestHost.settle();
        assertEquals(Arrays.asList("app-com.example.camera"), identifiers());
        assertEquals(1, grid(main, 0).getAdapter().getItemCount());
    }

    @Test
    public void screenOffReturnsToTheHomeWidgetsWithTheFilterClearedAfterTheDelay() {
        TestHost.installApp("com.example.calculator", "Calculator");
        ActivityController<Main> home = TestHost.startHomeController();
        Main main = home.get();
        // A HOME intent shows the pad; pressing two then sets a filter and the pager is moved off
        // the home page.
        home.newIntent(TestHost.homeIntent());
        TestHost.settle();
        main.findViewById(R.id.two).performClick();
        pager(main).setCurrentItem(0);

        App.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After 54 seconds nothing has reset yet; one more second, 55 in all, triggers the return
        // to the home page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
        assertEquals(0, pager(main).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.settle();

        // After the delay the pager is on the home page, the filter is empty, the pad is hidden
        // and the home fragment shows the vertical widgets.
        assertEquals(pages(main).getHomePage(), pager(main).getCurrentItem());
        assertTrue(main.getDialpad().getFilter().isEmpty());
        assertFalse(padShown(main));
        assertTrue(pages(main).getHomeFragment().getCurrentFragment() instanceof VerticalWidgetsFragment);
    }

    static String title(Dialog dialog) {
        // Reads the dialog's title from its alertTitle view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void defaultHomePromptFromTheFourthStartOffersTheHomeChooserUnlessThisIsTheDefault() {
        // Presetting the counter to 3 makes this start the fourth.
        App.get().getSharedPreferences().edit().putInt("firstlaunchint", 3).commit();
        TestHost.installApp("com.example.calculator", "Calculator");
        ActivityController<Main> home = TestHost.startHomeController();
        Main main = home.get();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_default_home_title), title(prompt));
        // Accepting the prompt starts an intent in the HOME category, which lets the user pick a
        // home app.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        // Registers Main as the preferred home; after the dialog record is reset, a null latest
        // dialog shows the resume displayed no prompt.
        App.get().getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(main, Main.class));
        ShadowDialog.reset();
        home.pause().resume();
        TestHost.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptAppearsOnceTheLaunchesPassTwentyFiveAndNotNowWaitsTenMore() {
        AppInfo app = TestHost.installApp("com.example.calculator", "Calculator");
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // 26 launches from another activity, one more than 25, so the count is past the threshold
        // before home starts.
        for (int i = 0; i < 26; i++) {
            app.onClick(other, 1);
        }
        Main main = TestHost.startHome();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_rate_title), title(prompt));
        // The neutral not-now button moves the threshold to 36, the 26 launches so far plus ten.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestHost.settle();
        assertEquals(36, App.get().getSharedPreferences().getInt("first_ratedialog_threshold", 0));
    }
}
