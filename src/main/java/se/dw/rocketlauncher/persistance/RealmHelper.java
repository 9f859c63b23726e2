/*
 * Reads launch history and stored launch items from a Realm database and turns them into CSV text,
 * ARFF training text, detached copies, or LaunchItem objects. Every method opens its own Realm
 * instance and closes it in a finally block, so no Realm state is kept between calls. The export
 * methods open a transaction around their reads and always cancel it rather than commit it.
 * getTopLaunchItems ranks identifiers by how many history rows they have and then resolves each
 * identifier to its stored RealmString to build a typed LaunchItem.
 */
package se.dw.rocketlauncher.persistance;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;

public class RealmHelper {
    public static final String TAG = "RealmHelper";

    /**
     * Produces CSV text with a header row and one quoted row per history item. The third column is
     * "0" when the item's JSON has skip=true or cannot be parsed, and "1" otherwise. For example,
     * an item with identifier x, time 1000 and jsonOther {} gives "x","1000","1".
     */
    public String getHistoryItems(Activity activity) {
        Realm realm = null;
        String output = "";

        try {
            realm = Realm.getInstance(activity);

            RealmResults<RealmHistoryItem> realmHistoryItems = realm.where(RealmHistoryItem.class).findAll();
            realm.beginTransaction();

            // Compile results

            output += "identifier,time,skip\n";
            for(int i = 0; i < realmHistoryItems.size(); i++) {
                RealmHistoryItem item = realmHistoryItems.get(i);

                String line =  "\"" + item.getIdentifier() + "\",\"" + item.getTime() + "\"";

                try {
                    JSONObject other = new JSONObject(item.getJsonOther());

                    boolean skip = other.optBoolean("skip", false);
                    if(skip) {
                        //skip
                        line += ",\"0\"";
                    } else {
                        line += ",\"1\"";
                    }

                } catch (JSONException e) {
                    line += ",\"0\"";
                }
                line += "\n";
                output += line;
            }
            realm.cancelTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return output;
    }

    /**
     * Returns ARFF text for the last numOfWeeks weeks. Each row holds the sine and cosine of the
     * weekday and hour angles, followed by the launch identifier. Only identifiers launched within
     * the last seven days are kept, and these also form the nominal class list in the header.
     */
    public String getTrainingData(int numOfWeeks) {
        ArrayList<RealmHistoryItem> realmHistoryTemp = new ArrayList<>();
        ArrayList<String> uniqueLaunches = new ArrayList<>();

        String trainingDataHeader = "";
        String trainingData = "";

        Log.d(TAG, "getTrainingData backup Starting " + System.currentTimeMillis());

        Realm realm = null;
        try {
            realm = Realm.getInstance(App.get());

            // 604800 is the number of seconds in a week, and the L keeps the product in long
            // arithmetic. For numOfWeeks = 4 the window starts 2,419,200,000 ms before now.
            long timestamp = System.currentTimeMillis() - 604800L * numOfWeeks * 1000;
            RealmResults<RealmHistoryItem> realmHistoryItems = realm.where(RealmHistoryItem.class).between("time", timestamp, System.currentTimeMillis()).findAll();
            realm.beginTransaction();

            Log.d(TAG, "getTrainingData backup Get done, looping " + System.currentTimeMillis());
            // Loop all items and make sure to get all unique launches items for this period (both training and test data will have these identifiers)
            for(int i = 0; i < realmHistoryItems.size(); i++) {
                RealmHistoryItem item = realmHistoryItems.get(i);
                long time = item.getTime();
                String identifier = item.getIdentifier();

                // 604800000 ms is seven days. Older rows still appear in the output if their
                // identifier was also launched within the last week, because the second loop
                // filters by identifier only.
                if(System.currentTimeMillis() - time < 604800000 ) { // within 1 week
                    if(!uniqueLaunches.contains(identifier)) {
                        uniqueLaunches.add(identifier);
                    }
                }
            }

            // Loop again and filter out items we are interested in
            for(int i = 0; i < realmHistoryItems.size(); i++) {
                RealmHistoryItem item = realmHistoryItems.get(i);
                String identifier = item.getIdentifier();

                if(uniqueLaunches.contains(identifier)) {
                    realmHistoryTemp.add(item);
                }
            }

            Log.d(TAG, "getTrainingData backup Collected from realm " + System.currentTimeMillis());

            for (RealmHistoryItem item : realmHistoryTemp) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(item.getTime()));

                // DAY_OF_WEEK runs from 1 (Sunday) to 7 and HOUR_OF_DAY from 0 to 23. For Tuesday
                // at 23:00 the day angle is 6.28*3/7 = 2.69 and the hour angle is 6.28*23/24 =
                // 6.02.
                double dayOfWeekSin = 6.28 * calendar.get(Calendar.DAY_OF_WEEK)/7;
                double dayOfWeekCos = 6.28 * calendar.get(Calendar.DAY_OF_WEEK)/7;
                double timeOfDaySin = 6.28 * calendar.get(Calendar.HOUR_OF_DAY)/24;
                double timeOfDayCos = 6.28 * calendar.get(Calendar.HOUR_OF_DAY)/24;

                trainingData += Math.sin(dayOfWeekSin) + "," +  Math.cos(dayOfWeekCos) + "," +  Math.sin(timeOfDaySin) + "," +  Math.cos(timeOfDayCos) + "," + item.getIdentifier();
                trainingData += "\n";
            }
            realm.cancelTransaction();

        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        trainingDataHeader += "@relation launches\n\n";
        trainingDataHeader += "@attribute dayofweek_sin numeric\n";
        trainingDataHeader += "@attribute dayofweek_cos numeric\n";
        trainingDataHeader += "@attribute hourofday_sin numeric\n";
        trainingDataHeader += "@attribute hourofday_cos numeric\n";
        // The class values are listed in the order each identifier was first met in the query
        // results. Every row's identifier is in this set, because rows were filtered by it.
        trainingDataHeader += "@attribute launchitem {" + TextUtils.join(", ", uniqueLaunches) + "}\n\n";
        trainingDataHeader += "@data\n";

        trainingData = trainingDataHeader + trainingData;

        return trainingData;
    }


