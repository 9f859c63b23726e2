package se.dw.rocketlauncher.Utilities.theme;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.objects.Pac;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;

/**
 * Icon packs: packs are apps answering one of the common icon-pack intents and carrying an
 * appfilter xml resource. Themed icons are PNG files in files/theme/<package>.png (used by
 * Applications.createAppInfo while a pack is chosen in pref "theme"); original icons written on
 * demand go to files/icons/<package>.png.
 */
public class ThemeTools {

    private static final String TAG = "ThemeTools";

    private static final String[] THEME_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme",
            "com.novalauncher.THEME", "com.teslacoilsw.launcher.THEME"};

    public interface ThemeTaskListener {
        void started();
        void finished();
        void progressupdate(Integer position, Integer max);
    }

    public interface OneThemeTaskListener {
        void finished(String path);
    }

    private static File themedDir() {
        return new File(App.get().getFilesDir(), "theme");
    }

    private static File originalDir() {
        return new File(App.get().getFilesDir(), "icons");
    }

    /**
     * The themed icon of a package, or null when no pack is chosen or the pack has no icon for it.
     */
    public static Uri themedIconUri(String packageName) {
        File file = new File(themedDir(), packageName + ".png");
        if (App.get().getSharedPreferences().getString("theme", null) == null || !file.exists()) {
            return null;
        }
        return Uri.fromFile(file);
    }

    public static ArrayList<Pac> getAllThemes(PackageManager pm) {
        ArrayList<Pac> packs = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String action : THEME_ACTIONS) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
                String packageName = info.activityInfo.packageName;
                if (!seen.add(packageName)) {
                    continue;
                }
                try {
                    if (pm.getResourcesForApplication(packageName).getIdentifier("appfilter", "xml", packageName) == 0) {
                        continue;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                Pac pac = getPacForPackagename(pm, packageName);
                if (pac != null) {
                    packs.add(pac);
                }
            }
        }
        return packs;
    }

    public static Pac getPacForPackagename(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            Pac pac = new Pac();
            pac.packageName = packageName;
            pac.label = "" + info.loadLabel(pm);
            pac.icon = info.loadIcon(pm);
            return pac;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads the pack's appfilter: flattened component ("package/class") and package (its first
     * entry) to drawable name.
     */
    private static HashMap<String, String> readAppfilter(Resources res, String pack) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        int id = res.getIdentifier("appfilter", "xml", pack);
        if (id == 0) {
            return map;
        }
        XmlResourceParser xpp = res.getXml(id);
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG || !"item".equals(xpp.getName())) {
                continue;
            }
            String component = xpp.getAttributeValue(null, "component");
            String drawable = xpp.getAttributeValue(null, "drawable");
            ComponentName cn = component == null || drawable == null ? null
                    : ComponentName.unflattenFromString(component.replace("ComponentInfo{", "").replace("}", ""));
            if (cn == null) {
                continue;
            }
            map.put(cn.flattenToString(), drawable);
            if (!map.containsKey(cn.getPackageName())) {
                map.put(cn.getPackageName(), drawable);
            }
        }
        xpp.close();
        return map;
    }

    private static boolean writePng(Drawable drawable, File file) {
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return Utilities.drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "Could not write " + file, e);
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the chosen pack's icon of every app in App.items, then asks for an item reload so the
     * items pick up the new icon paths (or their original ones when no pack is chosen).
     */
    public static void themeIcons(final ThemeTaskListener listener) {
        final ArrayList<AppInfo> apps = new ArrayList<>();
        for (LaunchItem item : App.items.getAll()) {
            if (item instanceof AppInfo) {
                apps.add((AppInfo) item);
            }
        }
        final String pack = App.get().getSharedPreferences().getString("theme", null);

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                listener.started();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (pack == null) {
                    return null;
                }
                PackageManager pm = App.get().getPackageManager();
                try {
                    Resources res = pm.getResourcesForApplication(pack);
                    HashMap<String, String> filter = readAppfilter(res, pack);
                    for (int i = 0; i < apps.size(); i++) {
                        String packageName = apps.get(i).getPackageName();
                        Intent launch = pm.getLaunchIntentForPackage(packageName);
                        ComponentName cn = launch != null ? launch.getComponent() : null;
                        String drawable = cn != null ? filter.get(cn.flattenToString()) : null;
                        if (drawable == null) {
                            drawable = filter.get(packageName);
                        }
                        int id = drawable != null ? res.getIdentifier(drawable, "drawable", pack) : 0;
                        if (id != 0) {
                            try {
                                writePng(res.getDrawable(id), new File(themedDir(), packageName + ".png"));
                            } catch (Exception e) {
                                Log.e(TAG, "No themed icon for " + packageName, e);
                            }
                        }
                        publishProgress(i + 1, apps.size());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not theme icons with " + pack, e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.progressupdate(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.finished();
                App.requestServiceUpdateItems();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the app's own icon to a file and hands its path (null on failure) to the listener on
     * the main thread.
     */
    public static void originalOneIcon(final String packageName, final OneThemeTaskListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Drawable icon = App.get().getPackageManager().getApplicationIcon(packageName);
                    File file = new File(originalDir(), packageName + ".png");
                    return writePng(icon, file) ? file.getAbsolutePath() : null;
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String path) {
                listener.finished(path);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void removeThemedIcons() {
        File[] files = themedDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Called after a package was removed: deletes the themed and original icon files of every
     * package that is no longer installed.
     */
    public static void removeAllIconsFor() {
        HashSet<String> installed = new HashSet<>();
        for (ApplicationInfo info : App.get().getPackageManager().getInstalledApplications(0)) {
            installed.add(info.packageName + ".png");
        }
        for (File dir : new File[]{themedDir(), originalDir()}) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (!installed.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }
}
