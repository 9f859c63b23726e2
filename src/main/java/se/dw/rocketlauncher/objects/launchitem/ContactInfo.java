/*
 * Represents one contact as a launchable item holding its uri, id, name, phone numbers and emails.
 * A tap opens a quick contact badge. Launching from a search dials directly when call permission
 * exists: first a number matching the typed filter, then the only number, then a default number
 * from the contact or from shared preferences, or else a picker dialog that can store the choice
 * as the default. Favourites and chosen defaults are stored in shared preferences keyed by the
 * contact id. save, load and getContactForId move the item to and from JSON and the Realm store.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.QuickContactBadge;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.activity.DetailsActivity;
import se.dw.rocketlauncher.persistance.RealmString;

/**
 * a contactInfo
 */
public class ContactInfo extends LaunchItem {
	public Uri contacturi = null;
	String name = null;
	/**
	 * Starts at -1 until Contacts or load fills it; it forms the identifier and the preference
	 * keys, so items with the same id share favourite and default-number state.
	 */
	public long id = -1;
    public final ArrayList<String> phone = new ArrayList<String>();
	public final ArrayList<String> email = new ArrayList<String>();
	private String searchString = null;
    /**
     * Set from the super-primary number while scanning contacts, or from "defnbr" when loading; it
     * takes priority over the default stored in preferences.
     */
    private String defaultNumber = null;


	@Override
	public String getTitle() {
		return name;
	}


    @Override
    public void onClick(final Activity activity, int withAdditionalClicks) {
        launchBadge(activity);
        addClick(withAdditionalClicks);
    }

    private void launchBadge(Context context) {

        try {
            // The badge is created off-screen only to trigger its click, which opens the quick
            // contact window for contacturi.
            QuickContactBadge quickContactBadge = new QuickContactBadge(context);
            quickContactBadge.assignContactUri(this.contacturi);
            quickContactBadge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                quickContactBadge.callOnClick();
            else
                quickContactBadge.performClick();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ContactInfo", "onClick " + e + ", could not start quickcontactbadge, starting alternative");
            try {
                // Fallback view of the contact by id; FLAG_ACTIVITY_NEW_TASK lets it start from a
                // context that is not an activity, and a failure here is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e("ContactInfo", "onClick " + e2 + ", could not start alternative");
            }
        }
        // Set even when both launch attempts failed.
        App.didLaunch = true;
    }

    /**
     * Resolution order is the single number, then the contact's own default, then the default
     * stored in preferences, and otherwise all numbers joined by spaces with a trailing space; for
     * example "123" and "456" with no default give "123 456 ".
     */
    public String getPrimaryNumber() {
		if(phone.size() > 0) {
            if(phone.size() == 1) {
                return phone.get(0).trim();
            }

            if (defaultNumber != null && !defaultNumber.trim().equals("")) {
                return defaultNumber.trim();
            }
            /** there is a default number set for this contact **/
            if(App.get().getSharedPreferences().contains("contactnumberdefault-" + id)) {
                // Returns the stored value without trimming; it was saved already stripped of the
                // "tel:" prefix.
                return App.get().getSharedPreferences().getString("contactnumberdefault-" + id, "");
            }
            String result = "";
            for(String str : phone) {
                result += str + " ";
            }
            return result;
        }
        return "";
    }

	@Override
	public void onLaunch(final Activity activity, final int withAdditionalClicks, String filter) {
		// Without call permission or without any number, launching falls back to the plain click
		// that opens the badge.
		boolean hasCallPermissions = App.hasCallPermissions(activity);
		if (phone.size() > 0 && hasCallPermissions) {
            // Only filters of three or more characters are matched, so typing "07" does not dial,
            // while with "070" the first number starting with "070" is called at once.
            if( filter.length() > 2) {
            for (String nbr : phone) {
                    if (nbr.startsWith(filter)) {
                        String uriStr = "tel:" + nbr.trim();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriStr));
                        activity.startActivity(intent);
                        addClick(withAdditionalClicks);
                        return;
                    }
                }
            }


