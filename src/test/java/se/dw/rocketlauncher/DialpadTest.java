/*
 * Tests for the T9 pad that Main shows after a second Home press: typed digits filter the apps
 * grid, the launch key or a grid tap starts an app and records the click in preferences and Realm
 * history, and long-presses open number dialogs. homeWithPad installs four apps, starts Main,
 * sends a HOME intent and clears the started-activity record, so later checks see only the test's
 * own starts. The remaining helpers read the typed text, the grid titles, and the list entries of
 * either support or framework AlertDialogs.
 */
package se.dw.rocketlauncher;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.base.BaseFragment;
import se.dw.rocketlauncher.fragment.GridFragment;
import se.dw.rocketlauncher.objects.GridAdapter;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The T9 pad on the home screen: filtering, launching, the number dialog and copy/paste. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    /**
     * Runs after every test and hands background work to TestHost, so it does not carry into the
     * next test.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    /** Starts Main with four apps and presses Home again, which shows the pad. */
    private static Main homeWithPad() {
        for (String title : new String[] {"Arcade", "Calculator", "Camera", "Notes"}) {
            // Package names are the lowercased titles, so Calculator becomes
            // com.example.calculator, the name assertLaunched checks.
            TestHost.installApp("com.example." + title.toLowerCase(), title);
        }
        Main main = TestHost.startHome();
        pressHome(main);
        // Cleared so the launcher's own starts during setup are not read back as launches.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Home pressed while the launcher is in front: Android hands Main a new HOME intent. */
    private static void pressHome(Main main) {
        // Instrumentation delivers the intent straight to onNewIntent; settle lets the pad appear.
        new Instrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        TestHost.settle();
    }

    /** Keys pressed one at a time, as a hand does: the launcher settles after each. */
    private static void press(Main main, int... keys) {
        for (int key : keys) {
            main.findViewById(key).performClick();
            // Settling after each key lets the filter update before the next key is read.
            TestHost.settle();
        }
    }

    private static String typed(Main main) {
        return ((EditText) main.findViewById(R.id.kbnumbers)).getText().toString();
    }

    private static RecyclerView appsGrid(Main main) {
        for (BaseFragment fragment : main.getActiveFragments()) {
            // Picks the GridFragment whose getType() is 0; the view lookup assumes that fragment's
            // view exists.
            if (fragment instanceof GridFragment && ((GridFragment) fragment).getType() == 0) {
                return (RecyclerView) fragment.getView().findViewById(R.id.gridView);
            }
        }
        throw new AssertionError("no apps grid");
    }

    private static List<String> gridTitles(Main main) {
        GridAdapter adapter = (GridAdapter) appsGrid(main).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    /**
     * Checks the started component's package, then that the click counter under
     * click-app-<package> is exactly 1 and that exactly one Realm history row has that identifier;
     * for com.example.camera the key is click-app-com.example.camera.
     */
    private static void assertLaunched(Main main, String packageName) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(packageName, started.getComponent().getPackageName());
        String id = "app-" + packageName;
        assertEquals(1, App.get().getSharedPreferences().getInt("click-" + id, 0));
        Realm realm = Realm.getInstance(App.get());
        // The Realm instance is closed in finally so a failed assertion does not leave it open.
        try {
            assertEquals(1, realm.where(RealmHistoryItem.class).equalTo("identifier", id).findAll().size());
        } finally {
            realm.close();
        }
    }

    private static ListView listOf(Dialog dialog) {
        // The pad's dialogs may be support or framework AlertDialogs; both expose their list view.
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
    }

    private static String[] dialogItems(Dialog dialog) {
        ListView list = listOf(dialog);
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            // Entries are compared as their toString text.
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private static void clickItem(Dialog dialog, int which) {
        // Position and row id are both set to the index.
        listOf(dialog).performItemClick(null, which, which);
        TestHost.settle();
    }

    @Test
    public void keyingDigitsFiltersTheGridBestMatchFirstAndClearRemovesOne() {
        Main main = homeWithPad();
        assertEquals(4, gridTitles(main).size());

        // On T9 the 2 key holds A, B and C; Calculator and Camera begin with two such letters,
        // Arcade has them only mid-word and Notes has none, so the expected order puts start
        // matches first.
        press(main, R.id.two, R.id.two);
        assertEquals("22", typed(main));
        assertEquals(Arrays.asList("Calculator", "Camera", "Arcade"), gridTitles(main));

        press(main, R.id.clear);
        // Clear removes one digit; with 2 left, Arcade, Calculator and Camera all start with a
        // 2-key letter and the test expects them alphabetical, while Notes stays filtered out.
        assertEquals("2", typed(main));
        assertEquals(Arrays.asList("Arcade", "Calculator", "Camera"), gridTitles(main));
    }

    @Test
    public void launchKeyStartsTheFirstMatchCountsTheClickAndWritesHistory() {
        Main main = homeWithPad();
        press(main, R.id.two, R.id.two);

        // Launch starts the first grid entry, Calculator after 22, and empties the typed number.
        press(main, R.id.launch);

        assertLaunched(main, "com.example.calculator");
        assertEquals("", typed(main));
    }

    @Test
    public void tappingAGridItemStartsItCountsTheClickAndWritesHistory() {
        Main main = homeWithPad();
        RecyclerView grid = appsGrid(main);
        int camera = gridTitles(main).indexOf("Camera");

        // Clicks the item view inside the holder at Camera's position rather than the holder's
        // root.
        grid.findViewHolderForAdapterPosition(camera).itemView.findViewById(R.id.gv_launchitemview).performClick();
        TestHost.settle();

        assertLaunched(main, "com.example.camera");
    }

    @Test
    public void numberDialogCallsTextsCopiesAndAddsAContact() {
        Main main = homeWithPad();
        shadowOf(App.get()).grantPermissions(Manifest.permission.CALL_PHONE);
        press(main, R.id.five, R.id.five, R.id.five);
        // The call entry has the typed number appended; text, copy and add are plain labels.
        String[] expected = {main.getString(R.string.contact_dialog_call) + " 555", main.getString(R.string.contact_dialog_text),
                main.getString(R.string.contact_dialog_copy), main.getString(R.string.contact_dialog_add)};

        // The dialog is opened again for each of the four entries and entry which is picked each
        // time.
        for (int which = 0; which < 4; which++) {
            main.findViewById(R.id.kbcall).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(Arrays.asList(expected), Arrays.asList(dialogItems(dialog)));
            clickItem(dialog, which);
        }

        ClipboardManager clipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy entry put the typed digits on the clipboard.
        assertEquals("555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Started activities come back newest first.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("555", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("sms:555", shadowOf(main).getNextStartedActivity().getDataString());
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());
    }

    /**
     * Nine holds W, X, Y and Z, which appear in none of the four titles.
     */
    @Test
    public void launchKeyWithNoMatchOpensTheMoreDialog() {
        Main main = homeWithPad();
        press(main, R.id.nine, R.id.nine, R.id.nine);
        assertTrue(gridTitles(main).isEmpty());
        // With no match the launch key's label switches to the more string.
        assertEquals(main.getString(R.string.more), ((TextView) main.findViewById(R.id.launch_tv)).getText().toString());

        press(main, R.id.launch);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Launch with an empty grid opens the number dialog instead, with the call entry for 999
        // first.
        assertEquals(main.getString(R.string.contact_dialog_call) + " 999", dialogItems(dialog)[0]);
    }

    @Test
    public void padPastesANewNumberClipOnceWhenShownAndCopiesTheTypedNumber() {
        ClipboardManager clipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip with a dash and a space becomes 07012345 on the pad, digits only; zeros and ones
        // match no letters, so the grid empties.
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "070-123 45"));
        Main main = homeWithPad();
        assertEquals("07012345", typed(main));
        assertTrue(gridTitles(main).isEmpty());

        // A long-press on clear hides the keypad.
        main.findViewById(R.id.clear).performLongClick();
        TestHost.settle();
        assertEquals(View.GONE, main.findViewById(R.id.keyboardroot).getVisibility());
        pressHome(main);
        // Home shows the pad again with an empty field: the same clip is not pasted a second time.
        assertEquals(View.VISIBLE, main.findViewById(R.id.keyboardroot).getVisibility());
        assertEquals("", typed(main));

        press(main, R.id.five, R.id.five, R.id.five);
        main.findViewById(R.id.kbnumbers).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A long-press on the number field offers copy and paste, in that order.
        assertEquals(Arrays.asList(main.getString(R.string.contact_dialog_copy), main.getString(R.string.contact_dialog_paste)),
                Arrays.asList(dialogItems(dialog)));
        clickItem(dialog, 0);
        assertEquals("555", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
