/*
 * Represents one installed app as a launchable item. Launching resolves the package's launch
 * intent, or opens the dialer for the phone packages, while long presses open the details screen.
 * Favourite state lives in the app's shared preferences, keyed by package name. save and load turn
 * the title, package, class, icon uri and click count into a JSON object and back, and load builds
 * a fresh instance rather than filling the receiver.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.DetailsActivity;

/**
 * an app that can be launched
 */
public class AppInfo extends LaunchItem {
	public String title = "";
	public String packageName = "";
	public String className = "";

	/**
	 * Built lazily by getSearchString and reset to null by setTags, so the next call rebuilds it.
	 */
	private String searchString = null;
	private String[] tags = null;

	public AppInfo() {
	}

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void onClick(Activity context, int withAdditionalClicks) {
		// Set before any launch attempt, so it stays true even when the launch below fails.
		App.didLaunch = true;
		// The phone and telecom packages go to the dial screen instead of their launch intent; for
		// example "com.android.phone" opens ACTION_DIAL and still counts the click.
		if (packageName.startsWith("com.android.phone") ||
				packageName.startsWith("com.android.server.telecom")) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			context.startActivity(intent);
			addClick(withAdditionalClicks);
			return;
		}
		try {
			// getLaunchIntentForPackage returns null for a package without a launcher entry; the
			// exception that addFlags then throws lands in the catch, which shows a snackbar and
			// adds no click.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			addClick(withAdditionalClicks);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.showSnackbar("Application could not be launched. Is it installed?");
		}
	}

	@Override
	public void onLaunch(Activity activity, int withAdditionalClicks, String filter) {
		onClick(activity, withAdditionalClicks);
	}

	@Override
	public void onLongLaunch(Activity activity, int withAdditionalClicks) {
		DetailsActivity.launch(activity, this);
	}

	@Override
	public void setFavourite(boolean favourite) {
		App app = App.get();
		SharedPreferences prefs = app.getSharedPreferences();
		// commit writes synchronously; isFavourite reads the same "fav-" key back and defaults to
		// false.
		prefs.edit().putBoolean("fav-" + getPackageName(), favourite).commit();
	}

	@Override
	public boolean isFavourite() {
		App app = App.get();
		return app.getSharedPreferences().getBoolean("fav-" + getPackageName(), false);
	}

	@Override
	public String getIdentifier() {
		return "app-"+getPackageName();
	}

	@Override
	public void onLongClick(Activity activity, int withAdditionalClicks) {
		DetailsActivity.launch(activity, this);
	}

	@Override
	public String getSearchString() {
		if (searchString == null) {
			// Spaces and newlines are removed before lowercasing, so a title like "My App" is
			// matched as "myapp".
			searchString = getTitle().replace(" ", "").replace("\n", "").toLowerCase(Locale.getDefault());
		}
		return searchString;
	}

	@Override
	public String getDescription() {
		return packageName;
	}

	public String getPackageName() {
		return packageName;
	}

    @Override
    public JSONObject save() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // An item without an icon path is saved as "", which load later parses into an empty Uri
        // rather than null.
        jsonObject.put("iconuri", getIconPath() != null ? getIconPath().toString() : "");
        jsonObject.put("title", title);
        jsonObject.put("packagename", packageName);
        jsonObject.put("className", className);
        jsonObject.put("clickcount", getClickCount());
        return jsonObject;
    }

    @Override
    public LaunchItem load(JSONObject jsonObject) {

        AppInfo item = new AppInfo();
        // optString yields "" for a missing key, so each field stays non-null after loading.
        item.title = "" + jsonObject.optString("title");
        item.className = "" + jsonObject.optString("className");
        item.packageName = "" + jsonObject.optString("packagename");
        Uri icon = Uri.parse("" + jsonObject.optString("iconuri"));
        item.clickCount = jsonObject.optInt("clickcount", 0);
        item.setIconPath(icon);

        return item;
    }

	public void setTags(String... tags) {
		this.tags = tags;
		searchString = null;
	}

}
