package se.dw.rocketlauncher.persistance;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.widgets.FolderContainerInfo;
import se.dw.rocketlauncher.widgets.ItemInfo;
import se.dw.rocketlauncher.widgets.LauncherAppWidgetInfo;
import se.dw.rocketlauncher.widgets.SearchContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutBarContainerInfo;
import se.dw.rocketlauncher.widgets.ShortcutContainerInfo;

/**
 * Stores the desktop items of each widget page, and the app widgets shown for a package on its
 * details card, as JSON arrays in the shared preferences under "widgetids-" plus the screen
 * number or the package name. Backup restore skips these keys, since app widget ids belong to
 * this install only.
 *
 * Each list is read once and then kept, so the ItemInfo objects handed out are the ones later
 * passed back to add, remove and update. Every change writes the whole list again, with the
 * positions the items have at that moment.
 */
public class WidgetPersistance {
    private static final String TAG = "WidgetPersistance";
    private static final String KEY = "widgetids-";

    private static final HashMap<String, ArrayList<ItemInfo>> lists = new HashMap<>();

    /**
     * A copy of the page's list, safe to walk while items are added or removed.
     */
    public static ArrayList<ItemInfo> getDesktopAppWidgets(int screen) {
        return new ArrayList<>(list(KEY + screen));
    }

    public static void addDesktopAppWidget(int screen, ItemInfo info) {
        ArrayList<ItemInfo> list = list(KEY + screen);
        info.screen = screen;
        if (!list.contains(info)) list.add(info);
        save(KEY + screen);
    }

    public static void removeDesktopAppWidget(int screen, ItemInfo info) {
        if (list(KEY + screen).remove(info)) save(KEY + screen);
    }

    public static void updateDesktopAppWidget(int screen, ItemInfo info) {
        if (list(KEY + screen).contains(info)) save(KEY + screen);
    }

    public static ArrayList<ItemInfo> getWidgets(String packageName) {
        return new ArrayList<>(list(KEY + packageName));
    }

    public static void setWidgets(String packageName, ArrayList<ItemInfo> widgets) {
        lists.put(KEY + packageName, new ArrayList<>(widgets));
        save(KEY + packageName);
    }

    private static ArrayList<ItemInfo> list(String key) {
        ArrayList<ItemInfo> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(App.get().getSharedPreferences().getString(key, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    ItemInfo info = fromJson(array.getJSONObject(i));
                    if (info != null) list.add(info);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable " + key + ": " + e);
            }
            lists.put(key, list);
        }
        return list;
    }

    private static void save(String key) {
        JSONArray array = new JSONArray();
        try {
            for (ItemInfo info : list(key)) {
                JSONObject json = toJson(info);
                if (json != null) array.put(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not store " + key + ": " + e);
            return;
        }
        App.get().getSharedPreferences().edit().putString(key, array.toString()).apply();
    }

    private static JSONObject toJson(ItemInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        if (info instanceof LauncherAppWidgetInfo) {
            json.put("type", "appwidget").put("appWidgetId", ((LauncherAppWidgetInfo) info).appWidgetId);
        } else if (info instanceof ShortcutContainerInfo) {
            LaunchItem item = ((ShortcutContainerInfo) info).getLaunchItem();
            if (item == null) return null;
            json.put("type", "shortcut").put("launchitem", item.getIdentifier());
        } else if (info instanceof FolderContainerInfo) {
            json.put("type", "folder").put("identifier", ((FolderContainerInfo) info).identifier);
        } else if (info instanceof SearchContainerInfo) {
            json.put("type", "search").put("identifier", ((SearchContainerInfo) info).identifier);
        } else if (info instanceof ShortcutBarContainerInfo) {
            json.put("type", "bar").put("identifier", ((ShortcutBarContainerInfo) info).identifier);
        } else {
            return null;
        }
        return json.put("x", info.x).put("y", info.y).put("width", info.width).put("height", info.height)
                .put("screen", info.screen).put("resizeable", info.resizeable)
                .put("resizeableHorizontal", info.resizeableHorizontal);
    }

    /**
     * Returns null for an unknown type, and for a shortcut whose launch item no longer exists.
     */
    private static ItemInfo fromJson(JSONObject json) throws JSONException {
        ItemInfo info;
        switch (json.getString("type")) {
            case "appwidget":
                info = new LauncherAppWidgetInfo(json.getInt("appWidgetId"));
                break;
            case "shortcut":
                LaunchItem item = LaunchItem.getLaunchItemForIdentifier(App.get(), json.getString("launchitem"));
                if (item == null) return null;
                ShortcutContainerInfo shortcut = new ShortcutContainerInfo();
                shortcut.setLaunchItem(item);
                info = shortcut;
                break;
            case "folder":
                info = new FolderContainerInfo(json.getString("identifier"));
                break;
            case "search":
                info = new SearchContainerInfo(json.getString("identifier"));
                break;
            case "bar":
                info = new ShortcutBarContainerInfo(json.getString("identifier"));
                break;
            default:
                return null;
        }
        info.x = json.getInt("x");
        info.y = json.getInt("y");
        info.width = json.getInt("width");
        info.height = json.getInt("height");
        info.screen = json.getInt("screen");
        info.resizeable = json.getBoolean("resizeable");
        info.resizeableHorizontal = json.getBoolean("resizeableHorizontal");
        return info;
    }
}
