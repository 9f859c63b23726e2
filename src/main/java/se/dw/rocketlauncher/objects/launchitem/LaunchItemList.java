/*
 * Holds the launcher's items and reorders them only when needed, which two timestamps track.
 * lastadd moves on every add or replace, and lastsort is set after each sort or reset to 0 by
 * setNeedToSort. With an active search filter, sort gives items temporary bonuses for matching the
 * typed text and sorts with those bonuses. It then clears them, so the next sort starts from click
 * counts alone.
 */
package se.dw.rocketlauncher.objects.launchitem;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import se.dw.rocketlauncher.App;

public class LaunchItemList {
    private ArrayList<LaunchItem> items = new ArrayList<>();

    private long lastadd = 0;
    public long lastsort = 0;

    private final String TAG = "LaunchItemList";

    public void clear() {
        this.items.clear();
        this.lastadd = 0;
    }

    public void add(LaunchItem item) {
        this.items.add(item);
        this.lastadd = System.currentTimeMillis();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later changes show here.
     */
    public void setAll(ArrayList<LaunchItem> items) {
        this.items = items;

        this.lastadd = System.currentTimeMillis();
    }

    public void listSortByRelevance(boolean wModifier) {
        Collections.sort(items, new LaunchItemComparator(wModifier));
    }

    public void sort() {
        if (isSortNeeded()) {
            long start = System.currentTimeMillis();
            Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Sorting is needed.");
            Pattern pattern;
            if (!App.get().getFilter().pattern().equals(".*")) {
                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Pattern is '"+App.get().getFilter().pattern()+"'.");
                pattern = App.get().getFilter();

                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Checking for Exact matches.");
                // Strips the wildcards from the filter to test whole-string equality; for example,
                // ".*cam.*" becomes "cam".
                Pattern exact = Pattern.compile(pattern.pattern().replace(".*", ""));
                for (LaunchItem item : items) {
                    // Titles are lowercased before matching. The abbreviation is tried only when
                    // the title does not match and the abbreviation has at least two characters.
                    if (exact.matcher(item.getTitle().toLowerCase()).matches()) {
                        item.addClickModifier(1);
                    } else if (!item.getAbbreviation().equals("") && item.getAbbreviation().length() > 1) {

                        if (exact.matcher(item.getAbbreviation().toLowerCase()).matches()) {
                            item.addClickModifier(1);
                            Log.i(TAG, item.getTitle() + " has abbreviation! " + item.getAbbreviation());
                        }
                    }
                }

                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Checking for items beginning with a match." );
                // Prefix test: "camera" matches "cam.*" and gets +1, while a title of exactly
                // "cam" passes both tests and ends with +2.
                Pattern partial = Pattern.compile(exact.pattern()+".*");
                for (LaunchItem item : items) {
                    if (partial.matcher(item.getTitle().toLowerCase()).matches()) {
                        item.addClickModifier(1);
                    }
                }

                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Sorting.." );

                listSortByRelevance(true);
                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Sorting done. Clearing modifiers." );
                // Modifiers are reset after the sort so they do not build up across searches.
                for (LaunchItem item : items) {
                    item.clearClickmodifier();
                }

            } else {

                Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. No pattern." );

                // Without a filter the comparator ignores modifiers; clearing them here keeps old
                // bonuses out of a later filtered sort.
                for (LaunchItem item : items) {
                    item.clearClickmodifier();
                }

                listSortByRelevance(false);
            }

            this.lastsort = System.currentTimeMillis();
            Log.d(TAG, "sort() " + (System.currentTimeMillis()-start) + "ms. Done." );
        } else {
            Log.d(TAG, "sort() No sorting is needed." );
        }
    }

    public ArrayList<LaunchItem> getAll() {
        return this.items;
    }

    /**
     * Sorts first if needed, then returns the internal list itself, so callers see the live order.
     */
    public ArrayList<LaunchItem> getAllSorted() {
        this.sort();
        return getAll();
    }

    /**
     * True when the list has never been sorted or an item was added after the last sort.
     */
    public boolean isSortNeeded() {
        return (lastsort < lastadd || lastsort == 0);
    }

    public void setNeedToSort() {
        this.lastsort = 0;
    }

    public int size() {
        return this.items.size();
    }

    public LaunchItem get(int position) {
        return this.items.get(position);
    }
}