            // Numbers are trimmed, stripped of spaces and deduplicated, so "070 123" and "070123"
            // become one entry; the phone list is replaced in place, and because it passes through
            // a HashSet its order is not kept.
            Set<String> numbers = new HashSet<>();
            for(String number : phone) {
                numbers.add(number.trim().replace(" ", ""));
            }
            phone.clear();
            for(String number : numbers) {
                phone.add(number);
            }
			if(phone.size() == 1) {
                String uriStr = "tel:" + phone.get(0).trim();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriStr));
				activity.startActivity(intent);
				addClick(withAdditionalClicks);
			} else {
				// The contact's own default wins over a choice stored in preferences.
				if(defaultNumber != null && !defaultNumber.trim().equals("")) {
					String uriStr = "tel:" + defaultNumber.trim();
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriStr));
					activity.startActivity(intent);
					addClick(withAdditionalClicks);
				} else {
                    /** there is a default number set for this contact **/
                    if(App.get().getSharedPreferences().contains("contactnumberdefault-" + id)) {
                        String uriStr = "tel:" + App.get().getSharedPreferences().getString("contactnumberdefault-" + id, "");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriStr));
                        activity.startActivity(intent);
                        addClick(withAdditionalClicks);
                    }

                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        // Dialog items follow the deduplicated phone list, so the index passed to
                        // the listener picks the same entry from phone.
                        CharSequence[] items = new CharSequence[phone.size()];
                        for (int i = 0; i < phone.size(); i++) {
                            items[i] = phone.get(i);
                        }

                        builder.setTitle(R.string.dialog_defnumber_title);

                        CheckBox cb = new CheckBox(activity);

                        cb.setText("   " + App.get().getString(R.string.dialog_defnumber_message));

                        // The checkbox is the dialog's custom view; ticking it before picking a
                        // number stores that number as the contact's default, which later launches
                        // use without asking.
                        builder.setView(cb);

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String uriStr = "tel:" + phone.get(which).trim();
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriStr));
                                activity.startActivity(intent);
                                addClick(withAdditionalClicks);

                                if (cb.isChecked()) { // the default checkbox
                                    // Saved without the "tel:" prefix so getPrimaryNumber and this
                                    // method can use it as a plain number.
                                    App.get().getSharedPreferences().edit().putString("contactnumberdefault-" + id, uriStr.replace("tel:","")).apply();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
				}
			}
		} else {
            onClick(activity, withAdditionalClicks);
		}

    }

    @Override
    public String getIdentifier() {
        return "contact-"+id;
    }

    @Override
    public void onLongLaunch(Activity activity, int withAdditionalClicks) {
        onClick(activity, withAdditionalClicks);
    }

    @Override
    public boolean isFavourite() {
        // Uses a "fav-cont-" prefix so contact favourites are kept apart from app favourites.
        return App.get().getSharedPreferences().getBoolean("fav-cont-" + id, false);
    }

    @Override
    public void setFavourite(boolean favourite) {
        App.get().getSharedPreferences().edit().putBoolean("fav-cont-" + this.id, favourite).commit();
    }

    @Override
    public void onLongClick(Activity activity, int withAdditionalClicks) {
        DetailsActivity.launch(activity, this);
    }

    @Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSearchString() {
		if (searchString == null) {
			// The name loses spaces and dashes, then every phone and email is appended after a
			// space, and the whole string is lowercased so search matches names, numbers and
			// addresses.
			String desc = getTitle().replace(" ", "").replace("-", "");

			for (String p : phone) {
				desc += " " + p;
				// A number starting with "+46" is also added with that prefix replaced by "0",
				// e.g. "+46701234" adds "0701234", so both forms are found.
				if (p.startsWith("+46")) {
					desc += " " + p.replace("+46", "0");
				}
			}
			for (String e : email) {
				desc += " " + e;
			}

			searchString = desc.toLowerCase(Locale.getDefault());
		}
		return searchString;
	}

	public boolean hasPhone() {
		if (phone.size() > 0) {
			return true;
		}
		return false;
	}

    public void addDefaultNumber(String s) {
        defaultNumber = s;
    }


    public void addPhone(String s) {
		phone.add(s);
	}


	private void addEmail(String s) {
		email.add(s);
	}

	/**
	 * These accept values but store nothing.
	 */
	public void addAdress(String s) {
	}

	public void addNote(String s) {
	}



    @Override
    public JSONObject save() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // contacturi and iconPath must be set before saving, since toString is called on them
        // directly.
        jsonObject.put("contacturi", contacturi.toString());
        jsonObject.put("name", name);
        jsonObject.put("id", id);
        jsonObject.put("iconuri", iconPath.toString());
        // A null default number makes JSONObject leave the "defnbr" key out.
        jsonObject.put("defnbr", defaultNumber);
        jsonObject.put("clickcount", getClickCount());

        JSONArray phonearray = new JSONArray();
        for(String num : phone) {
            phonearray.put(num);
        }
        jsonObject.put("phone", phonearray);
        JSONArray emailarray = new JSONArray();
        for(String str : email) {
            emailarray.put(str);
        }
        jsonObject.put("email", emailarray);

        return jsonObject;
    }

    /**
     * Looks up the saved JSON under the identifier "contact-<id>" and rebuilds the contact from
     * it; a missing row, bad JSON or any other error gives null, and the Realm instance is closed
     * in every case.
     */
    public static ContactInfo getContactForId(Context context, long id) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(context);
            RealmString realmString = realm.where(RealmString.class)
                    .equalTo("identifier", "contact-" + id).findFirst();

            JSONObject jsonObject = new JSONObject(realmString.getItem());
            return (ContactInfo) new ContactInfo().load(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != realm) {
                realm.close();
            }
        }
        return null;
    }

    @Override
    public LaunchItem load(JSONObject jsonObject) throws JSONException {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.contacturi = Uri.parse(jsonObject.optString("contacturi"));
        contactInfo.name = jsonObject.optString("name");
        contactInfo.id = jsonObject.optLong("id");
        contactInfo.setIconPath(Uri.parse(jsonObject.optString("iconuri")));
        // The null fallback keeps a missing "defnbr" as null, so the default-number checks skip
        // it.
        contactInfo.addDefaultNumber(jsonObject.optString("defnbr", null));
        contactInfo.clickCount = jsonObject.optInt("clickcount", 0);


        JSONArray phonearray = jsonObject.getJSONArray("phone");
        for (int i = 0; i < phonearray.length(); i++) {
            contactInfo.addPhone(phonearray.getString(i));
        }
        if(jsonObject.has("email")) {
            JSONArray emailarray = jsonObject.getJSONArray("email");
            for (int i = 0; i < emailarray.length(); i++) {

                contactInfo.addEmail(emailarray.getString(i));
            }
        }

        return contactInfo;
    }


}
