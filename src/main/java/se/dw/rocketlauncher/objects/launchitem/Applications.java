/*
 * Builds the list of launchable apps from the package manager and hands each one to a callback.
 * loadItems creates a short-lived instance, which scans installed applications and keeps only
 * those with a launch intent. Each kept app is converted to an AppInfo through createAppInfo. A
 * fixed set of package names is seeded as favourites with one click the first time each is seen.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.dw.rocketlauncher.Utilities.theme.ThemeTools;

/**
 * helper class loading available apps
 */
public class Applications {

	private static final String TAG = "Applications";
	private PackageManager packMan = null;
	private final Context context;

	public interface ItemCallback {
		void onItemFound(AppInfo item);

	}


	private Applications(Context c) {
		context = c;
		packMan = context.getPackageManager();
	}

	private ArrayList<AppInfo> getAllInstalledApplications(Context context) {

		// Packages that start out as favourites; only those without any click count yet are
		// seeded, so later user changes are not overwritten.
		ArrayList<String> wanted = new ArrayList<>();
		wanted.add("com.android.camera");
		wanted.add("com.google.android.GoogleCamera");
		wanted.add("com.google.android.calendar");
		wanted.add("com.android.vending");
		wanted.add("com.google.android.gm");
		wanted.add("com.google.android.dialer");
		wanted.add("com.google.android.apps.maps");
		wanted.add("com.facebook.katana");
		wanted.add("com.google.android.talk");


		List<ApplicationInfo> appInfoList = context.getPackageManager()
				.getInstalledApplications(0);
		ArrayList<AppInfo> applications = new ArrayList<>();
		for (int i = 0; i < appInfoList.size(); i++) {
			// Applications with no launch intent, such as services or libraries, are skipped
			// before any AppInfo is built.
			if (null != context.getPackageManager().getLaunchIntentForPackage(appInfoList.get(i).packageName)) {
				ApplicationInfo appInfo = appInfoList.get(i);
				AppInfo app = createAppInfo(packMan, appInfo);
				// Runs for every launchable app, before the filters below decide whether it is
				// returned.
				if (wanted.contains(app.packageName) && !app.hasClickCount()) {
					app.setClickCount(1);
					app.setFavourite(true);
				}

				// skip this launcher itself and apps without icon
				if (!app.getPackageName().startsWith("se.dw.rocketlauncher")) {
					// An icon resource id of 0 means the application declares no icon, so such
					// apps are not returned.
					if (appInfo.icon != 0) {
						applications.add(app);
					}
				}
				// Only logs when the store package is found; it changes nothing in the result.
				switch (app.packageName) {

					case "com.android.vending":

							Log.d(TAG, " - Found application w/o tags, adding -> Play Store");
						break;
				}
			}
		}
		return applications;
	}

	public static AppInfo createAppInfo(PackageManager packMan, ApplicationInfo appInfo) {
		AppInfo app = new AppInfo();
		app.title = "" + appInfo.loadLabel(packMan);
		app.className = appInfo.className;
		app.packageName = appInfo.packageName;
		if (appInfo.icon != 0) {
			Uri icon = Uri.parse("android.resource://" + appInfo.packageName + "/" + appInfo.icon);
			app.setIconPath(icon);
		}
		Uri themed = ThemeTools.themedIconUri(appInfo.packageName);
		// A themed icon uri, when ThemeTools provides one, replaces the resource uri set above.
		if (themed != null) app.setIconPath(themed);
		return app;
	}

	private ArrayList<AppInfo> getPackageList() {
		return getAllInstalledApplications(context);
	}

	public static void loadItems(Context context, ItemCallback callback) {
		Applications inst = new Applications(context);
		List<AppInfo> pkgAppsList = inst.getPackageList();
		for (AppInfo info : pkgAppsList) {
			if (info instanceof LaunchItem) {
				callback.onItemFound(info);
			}
		}
	}

}
