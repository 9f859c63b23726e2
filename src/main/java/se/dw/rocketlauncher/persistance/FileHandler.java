/*
 * Keeps the launcher's shortcut list as a JSON array in a file named shortcuts.json, with one copy
 * in the app's internal file storage and one under the data directory's cache/t9l folder. Reads
 * try the internal copy first and fall back to the other, while every write replaces both copies
 * with the whole array. Adding and deleting are read-modify-write cycles that match entries by
 * their "intent" string. Shortcut icons are saved as PNG files in the same cache folder.
 */
package se.dw.rocketlauncher.persistance;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;

public class FileHandler {

    private static String TAG = "FileHandler";

    /**
     * Builds one ShortcutInfo per stored JSON object. An entry that throws JSONException is logged
     * and skipped, so the list can be shorter than the stored array; if neither file can be read
     * the list is empty.
     */
    public static ArrayList<LaunchItem> getShortcuts() {
        JSONArray shortcuts = getShortcutsJsonArray();
        ArrayList<LaunchItem> items = new ArrayList<>();

        for (int i = 0; i < shortcuts.length(); i++) {
            try {
                items.add(new ShortcutInfo().load(shortcuts.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Starts from an empty array so that callers always get a non-null result. If both reads fail,
     * the empty array is returned and the failures are only logged.
     */
    private static JSONArray getShortcutsJsonArray() {
        JSONArray shortcuts = new JSONArray();

        try {
            File f = new File( App.get().getFileStreamPath("shortcuts.json").getAbsolutePath());
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer);
            shortcuts = new JSONArray(json);
        } catch (Exception e) {
            Log.i(TAG, "getShortcutsJsonArray e1: " + e.toString());

            // Fallback to the copy that saveShortcuts writes into the data directory, used when
            // the internal file is missing or does not parse.
            try {
                String sdCard = Utilities.getDataDirectory();
                File f = new File(sdCard + "/cache/t9l/shortcuts.json");
                FileInputStream is = new FileInputStream(f);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String json = new String(buffer);
                shortcuts = new JSONArray(json);
            } catch (Exception ee) {
                Log.i(TAG, "getShortcutsJsonArray e2: " + ee.toString());
            }
        }

        return shortcuts;
    }

    /**
     * Returns false only when building or reading the JSON throws. Write errors are caught and
     * logged inside saveShortcuts, so they still leave the result true.
     */
    public static boolean addShortcut(ShortcutInfo shortcutInfo) {
        boolean result = true;
        JSONObject save = null;

        try {
            save = shortcutInfo.save();
            JSONArray shortcutsJsonArray = getShortcutsJsonArray();
            int index = -1;
            // The loop does not stop at a match, so if several stored entries share the intent,
            // the last one is the one replaced.
            for (int i = 0; i < shortcutsJsonArray.length(); i++) {
                JSONObject shortcut = shortcutsJsonArray.getJSONObject(i);
                String name1 = shortcut.getString("intent");
                String name2 = save.getString("intent");
                if(name1.equals(name2)) {
                    Log.d(TAG, "addShortcut - overwriting");
                    index = i;
                }

            }

            // A match replaces the stored entry in place and keeps its position. Otherwise the new
            // entry goes at the end: with three stored shortcuts and no match, it becomes index 3.
            if(index != -1) {
                shortcutsJsonArray.put(index, save);
            } else {
                shortcutsJsonArray.put(save);
            }

            saveShortcuts(shortcutsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Writes the full array, not a change, so the caller must pass the complete list. The internal
     * file is written first, and an IOException there skips the second copy.
     */
    private static void saveShortcuts(JSONArray shortcutsJsonArray) {
        try {
            File file = new File(App.get().getFileStreamPath("shortcuts.json").getAbsolutePath());
            // If file does not exists, then create it
            final FileWriter fw = new FileWriter(file.getAbsolutePath());
            fw.write(shortcutsJsonArray.toString());
            fw.flush();
            fw.close();

            String sdCard = Utilities.getDataDirectory();
            File sdCardCopy = new File(sdCard + "/cache/t9l/shortcuts.json");
            // Creates the parent directories; a directory made at the file path itself is removed again
            sdCardCopy.mkdirs();
            if (sdCardCopy.isDirectory()) {
                sdCardCopy.delete();
            }
            // If file does not exists, then create it
            final FileWriter fw2 = new FileWriter(sdCardCopy.getAbsolutePath());
            fw2.write(shortcutsJsonArray.toString());

            fw2.flush();
            fw2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies every entry whose intent differs from the item's into a new array, so all entries
     * with a matching intent are dropped. The result is then saved and a task is started on the
     * app's task fragment.
     */
    public static void deleteShortcut(LaunchItem shortcutInfo) {
        JSONArray newShortcutsJsonArray = new JSONArray();
        JSONArray shortcutsJsonArray = getShortcutsJsonArray();
        for (int i = 0; i < shortcutsJsonArray.length(); i++) {
            JSONObject shortcut = null;
            try {
                shortcut = shortcutsJsonArray.getJSONObject(i);
                String name1 = shortcut.getString("intent");
                // The item is serialised again on every pass to get its intent for the comparison.
                String name2 = shortcutInfo.save().getString("intent");
                if(name1.equals(name2)) {
                    Log.d(TAG, "addShortcut - overwriting");

                } else {
                    newShortcutsJsonArray.put(shortcut);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        saveShortcuts(newShortcutsJsonArray);
        App.get().getTaskFragment().startTask(true);
    }

    /**
     * Dots in the package name become underscores, so "a.b.c" gives "a_b_c_shortcut.png" in
     * cache/t9l. The File is returned even when writing failed, so it may not exist on disk.
     */
    public static File saveBitmapToFile(String packageName, Bitmap bitmap) {
        File file = new File(Utilities.getDataDirectory() + "/cache/t9l/", packageName.replace(".", "_") + "_shortcut.png");
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

        } catch (IOException e) {
            Log.e("app",e.getMessage());
        } finally {
            if(fos != null)
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }



}
