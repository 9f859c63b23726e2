/*
 * Builds a recent-activity list from launch history stored in Realm, and supports call-log entries
 * that can be matched to contacts. getHistory reads RealmHistoryItem rows newest first, keeps the
 * first occurrence of each identifier, resolves it to a LaunchItem and returns HistoryItem entries
 * sorted by time. HistoryItem holds either an app launch or a call, tagged by the CALL or APP
 * constants. matchContact fills a call's name, icon and contact item from the contacts provider
 * and Realm. Each method opens its own Realm instance and closes it in a finally block.
 */
package se.dw.rocketlauncher.Utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;

public class HistoryUtils
{
	/**
	 * Type tags; HistoryItem.type is set to CALL or APP by its constructors.
	 */
	public static final int ALL = 0;
	public static final int CALL = 1;
	public static final int APP = 2;
	static String TAG = "HistoryUtils";

	public static long getLastLaunchTime(Context context) {
		Realm realm = null;
		long time = 0;
		try{
			realm = Realm.getInstance(context);
			// With ascending set to false the first row is the newest launch; any exception leaves
			// the result at 0.
			RealmHistoryItem entryItem = realm.where(RealmHistoryItem.class).findAllSorted("time",false).first();
			time = entryItem.getTime();
		}catch (Exception e){

		}finally {
			if(realm!=null)
				realm.close();
		}
		return time;
	}

	public ArrayList<HistoryItem> getHistory(Activity activity, int type)
	{
		if(activity==null)
		{
			return new ArrayList<>();
		}
		ArrayList<HistoryItem> historyItems = new ArrayList<>();
		ArrayList<String> identifiers = new ArrayList<>();

		Realm realm = null;
		try{
			realm = Realm.getInstance(activity);
			RealmResults<RealmHistoryItem> result = realm.where(RealmHistoryItem.class).findAll();
			result.sort("time", false);
			Iterator<RealmHistoryItem> iterator = result.iterator();
			int loops = 0;
			while (iterator.hasNext()) {
				RealmHistoryItem realmHistoryItem = iterator.next();
				// The check comes before processing, so rows 0 through 50 are examined, 51 in all,
				// duplicates included.
				if(loops>50){
					break;
				}
				// Because rows arrive newest first, only the latest launch of each identifier is
				// kept; an identifier is recorded only after its item loads, so a later row for
				// one that failed gets another try.
				if(!identifiers.contains(realmHistoryItem.getIdentifier())){
					RealmString realmString = realm.where(RealmString.class)
							.equalTo("identifier", realmHistoryItem.getIdentifier())
							.findFirst();
					if(realmString!=null) {
						try {
							// Loaded as the stored type (app, contact or shortcut). A row that
							// fails to parse is logged and skipped.
							LaunchItem launchItem = LaunchItem.getLaunchItemForIdentifier(activity, realmString.getIdentifier());
							if (launchItem != null) {
								historyItems.add(new HistoryItem(realmHistoryItem.getTime(), launchItem));
								identifiers.add(realmHistoryItem.getIdentifier());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				loops++;
			}
		}
		finally {
			if(realm!=null)
				realm.close();
		}
		// Re-sorts by whole seconds, newest first; Collections.sort is stable, so items within the
		// same second keep their Realm order.
		Collections.sort(historyItems,new HistoryComparator());

		return historyItems;
	}

	/**
	 * Inner (non-static) class, so entries are created through a HistoryUtils instance.
	 */
	public class HistoryItem
	{

		public String displayName;
		public long time = 0;
		public int calltype = 0;
		public String number = "";
		public String callduration = "";
		public Uri iconUri;
		public String identifier;
		public LaunchItem item;
		public int type = 0;

		/**
		 * Call-log entry; type becomes CALL, and the name and icon stay unset until matchContact
		 * fills them.
		 */
		public HistoryItem(long time,String number,int calltype, String callduration)
		{
			this.time = time;
			this.type = CALL;
			this.calltype = calltype;
			this.number = number;

			this.callduration = callduration;
		}

		/**
		 * App entry; the icon is taken from the item at construction, so item must not be null.
		 */
		public HistoryItem(long time, LaunchItem item)
		{
			this.time = time;
			this.type = APP;
			this.item = item;
			iconUri = item.getIconPath();
		}

		public void matchContact(Activity activity,ContentResolver cr) throws IllegalArgumentException
		{
			if(activity==null)
			{
				return;
			}
			if(type!=CALL)
			{
				return;
			}
			// Numbers shorter than three characters are skipped, except "-2", which is labelled as
			// a hidden number and is still looked up.
			if(number==null || (number.length()<3 && !number.equals("-2")))
			{
				return;
			}
			if(number.equals("-2"))
			{
				displayName = "Hidden number";
			}

			Cursor contactLookup = null;
			long contactId = -1;
			try {
				contactLookup = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
				if (contactLookup != null && contactLookup.moveToFirst()) {
					contactId = contactLookup.getLong(0);
					displayName = contactLookup.getString(1);
					// The icon becomes the matched contact's content URI, built from its ID.
					iconUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				}
				if (contactLookup != null) {
					contactLookup.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				return;
			}

			// No match, or a failed query, leaves the item unchanged and skips the Realm step.
			if(contactId==-1)
			{
				return;
			}

			Realm realm = null;
			try {
				try {
					realm = Realm.getInstance(activity);
					// Contacts are stored under the identifier "contact-" plus the ID, e.g.
					// "contact-42"; a missing row or unreadable JSON leaves item as it was.
					RealmString realmString = realm.where(RealmString.class)
							.equalTo("identifier", "contact-" + contactId)
							.findFirst();
					if(realmString!=null){
						try{
							if(realmString.getItem()!=null){
								item = new ContactInfo().load(new JSONObject(realmString.getItem()));
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				finally {
					if(realm!=null)
						realm.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override public String toString()
		{
			String header = "";
			// Only calls get a header; unknown call types and app entries give an empty string.
			if(type==CALL){
				switch (calltype) {
					case CallLog.Calls.INCOMING_TYPE:
						header+="INCOMING";
						break;
					case CallLog.Calls.OUTGOING_TYPE:
						header+="OUTGOING";
						break;
					case CallLog.Calls.MISSED_TYPE:
						header+="MISSED";
						break;
				}
			}
			return header;
		}

		public String getHeader(){
			if(type==CALL){
				// For calls a matched contact name wins over the raw number; app entries use the
				// item's title.
				if(displayName!=null){
					return displayName;
				}
				return number;
			}else{
				return item.getTitle();
			}
		}

		public String getDetails(){
			return toString();
		}
	}

	private class HistoryComparator implements Comparator<HistoryItem>
	{

		@Override public int compare(HistoryItem itemA, HistoryItem itemB)
		{
			// Compares by whole seconds in descending order, so 1500 ms and 1999 ms count as
			// equal, while 3000 ms sorts before 1999 ms.
			long secondsA = itemA.time/1000L;
			long secondsB = itemB.time/1000L;
			if(secondsA == secondsB)
			{
				return 0;
			}
			if(secondsA>secondsB)
			{
				return -1;
			}
			if(secondsA<secondsB)
			{
				return 1;
			}
			return 0;
		}
	}
}
