/*
 * Robolectric tests for the launcher's core. Clicking an AppInfo must start its package, raise a
 * per-app click counter in shared preferences and leave a Realm history row. An item written to
 * Realm by hand must be found by its identifier until the Realm file is deleted. A null filter
 * must fall back to match-all, and sorting must rank T9 matches by where they fall in the title.
 */
package se.dw.rocketlauncher;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.regex.Pattern;

import io.realm.Realm;
import se.dw.rocketlauncher.objects.launchitem.AppInfo;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.LaunchItemList;
import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The core the launcher runs on: launching counts and records, the item store, the T9 filter rule. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void launchingAnAppStartsItCountsTheClickAndWritesHistory() {
        AppInfo app = TestHost.installApp("com.example.calculator", "Calculator");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        app.onClick(activity, 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.calculator", started.getComponent().getPackageName());
        // The counter key is "click-" plus the item's identifier, and the identifier is "app-"
        // plus the package; the history query below uses that same identifier.
        assertEquals(1, App.get().getSharedPreferences().getInt("click-app-com.example.calculator", 0));
        Realm realm = Realm.getInstance(App.get());
        // The finally block closes the Realm instance even when an assertion fails.
        try {
            RealmHistoryItem row = realm.where(RealmHistoryItem.class).equalTo("identifier", "app-com.example.calculator").findFirst();
            assertNotNull(row);
            assertEquals(LaunchItem.APPS, row.getType());
        } finally {
            realm.close();
        }
    }

    @Test
    public void storedItemOutlivesTheRealmInstanceUntilTheFileIsDeleted() throws Exception {
        AppInfo app = new AppInfo("com.example.maps");
        app.title = "Maps";
        Realm realm = Realm.getInstance(App.get());
        realm.beginTransaction();
        // The row is built by hand: the item's identifier, its save() result as text, and its
        // type.
        RealmString stored = realm.createObject(RealmString.class);
        stored.setIdentifier(app.getIdentifier());
        stored.setItem(app.save().toString());
        stored.setType(LaunchItem.APPS);
        realm.commitTransaction();
        // Closing before the lookup means the title below is read back from the stored row, not
        // from this instance.
        realm.close();

        LaunchItem found = LaunchItem.getLaunchItemForIdentifier(App.get(), "app-com.example.maps");
        assertEquals("Maps", found.getTitle());

        // Once the file is gone, the same lookup finds no row and returns null.
        Realm.deleteRealmFile(App.get());
        assertNull(LaunchItem.getLaunchItemForIdentifier(App.get(), "app-com.example.maps"));
    }

    @Test
    public void filterFallsBackToMatchAllAndSortPutsExactAndPrefixMatchesFirst() {
        // With no filter set, getFilter hands back a match-all ".*" pattern.
        App.get().setFilter(null);
        assertEquals(".*", App.get().getFilter().pattern());

        LaunchItemList list = new LaunchItemList();
        ArrayList<LaunchItem> items = new ArrayList<>();
        for (String title : new String[] {"Arca", "Dog", "Cab", "Ca"}) {
            AppInfo item = new AppInfo("com.example." + title.toLowerCase());
            item.title = title;
            items.add(item);
        }
        list.setAll(items);
        // the pad's pattern for the keys 2 2
        App.get().setFilter(Pattern.compile(".*[2abc][2abc].*"));
        // "Ca" is a whole two-key match, "Cab" starts with one and "Arca" holds one only after
        // "Ar". The test expects that order and asserts nothing about "Dog", which has no match.
        list.sort();

        assertEquals("Ca", list.getAll().get(0).getTitle());
        assertEquals("Cab", list.getAll().get(1).getTitle());
        assertEquals("Arca", list.getAll().get(2).getTitle());
    }
}
