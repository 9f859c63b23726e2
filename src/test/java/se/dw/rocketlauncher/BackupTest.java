/*
 * Drives PreferenceActivity's backup dialog under Robolectric. Its negative button makes a backup
 * that is shared as a zip. Its positive button starts a restore through a file picker whose answer
 * the test fakes by registering a content Uri's stream and display name, then confirming any
 * dialog that follows. One test checks that a backup restored onto a wiped app brings back a click
 * count and a history row. The other checks that files which are not valid backups leave the
 * preferences as they were.
 */
package se.dw.rocketlauncher;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import io.realm.Realm;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.PreferenceActivity;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Runs after every test, so work left pending by one test is finished before the next one
     * starts.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }
    /**
     * Preference key for the calculator's click count. The same identifier without the "click-"
     * prefix keys its history row.
     */
    private static final String CLICKS = "click-app-com.example.calculator";

    /** Opens the "backup" entry's dialog and presses one of its buttons. */
    private static void backupDialog(PreferenceActivity screen, int button) {
        // The button is pressed on the latest dialog, then the main looper is idled so the click
        // handling and anything it posts run.
        SettingsTest.click(screen, "backup");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Restore: the file picker answers with a document of that name and content; Yes confirms. */
    private static void restore(PreferenceActivity screen, String name, byte[] content) {
        backupDialog(screen, DialogInterface.BUTTON_POSITIVE);
        // The picker request is taken off the for-result queue here, because the result must be
        // sent back to that same request.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.example.documents/" + name);
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        // Answers the display-name query: moveToFirst succeeds, only DISPLAY_NAME maps to column
        // 0, and every string read returns name, so the screen sees the given file name.
        shadowOf(screen.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public void close() {
            }
        });
        // Clears the dialog list, so getLatestDialog afterwards returns only a dialog shown in
        // answer to the picker result, or null when none appears.
        ShadowDialog.reset();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        if (confirm != null) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the calculator's history row, or null when there is none. Callers only check whether
     * it is null.
     */
    private static RealmHistoryItem history() {
        Realm realm = Realm.getInstance(App.get());
        try {
            return realm.where(RealmHistoryItem.class).equalTo("identifier", "app-com.example.calculator").findFirst();
        } finally {
            realm.close();
        }
    }

    /**
     * Copies the whole stream into memory and closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utilities.copyFile(in, out);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void backupIsSharedAndRestoringItOnAWipedAppBringsClicksAndHistoryBack() throws Exception {
        AppInfo app = TestHost.installApp("com.example.calculator", "Calculator");
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // One launch records the click and the history row. The launch intent is taken off the
        // queue so the next getNextStartedActivity returns the share intent.
        app.onClick(screen, 1);
        shadowOf(screen).getNextStartedActivity();

        backupDialog(screen, DialogInterface.BUTTON_NEGATIVE);
        // Lets pending work finish before the share intent is read.
        TestHost.settle();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://se.dw.rocketlauncher.fileprovider/userfiles/backup.t9backup", uris.get(0).toString());
        File userfiles = new File(App.get().getFilesDir(), "cache/userfiles");
        // The shared Uri points at this file through the provider's userfiles path. Its bytes are
        // kept for the restore later on.
        byte[] backup = read(new FileInputStream(new File(userfiles, "backup.t9backup")));
        HashSet<String> entries = new HashSet<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) entries.add(entry.getName());
        // Exactly four entries: the preferences, the realm and two CSV files.
        assertEquals(new HashSet<>(Arrays.asList("clickcount.backup", "default.realm", "history.csv", "trainingdata.csv")), entries);

        // A fresh install: no settings, no realm, no files/cache
        App.get().getSharedPreferences().edit().clear().commit();
        // With the realm removed and the cache folder gone, history() must be null, so a row found
        // later can only come from the restore.
        Utilities.removeRealm();
        for (File file : userfiles.listFiles()) file.delete();
        userfiles.delete();
        assertNull(history());

        restore(screen, "backup.t9backup", backup);

        // The restored preferences bring the click count back as 1.
        assertEquals(1, App.get().getSharedPreferences().getInt(CLICKS, 0));
        assertNotNull(history());
    }

    @Test
    public void aFileThatIsNotABackupChangesNothing() throws Exception {
        // This count must survive both bad files.
        App.get().getSharedPreferences().edit().putInt(CLICKS, 3).commit();
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        restore(screen, "notes.txt", "a note".getBytes());
        // The plain text file is refused with this toast.
        assertEquals("Please choose a valid .t9backup file.", ShadowToast.getTextOfLatestToast());

        // named like a backup, but its settings entry holds an object no preference can be
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("clickcount.backup"));
        HashMap<String, Object> prefs = new HashMap<>();
        // A Date stands where an int is expected. It serializes fine, but it is a value no
        // preference type can hold.
        prefs.put(CLICKS, new Date());
        ObjectOutputStream out = new ObjectOutputStream(zip);
        out.writeObject(prefs);
        // Closing the object stream also closes the zip stream, which finishes the archive.
        out.close();
        restore(screen, "other.t9backup", bytes.toByteArray());

        // Still 3, so nothing from the Date entry reached the preferences.
        assertEquals(3, App.get().getSharedPreferences().getInt(CLICKS, 0));
    }
}