    /**
     * Uses the whole history instead of a window. Each row holds the raw DAY_OF_WEEK (1-7) and
     * HOUR_OF_DAY (0-23), then one 0/1 column for each identifier launched in the last seven days.
     * With identifiers A and B, a launch of B on a Monday at 09:00 gives the row "2,9,0,1" under
     * the header "dayofweek,hourofday,A,B".
     */
    public String getTrainingDataOneHotEncoded() {
        ArrayList<RealmHistoryItem> realmHistoryTemp = new ArrayList<>();
        ArrayList<String> uniqueValues = new ArrayList<>();

        String trainingDataHeader = "dayofweek,hourofday";
        String trainingData = "";

        Log.d(TAG, "getTrainingData backup Starting " + System.currentTimeMillis());

        Realm realm = null;
        try {
            realm = Realm.getInstance(App.get());

            RealmResults<RealmHistoryItem> realmHistoryItems = realm.where(RealmHistoryItem.class).findAll();
            realm.beginTransaction();

            Log.d(TAG, "getTrainingData backup Get done, looping " + System.currentTimeMillis());
            // Loop all items and make sure to get all unique launches items for this period (both training and test data will have these identifiers)
            for(int i = 0; i < realmHistoryItems.size(); i++) {
                RealmHistoryItem item = realmHistoryItems.get(i);
                long time = item.getTime();
                String identifier = item.getIdentifier();

                if(System.currentTimeMillis() - time < 604800000 ) { // within 1 week
                    if(!uniqueValues.contains(identifier)) {
                        uniqueValues.add(identifier);
                    }
                }
            }

            // Loop again and filter out items we are interested in
            for(int i = 0; i < realmHistoryItems.size(); i++) {
                RealmHistoryItem item = realmHistoryItems.get(i);
                String identifier = item.getIdentifier();

                if(uniqueValues.contains(identifier)) {
                    realmHistoryTemp.add(item);
                }
            }

            Log.d(TAG, "getTrainingData backup Collected from realm " + System.currentTimeMillis());

            // Header columns follow the same order as uniqueValues, which the per-row loop below
            // also walks, so each flag lines up with its column.
            for (String s : uniqueValues) {
                trainingDataHeader += "," + s;
            }
            trainingDataHeader += "\n";

            for (RealmHistoryItem item : realmHistoryTemp) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(item.getTime()));

                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

                trainingData += dayOfWeek + "," +  hourOfDay;

                for (String s : uniqueValues) {
                    if(item.getIdentifier().equals(s)) {
                        trainingData += ",1";
                    } else {
                        trainingData += ",0";
                    }
                }
                trainingData += "\n";
            }
            realm.cancelTransaction();

        } finally {
            if (realm != null) {
                realm.close();
            }
        }


        trainingData = trainingDataHeader + trainingData;

        return trainingData;
    }



    public List<RealmString> getRealmStrings(Activity activity) {
        List<RealmString> realmStringList = new ArrayList<>();
        Realm realm = null;

        try {
            realm = Realm.getInstance(activity);

            RealmResults<RealmString> realmStrings = realm.where(RealmString.class).findAll();
            realm.beginTransaction();

                // Compile results
                for(int i = 0; i < realmStrings.size(); i++) {
                    RealmString realmString = realmStrings.get(i);
                    int count = realmString.getClickCount();
                    String identifier = realmString.getIdentifier();
                    String item = realmString.getItem();
                    int type = realmString.getType();

                    // A copy, since the Realm's own objects are not to be read once it is closed.
                    RealmString copy = new RealmString();
                    copy.setClickCount(count);
                    copy.setIdentifier(identifier);
                    copy.setItem(item);
                    copy.setType(type);
                    realmStringList.add(copy);
                }
                realm.cancelTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return realmStringList;
    }

    /**
     * Returns null when no RealmString has this identifier, when its type is not APPS, CONTACTS or
     * SHORTCUT, or when its stored item text is not valid JSON.
     */
    public static LaunchItem getLaunchItem(String identifier) {
        LaunchItem item = null;
        Realm realm = null;

        try {
            realm = Realm.getInstance(App.get());

            final RealmString realmItem = realm.where(RealmString.class).equalTo("identifier", identifier).findFirst();

            if (realmItem != null) {

                try {
                    JSONObject jsonObject = new JSONObject(realmItem.getItem());
                    if (realmItem.getType() == LaunchItem.APPS) {
                        item = new AppInfo().load(jsonObject);
                    } else if (realmItem.getType() == LaunchItem.CONTACTS) {
                        item = new ContactInfo().load(jsonObject);
                    } else if (realmItem.getType() == LaunchItem.SHORTCUT) {
                        item = new ShortcutInfo().load(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return item;
    }

    /**
     * Counts history rows per identifier, orders the identifiers by descending count, and loads
     * the stored item for each. An item is kept only when its type matches filter, or when filter
     * is APPSCONTACTS. Identifiers with no RealmString, or with unparseable JSON, are passed over.
     */
    public static ArrayList<LaunchItem> getTopLaunchItems(Context context, int limit, int filter) {
        ArrayList<LaunchItem> launchItems = new ArrayList<>();
        Realm realm = null;

        try {
            realm = Realm.getInstance(context);

            RealmResults<RealmHistoryItem> realmHistoryItems = realm.where(RealmHistoryItem.class).findAll();


            HashMap<String, Integer> map = new HashMap<>();
            ValueComparator bvc = new ValueComparator(map);
            TreeMap<String, Integer> sorted_map = new TreeMap<>(bvc);

            // For example, history rows a, b, a give the counts {a=2, b=1}, so a is visited before
            // b.
            for (RealmHistoryItem item : realmHistoryItems) {
                if (!map.containsKey(item.getIdentifier())) {
                    map.put(item.getIdentifier(), 1);
                } else {
                    map.put(item.getIdentifier(), map.get(item.getIdentifier())+1);
                }
            }

            sorted_map.putAll(map);

            Iterator it = sorted_map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                final RealmString realmItem = realm.where(RealmString.class).equalTo("identifier", "" + pair.getKey()).findFirst();

                if (realmItem != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(realmItem.getItem());
                        if (realmItem.getType() == LaunchItem.APPS) {
                            if (filter == LaunchItem.APPSCONTACTS || filter == LaunchItem.APPS) {
                                launchItems.add(new AppInfo().load(jsonObject));
                            }
                        } else if (realmItem.getType() == LaunchItem.CONTACTS) {
                            if (filter == LaunchItem.APPSCONTACTS || filter == LaunchItem.CONTACTS) {
                                launchItems.add(new ContactInfo().load(jsonObject));
                            }
                        } else if (realmItem.getType() == LaunchItem.SHORTCUT) {
                            if (filter == LaunchItem.APPSCONTACTS || filter == LaunchItem.SHORTCUT) {
                                launchItems.add(new ShortcutInfo().load(jsonObject));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after each entry, whether or not it added an item: with limit 3 the loop
                // stops as soon as the third item is added.
                if(launchItems.size() + 1 > limit) {
                    break;
                }

                it.remove();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return launchItems;
    }

    // Orders keys by descending value in the base map
    static class ValueComparator implements Comparator<String> {
        /**
         * Holds a reference to the live map rather than a copy, so the counts must be complete
         * before any key is put into the TreeMap that uses this comparator.
         */
        Map<String, Integer> base;
        public ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

}
