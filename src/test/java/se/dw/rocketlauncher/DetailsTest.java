/*
 * Robolectric tests that drive the launcher's item details card, hiding and unhiding an item, and
 * speed dial as a user would, then check the started intents, shared preferences, Realm rows and
 * grid contents. Each test installs apps through TestHost, starts Main, and reaches a card through
 * open(), which calls DetailsActivity.launch and builds the card from the intent Main recorded.
 * The helpers that capture a started intent clear the recorded queue first, so the capture
 * reflects only that action, or is null when nothing started. The main field is shared by open,
 * longPress and gridTitles, so each test assigns it before using them. TestHost.settle runs after
 * actions whose effects apply later.
 */
package se.dw.rocketlauncher;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import se.dw.rocketlauncher.Utilities.DialpadActivity;
import se.dw.rocketlauncher.activity.DetailsActivity;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.activity.PreferenceActivity;
import se.dw.rocketlauncher.objects.GridAdapter;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;
import se.dw.rocketlauncher.persistance.FileHandler;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;
import se.dw.rocketlauncher.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The item details card, hiding and unhiding, and speed dial. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Runs after every test and hands background work to TestHost, so it does not carry into the
     * next test.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    /**
     * Home activity read by open, longPress and gridTitles; those helpers fail if a test calls
     * them before assigning it.
     */
    private Main main;


    @Test
    public void cardOpensForAppContactAndShortcutAndItsButtonsAct() throws Exception {
        TestHost.installApp("com.example.calculator", "Calculator");
        // The shortcut is saved through FileHandler before home starts, so it is already in the
        // grid when the test looks for it.
        ShortcutInfo news = new ShortcutInfo();
        news.title = "News";
        news.launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        FileHandler.addShortcut(news);
        main = TestHost.startHome();
        LaunchItem calculator = item("app-com.example.calculator");
        // One launch gives the calculator a click count and a Realm history row, which the
        // reset-popularity button must then clear and mark.
        calculator.onClick(main, 1);

        DetailsActivity card = open(calculator);
        assertEquals(View.VISIBLE, card.findViewById(R.id.slideroot).getVisibility());
        assertTrue(((TextView) card.findViewById(R.id.d_details)).getText().toString().startsWith("com.example.calculator"));
        Uri packageUri = Uri.parse("package:com.example.calculator");
        // The info button's intent carries a package: URI built from the item's package name.
        assertEquals(packageUri, click(card, R.id.btn_info).getData());
        Intent uninstall = click(card, R.id.btn_uninstall);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(packageUri, uninstall.getData());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.calculator", shared(click(card, R.id.btn_share)));
        // Reset popularity writes the click count as 0; reading with a default of -1 proves the
        // key was written, not just absent.
        click(card, R.id.btn_reset_pop);
        assertEquals(0, App.get().getSharedPreferences().getInt("click-app-com.example.calculator", -1));
        Realm realm = Realm.getInstance(App.get());
        try {
            RealmHistoryItem row = realm.where(RealmHistoryItem.class).equalTo("identifier", "app-com.example.calculator").findFirst();
            // Reset also marks the item's history row with a true skip flag in its JSON extras.
            assertTrue(new JSONObject(row.getJsonOther()).getBoolean("skip"));
        } finally {
            realm.close();
        }
        // The card only finishes after settle, so it closes itself once the reset has run.
        TestHost.settle();
        assertTrue(card.isFinishing());

        // The preference key ends in 7, the contact id that alice() builds, so the unset-default
        // button has a stored default to remove.
        App.get().getSharedPreferences().edit().putString("contactnumberdefault-7", "0701234567").commit();
        card = open(alice());
        // For a contact, info opens the contact's entry: the Contacts content URI with the id
        // appended.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), click(card, R.id.btn_info).getData());
        assertEquals(View.GONE, card.findViewById(R.id.btn_uninstall).getVisibility());
        // Shared contact text is the name, then each number and email, each followed by a newline.
        assertEquals("Alice\n0701234567\nalice@example.com\n", shared(click(card, R.id.btn_share)));
        click(card, R.id.btn_unsetdef);
        assertFalse(App.get().getSharedPreferences().contains("contactnumberdefault-7"));

        assertTrue(gridTitles().contains("News"));
        // The shortcut is found by the identifier its own object reports.
        card = open(item(news.getIdentifier()));
        assertEquals(View.GONE, card.findViewById(R.id.btn_info).getVisibility());
        assertEquals("https://example.com/news", shared(click(card, R.id.btn_share)));
        // For a shortcut, uninstall deletes the saved shortcut at once; the grid drops it only
        // after settle.
        click(card, R.id.btn_uninstall);
        assertTrue(FileHandler.getShortcuts().isEmpty());
        TestHost.settle();
        assertFalse(gridTitles().contains("News"));
    }

    @Test
    public void hiddenItemLeavesTheGridUntilUnhiddenFromTheSettingsList() {
        TestHost.installApp("com.example.calculator", "Calculator");
        TestHost.installApp("com.example.maps", "Maps");
        ActivityController<Main> home = TestHost.startHomeController();
        main = home.get();

        // Hide asks for confirmation first; the positive button confirms it.
        click(open(item("app-com.example.maps")), R.id.btn_hide);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertFalse(gridTitles().contains("Maps"));
        assertTrue(gridTitles().contains("Calculator"));

        // Main is paused while settings are in front and resumed afterwards, as when the user
        // returns; the grid shows Maps again only after that resume and settle.
        home.pause();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        clickPreference(settings, "unhideitems");
        // The unhide dialog lists hidden items; position 0 is Maps, the only one hidden.
        latestDialog().getListView().performItemClick(null, 0, 0);
        // Once the last hidden item is restored the settings entry can no longer be found.
        assertNull(settings.findPreference("unhideitems"));
        home.resume();
        TestHost.settle();
        assertTrue(gridTitles().contains("Maps"));
    }

    @Test
    public void speedDialKeySetFromTheCardLaunchesTheAppOrCallsTheContactUntilRemoved() throws Exception {
        TestHost.installApp("com.example.calculator", "Calculator");
        main = TestHost.startHome();
        // The permission lets the contact's speed-dial key start an ACTION_CALL intent.
        shadowOf(App.get()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactInfo alice = alice();
        // Writes the contact to Realm as a RealmString row with its identifier, saved JSON and
        // CONTACTS type; the transaction is committed before the instance is closed.
        Realm realm = Realm.getInstance(App.get());
        realm.beginTransaction();
        RealmString stored = realm.createObject(RealmString.class);
        stored.setIdentifier(alice.getIdentifier());
        stored.setItem(alice.save().toString());
        stored.setType(LaunchItem.CONTACTS);
        realm.commitTransaction();
        realm.close();

        // Off by default: the card has no speed-dial button and a long-press only explains it.
        assertEquals(View.GONE, open(item("app-com.example.calculator")).findViewById(R.id.btn_speed).getVisibility());
        // With speed dial off, a long-press starts nothing and shows a dialog holding the
        // explanation string.
        assertNull(longPress(R.id.three));
        TextView info = (TextView) latestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.set_speeddial_info), info.getText().toString());

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Clicking the entry turns the setting on, as speedDialEnabled confirms.
        clickPreference(settings, "speeddial");
        assertTrue(Settings.speedDialEnabled());
        // The card's speed button starts the dial pad; tapping three binds the calculator to that
        // key.
        pickKey(click(open(item("app-com.example.calculator")), R.id.btn_speed), R.id.three);
        pickKey(click(open(alice), R.id.btn_speed), R.id.five);
        // Picks the second entry of the dialog shown after binding the contact to key five; the
        // checks below expect a call to its number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("com.example.calculator", longPress(R.id.three).getComponent().getPackageName());
        Intent call = longPress(R.id.five);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0701234567", call.getDataString());

        // The remove entry opens the same pad; tapping three clears only that key, so five still
        // places a call.
        pickKey(clickPreference(settings, "speeddialremove"), R.id.three);
        assertNull(longPress(R.id.three));
        assertEquals(Intent.ACTION_CALL, longPress(R.id.five).getAction());
    }

    /**
     * Builds a contact through ContactInfo.load from the JSON it reads: id 7 matches the contact
     * URI and the default-number preference, with one phone number and one email.
     */
    private static ContactInfo alice() throws Exception {
        JSONObject json = new JSONObject().put("contacturi", "content://com.android.contacts/contacts/7").put("name", "Alice")
                .put("id", 7).put("iconuri", "content://com.android.contacts/contacts/7/photo")
                .put("phone", new JSONArray().put("0701234567")).put("email", new JSONArray().put("alice@example.com"));
        return (ContactInfo) new ContactInfo().load(json);
    }

    /**
     * Linear search of App.items; a missing identifier fails the test with an AssertionError
     * naming it.
     */
    private static LaunchItem item(String identifier) {
        for (LaunchItem item : App.items.getAll()) {
            if (item.getIdentifier().equals(identifier)) return item;
        }
        throw new AssertionError(identifier + " is not in App.items");
    }

    /** Opens the card the way a long-press does. */
    private DetailsActivity open(LaunchItem item) {
        // Cleared first so the next recorded start is the card's intent and not an earlier one.
        shadowOf(main).clearNextStartedActivities();
        DetailsActivity.launch(main, item);
        // setup() takes the card through create, start and resume; settle then lets its delayed
        // work run.
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.settle();
        return card;
    }

    /** Clicks a view and returns the activity it started, if any. */
    private static Intent click(Activity activity, int id) {
        // Cleared first so a click that starts nothing returns null rather than an older intent.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns null when the long-press starts nothing, which the speed-dial test uses to tell an
     * unset key from a set one.
     */
    private Intent longPress(int key) {
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(key).performLongClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Unwraps the chooser's wrapped EXTRA_INTENT, checks it is ACTION_SEND and returns its text.
     */
    private static String shared(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Starts the speed-dial pad the intent names and taps a key on it. */
    private static void pickKey(Intent dialpad, int key) {
        // Fails unless the intent targets DialpadActivity; the pad is then built from that intent
        // so it keeps its extras.
        assertEquals(DialpadActivity.class.getName(), dialpad.getComponent().getClassName());
        click(Robolectric.buildActivity(DialpadActivity.class, dialpad).setup().get(), key);
    }

    /** Taps a settings entry in the list, as a user does. */
    private static Intent clickPreference(PreferenceActivity settings, String key) {
        shadowOf(settings).clearNextStartedActivities();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity against findPreference; an unknown key yields null, matches no
            // row and ends in the AssertionError below.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError(key + " is not listed");
    }

    /**
     * Cast to the support AlertDialog; a framework dialog here would throw ClassCastException.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> gridTitles() {
        List<String> titles = new ArrayList<>();
        // Walks the whole window from the decor view.
        collectTitles(main.getWindow().getDecorView(), titles);
        return titles;
    }

    private static void collectTitles(View view, List<String> titles) {
        // A RecyclerView with a GridAdapter supplies titles and is not searched further; any other
        // ViewGroup, including other RecyclerViews, is searched child by child, so titles from
        // every grid found are appended in view order.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof GridAdapter) {
            GridAdapter grid = (GridAdapter) ((RecyclerView) view).getAdapter();
            for (int i = 0; i < grid.getItemCount(); i++) titles.add(grid.getItem(i).getTitle());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTitles(((ViewGroup) view).getChildAt(i), titles);
        }
    }
}
