/*
 * Reports whether installed packages changed since the last check, keeping state in static fields
 * between calls. On Android O and later it asks the package manager for changes since a stored
 * sequence number. On older versions it compares full sets of installed package names.
 */
package se.dw.rocketlauncher.Utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.dw.rocketlauncher.App;

public class PackageUtils
{

	private static Set<String> lastSet;
	public static int appSequenceNumber = -1;

	public static boolean packagesChanged(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			PackageManager packageManager = App.get().getPackageManager();
			// Null means nothing changed since the stored number; otherwise the number advances so
			// the next call only sees newer changes.
			ChangedPackages appChanges = packageManager.getChangedPackages(appSequenceNumber);
			if(appChanges == null){
				return false;
			}
			appSequenceNumber = appChanges.getSequenceNumber();
			if(appChanges.getPackageNames().size()!=0){
				return true;
			}else{
				return false;
			}

		}else{
			return hasPackagesChangedBelowAndroidO();
		}
	}

	private static boolean hasPackagesChangedBelowAndroidO(){

		// The first call only records the current set and reports a change; later calls report one
		// when the sets differ in either direction.
		if (lastSet == null) {
			lastSet = getInstalledPackageNames(App.get());
		} else {
			Set<String> newSet = getInstalledPackageNames(App.get());
			boolean changed = !(lastSet.containsAll(newSet) && newSet.containsAll(lastSet));
			lastSet = newSet;
			return changed;
		}
		return true;
	}

	public static Set<String> getInstalledPackageNames(Context c) {
		Set<String> packageNames = new HashSet<String>();
		try {
			final PackageManager pm = c.getPackageManager();

			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) {
				packageNames.add(packageInfo.packageName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageNames;
	}
}
