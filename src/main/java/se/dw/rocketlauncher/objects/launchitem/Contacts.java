/*
 * Reads every contact from the contacts provider, gathers each one's phone numbers, and passes the
 * contacts that have at least one number to a callback. The constructor runs the whole query, so
 * loadItems only creates an instance and iterates the stored list. Starred contacts are seeded as
 * favourites with one click when they have no click count yet.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import se.dw.rocketlauncher.Analytics;
import se.dw.rocketlauncher.App;

/**
 * helper class that loads available contacts
 */
public class Contacts {

	private final Context mContext;
	/**
	 * Replaced by the query result in the constructor and non-null afterwards, since
	 * getAllPhoneContacts always returns a list.
	 */
	private ArrayList<ContactInfo> contacts = new ArrayList<>();

	private Contacts(Context context) {
		mContext = context;
		contacts = getAllPhoneContacts();
	}

	/**
	 * Return a list of all found contacts
	 */
	private ArrayList<ContactInfo> getContacts() {
		return contacts;
	}


	private ArrayList<ContactInfo> getAllPhoneContacts() {
		ArrayList<ContactInfo> list = new ArrayList<>();

		Cursor cursor = null;
		ContentResolver cr = null;
		try {
			cr = mContext.getContentResolver();
			cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the query through the given context failed or returned null, it is retried once
		// through the application's content resolver.
		if (cursor == null) {
			try {
				cr = App.get().getContentResolver();
				cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty or missing cursor yields an empty list.
		if (cursor != null && cursor.getCount() > 0) {
			try {
				if (cursor.moveToFirst()) {
					do {
						ContactInfo contact = new ContactInfo();

						long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						// STARRED is read as a string and compared with "1" below.
						String favorite = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

						contact.contacturi = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id);
						contact.name = name;
						contact.id = id;

						// Same contact uri as contacturi, used as the icon path so the photo can
						// be loaded from it.
						Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						contact.setIconPath(photoUri);

						// HAS_PHONE_NUMBER is parsed from its string form; contacts with 0 skip
						// the per-contact phone query.
						int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

						if (hasPhoneNumber > 0) {
							// get phone number
							Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
									new String[]{id + ""},
									null);

							while (pCur.moveToNext()) {
								int isSuperPrimary = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
								String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// The super-primary number becomes the default number; every
								// number, including that one, is also added to the phone list.
								if (isSuperPrimary > 0) {
									contact.addDefaultNumber(phoneNo);
								}
								contact.addPhone(phoneNo);
							}
							pCur.close();
						}

						// Contacts without any number are not returned.
						if(contact.hasPhone()) {
							list.add(contact);
						}

						if(favorite.equals("1")) {
							// Only contacts with no click count yet are seeded, so a later change
							// by the user is kept.
							if (!contact.hasClickCount()) {
								contact.setClickCount(1);
								contact.setFavourite(true);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// An exception ends the scan but keeps the contacts collected so far.
				e.printStackTrace();
				Analytics.logException(Contacts.class, "Contacts cursor, move to next etc", e);
			}
		}
		// The cursor is closed on both paths, including after an exception.
		if (cursor != null) cursor.close();
		return list;
	}

	public static void loadItems(Context context, ItemCallback callback) {
		Contacts inst = new Contacts(context);
		List<ContactInfo> contacts = inst.getContacts();
		for (ContactInfo info : contacts) {
			if (info instanceof LaunchItem) {
				callback.onItemFound(info);
			}
		}
	}

	public interface ItemCallback {
		void onItemFound(ContactInfo item);
	}
}
