/*
 * Launcher item for a saved Intent, such as a web link; a click starts the intent and a long press
 * opens DetailsActivity. Its identifier and favourite flag are derived from the intent, so
 * launchIntent must be set before either is used. save and load round-trip the title, class name,
 * intent URI string, icon URI and click count through JSON.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.activity.DetailsActivity;

public class ShortcutInfo extends LaunchItem {
    public String title = "";
    public String className = "";
    public Intent launchIntent = null;

    /**
     * Cached lowercase title with spaces and newlines removed; setTags resets it.
     */
    private String searchString = null;

    private String[] tags = null;

    public ShortcutInfo() {

    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onClick(Activity context, int withAdditionalClicks) {
        App.didLaunch = true;

        try {
            // On API 18 and later, http or www links get the custom-tabs extras, asking a
            // supporting browser for a tab in the app's primary colour. The extras stay on
            // launchIntent for later clicks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Open web links in a custom tab
                if (launchIntent.getData() != null && (launchIntent.getDataString().startsWith("http") || launchIntent.getDataString().startsWith("www"))) {
                    Bundle extras = new Bundle();
                    extras.putBinder("android.support.customtabs.extra.SESSION", null);
                    launchIntent.putExtras(extras);
                    launchIntent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", App.get().getColorPrimary());
                }
            }

            context.startActivity(launchIntent);
            // The click is counted only after startActivity returns without throwing. Any
            // exception, including one from a null launchIntent, shows a snackbar instead.
            addClick(withAdditionalClicks);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.showSnackbar("Webpage could not be launched.");
        }
    }

    @Override
    public void onLaunch(Activity context, int withAdditionalClicks, String filter) {
        // Shortcuts do not use the filter text.
        this.onClick(context, withAdditionalClicks);
    }

    @Override
    public void onLongLaunch(Activity context, int withAdditionalClicks) {
        DetailsActivity.launch(context, this);
    }

    @Override
    public void onLongClick(Activity context, int withAdditionalClicks) {
        DetailsActivity.launch(context, this);
    }

    @Override
    public boolean isFavourite() {
        // Keyed on the whole intent's toString rather than on getIdentifier, so favourites and
        // click counts use different keys.
        return App.get().getSharedPreferences().getBoolean("fav-"+this.getIntent().toString(), false);
    }

    @Override
    public void setFavourite(boolean isfav) {
        App.get().getSharedPreferences().edit().putBoolean("fav-" + this.getIntent().toString(), isfav).commit();
    }

    @Override
    public String getIdentifier() {
        // Built from the data string and the component; a null part appears in the identifier as
        // "null".
        return "shortcut-" + this.getIntent().getDataString() + "-" + this.getIntent().getComponent();
    }

    @Override
    public String getSearchString() {
        if (this.searchString == null) {
            this.searchString = this.getTitle().replace(" ", "").replace("\n", "").toLowerCase(Locale.getDefault());
        }
        return this.searchString;
    }

    @Override
    public String getDescription() {
        return launchIntent.getDataString();
    }

    public Intent getIntent() {
        return this.launchIntent;
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONObject json = new JSONObject();

        if (this.getIconPath() != null) {
            json.put("iconuri", this.getIconPath().toString());
        }

        json.put("title", this.title);
        // toUri(0) turns the intent into a string that load rebuilds with Intent.parseUri.
        json.put("intent", this.launchIntent.toUri(0).toString());

        json.put("className", this.className);
        json.put("clickcount", this.getClickCount());

        return json;
    }

    @Override
    public LaunchItem load(JSONObject jsonObject) {
        ShortcutInfo info = new ShortcutInfo();

        // Fills a new instance and leaves this one untouched, so callers must use the returned
        // object.
        info.title = "" + jsonObject.optString("title");
        info.className = "" + jsonObject.optString("className");
        try {
            info.launchIntent = Intent.parseUri(jsonObject.optString("intent"), 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // An unparsable intent leaves launchIntent null, and a later onClick then falls into
            // its snackbar path.
            info.launchIntent = null;
        }

        // Uri.parse always returns a Uri, so a loaded item has a non-null icon path even when none
        // was saved.
        Uri iconPathU = Uri.parse("" + jsonObject.optString("iconuri", ""));

        // Setting the field directly makes getClickCount return the saved value instead of reading
        // preferences; nothing is written back.
        info.clickCount = jsonObject.optInt("clickcount", 0);

        info.setIconPath(iconPathU);
        return info;
    }

    public void setTags(String... tags) {
        this.tags = tags;
        // Clears the cached search string so the next getSearchString call rebuilds it.
        searchString = null;
    }
}
