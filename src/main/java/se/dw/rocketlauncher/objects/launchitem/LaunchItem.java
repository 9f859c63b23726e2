/*
 * Base type for launcher entries. It keeps per-item click statistics, a hidden flag and a derived
 * abbreviation, and records each launch as a Realm history row. Counts and flags live in shared
 * preferences under keys built from getIdentifier(), so a subclass must return a stable identifier
 * before any of these accessors run. Values are cached in fields after the first read. Setters
 * write through to preferences and then call App.items.setNeedToSort(), because
 * LaunchItemComparator ranks items by these counts. The static factory rebuilds a subclass from
 * stored JSON, choosing the class from the type saved with it.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;

public abstract class LaunchItem {
    public long _id = 0;
    final static public int APPS = 0;
    final static public int APPSCONTACTS = 1;
    final static public int CONTACTS = 2;
    final static public int SHORTCUT = 3;

    /**
     * Computed lazily by getAbbreviation and then reused, so a later title change does not refresh
     * it.
     */
    private String abbreviation = null;
    /**
     * -1 means not yet read from preferences; the getters replace it with the stored value on
     * first use.
     */
    int clickCount = -1;
    int clickCountAdditional = -1;
    /**
     * Temporary search bonus that LaunchItemList.sort adds and then clears after sorting; it is
     * never persisted.
     */
    private int clickmodifier = 0;

    public abstract String getSearchString();
    public abstract String getIdentifier();
    public abstract boolean isFavourite();
    public abstract void setFavourite(boolean isfav);
    public abstract void onLaunch(final Activity context, int withAdditionalClicks, String filter);
    public abstract void onLongLaunch(Activity context, int withAdditionalClicks);

    public abstract void onClick(Activity context, int withAdditionalClicks);
    public abstract void onLongClick(Activity context, int withAdditionalClicks);

    public abstract String getDescription();
    public abstract JSONObject save() throws JSONException;
    public abstract LaunchItem load(JSONObject json) throws JSONException;

    public abstract String getTitle();

    /**
     * Two fixed titles map to fixed abbreviations. Multi-word titles give the first letter of each
     * word after ':', '(' and ')' are dropped, so "My Notes (Work)" becomes "mnw". A single word
     * keeps only its uppercase letters, lowercased, so "PhotoEditor" gives "pe", and a word with
     * no capitals gives an empty string.
     */
    public String getAbbreviation() {
        if (this.abbreviation != null) return this.abbreviation;

        String title = this.getTitle();
        if (title.toLowerCase().equals("facebook")) {
            this.abbreviation = "fb";
        } else if (title.toLowerCase().equals("whatsapp")) {
            this.abbreviation = "wa";
        } else {
            if (title.contains(" ")) {
                // First letter of every word
                title = title.toLowerCase();
                StringBuffer buffer = new StringBuffer();
                try {
                    title = title.replace(":", "");
                    title = title.replace(")", "");
                    title = title.replace("(", "");
                    String[] parts = title.split(" ");

                    for (String part : parts) {
                        // Consecutive spaces make split produce empty parts, which are skipped
                        // here.
                        if (part.length() > 0)
                            buffer.append(part.charAt(0));
                    }
                } catch (Exception e) {
                }

                this.abbreviation = buffer.toString();
            } else {
                // Upper case letters of a single word
                StringBuffer buffer = new StringBuffer();
                try {
                    for (int i=0; i<title.length(); i++) {
                        char c = title.charAt(i);
                        if (Character.isUpperCase(c)) {
                            buffer.append(c);
                        }
                    }
                } catch (Exception e) {
                }

                this.abbreviation = buffer.toString().toLowerCase();
            }
        }
        return this.abbreviation;
    }

    /**
     * Any subclass other than ContactInfo and AppInfo, ShortcutInfo included, gets -1 here, and
     * that is the type the history row stores.
     */
    final private int getType() {
        if (this instanceof ContactInfo) return CONTACTS;
        if (this instanceof AppInfo) return APPS;
        return -1;
    }

    /**
     * Writes one history row per launch. When modified is true, the row's extra JSON carries
     * skip=true. Any RuntimeException, such as a Realm failure, is caught here and does not reach
     * the caller.
     */
    final private void addHistoryItem(boolean modified) {
        try {
            Realm realm = null;

            try {
                realm = Realm.getInstance(App.get());
                realm.beginTransaction();

                RealmHistoryItem item = realm.createObject(RealmHistoryItem.class);
                item.setIdentifier(getIdentifier());
                item.setType(getType());
                item.setTime(System.currentTimeMillis());

                if (modified) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("skip", true);
                        item.setJsonOther(json.toString());
                    } catch (Exception e) {

                    }
                }

                realm.commitTransaction();
            } finally {
                if (realm != null) realm.close();
            }
        } catch (RuntimeException e) {

        }
    }

    /**
     * Reads with a default of -1 so that an absent key counts as having no click count. Once
     * getClickCount has cached 0 for a missing key, this returns true.
     */
    public boolean hasClickCount() {
        if (clickCount != -1) return true;

        String key = "click-" + this.getIdentifier();
        clickCount = App.get().getSharedPreferences().getInt(key, -1);
        return (this.clickCount != -1);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the identifier alone, so two separately loaded instances of the same item
        // compare equal.
        if (! (o instanceof LaunchItem)) return false;
        return ((LaunchItem)o).getIdentifier().equals(this.getIdentifier());
    }

    /**
     * Resets the persisted count to 0 and marks every history row with this identifier as skip,
     * merging the flag into any JSON the row already holds. If a row's stored JSON cannot be
     * parsed, json stays null and the row is left unchanged.
     */
    public void clearClickCount(Activity context) {
        String key = "click-" + this.getIdentifier();
        this.clickCount = 0;
        App.get().getSharedPreferences().edit().putInt(key, 0).commit();
        App.items.setNeedToSort();

        Realm realm = null;

        try {
            realm = Realm.getInstance(context);
            RealmResults<RealmHistoryItem> items = realm.where(RealmHistoryItem.class).equalTo("identifier", getIdentifier()).findAll();
            realm.beginTransaction();
            for (int i=0; i<items.size(); i++) {
                RealmHistoryItem historyItem = items.get(i);
                String jsonString = historyItem.getJsonOther();
                JSONObject json = null;
                if (jsonString == null || jsonString.length() == 0) {
                    try {
                        json = new JSONObject();
                        json.put("skip", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        json = new JSONObject(jsonString);
                        json.put("skip", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (json != null) {
                    historyItem.setJsonOther(json.toString());
                }
            }

            realm.commitTransaction();
        }finally {
            if (realm != null) realm.close();
        }
    }

    public int getClickCountAdditional() {
        if (this.clickCountAdditional != -1) return this.clickCountAdditional;

        String key = "clickadditional-" + this.getIdentifier();
        // A missing key defaults to 0 here, unlike the -1 default in hasClickCount.
        this.clickCountAdditional = App.get().getSharedPreferences().getInt(key, 0);
        return this.clickCountAdditional;
    }

    public int getClickCount() {
        if (this.clickCount != -1) return this.clickCount;

        String key = "click-" + this.getIdentifier();
        this.clickCount = App.get().getSharedPreferences().getInt(key, 0);
        return this.clickCount;
    }

    /**
     * A non-positive increment marks the new history row as skip. For example, addClick(1) saves
     * count+1 with a normal row, while addClick(0) keeps the count and writes a skip row.
     */
    void addClick(int i) {
        setClickCount(getClickCount()+i);
        addHistoryItem(i<1);
    }

    public void setClickCountAdditional(int counter) {
        String key = "clickadditional-" + this.getIdentifier();
        this.clickCountAdditional = counter;
        App.get().getSharedPreferences().edit().putInt(key, counter).commit();
        App.items.setNeedToSort();
    }

    /**
     * Commits synchronously, then flags App.items for resorting because the ranking reads this
     * count.
     */
    public void setClickCount(int counter) {
        String key = "click-" + this.getIdentifier();
        this.clickCount = counter;
        App.get().getSharedPreferences().edit().putInt(key, counter).commit();
        App.items.setNeedToSort();
    }

    public void addClickModifier(int modifier) {
        this.clickmodifier += modifier;
    }

    public int getClickmodifier() {
        return clickmodifier;
    }

    public void clearClickmodifier() {
        this.clickmodifier = 0;
    }

    public void setIconPath(Uri path) {
        this.iconPath = path;
    }

    public Uri iconPath = null;
    public Uri getIconPath() {
        return this.iconPath;
    }

    // -1 = not loaded, 0 = hidden, 1 = visible
    private int hidden = -1;
    /**
     * Reads the preference only on the first call; the default of false leaves the item visible.
     */
    public boolean isHidden() {
        if (this.hidden == -1) {
            boolean b = App.get().getSharedPreferences().getBoolean("hidden-" + this.getIdentifier(), false);
            hidden = b ? 0 : 1;
        }

        return (this.hidden == 0) ? true : false;
    }

    public void setHidden(boolean b) {
        App.get().getSharedPreferences().edit().putBoolean("hidden-" + this.getIdentifier(), b).commit();
        this.hidden = b ? 0 : 1;
    }

    /**
     * Finds the stored RealmString by identifier and has a fresh instance of the saved type parse
     * its JSON. The value load returns is used, not the instance it was called on. Returns null
     * when no row matches, when the type is not APPS, CONTACTS or SHORTCUT, or when the JSON
     * cannot be parsed.
     */
    public static LaunchItem getLaunchItemForIdentifier(Context context, String identifier) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(context);
            RealmString realmItem = realm.where(RealmString.class).equalTo("identifier", identifier).findFirst();

            if (realmItem != null) {
                LaunchItem item = null;
                if (realmItem.getType() == APPS) {
                    AppInfo i = new AppInfo();
                    item = i.load(new JSONObject(realmItem.getItem()));
                } else if (realmItem.getType() == CONTACTS) {
                    ContactInfo i = new ContactInfo();
                    item = i.load(new JSONObject(realmItem.getItem()));
                } else if (realmItem.getType() == SHORTCUT) {
                    ShortcutInfo i = new ShortcutInfo();
                    item = i.load(new JSONObject(realmItem.getItem()));
                }

                return item;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Also runs after the return inside the try block, so the Realm is closed on every
            // path.
            if (realm != null) realm.close();
        }

        return null;
    }
}
