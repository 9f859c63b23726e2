/*
 * Checks whether this app is the preferred home launcher and can bring up the system home chooser.
 * isMyLauncherDefault asks the package manager for preferred activities matching a MAIN/HOME
 * filter. showChooser briefly enables the FakeHome component, fires a home intent, then disables
 * the component again.
 */
package se.dw.rocketlauncher.Utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class FakeHome extends Activity
{

	/**
	 * Returns true if any preferred HOME activity belongs to this package; with no preferred home
	 * app set the list is empty and the result is false.
	 */
	public static boolean isMyLauncherDefault(Activity activity)
	{
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		List<IntentFilter> filters = new ArrayList<>();
		filters.add(filter);
		final String myPackageName = activity.getPackageName();
		List<ComponentName> activities = new ArrayList<ComponentName>();
		final PackageManager packageManager = activity.getPackageManager();
		packageManager.getPreferredActivities(filters, activities, null);
		for (ComponentName componentName : activities)
		{
			if (myPackageName.equals(componentName.getPackageName()))
			{
				return true;
			}
		}
		return false;
	}

	public static void showChooser(Activity activity)
	{
		// Show the system home-app-selection dialog by pretending that there's no selected default launcher
		PackageManager pm = activity.getPackageManager();
		ComponentName componentName = new ComponentName(activity, FakeHome.class);
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		// The home intent must be sent while the component is enabled, which is why it sits
		// between the two setting changes; DONT_KILL_APP keeps the running process alive across
		// each change.
		runDefaultApp(activity);
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private static void runDefaultApp(Activity activity)
	{
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		try
		{
			// A failure to start is only logged, so showChooser still reaches the step that
			// disables the component.
			activity.startActivity(selector);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
