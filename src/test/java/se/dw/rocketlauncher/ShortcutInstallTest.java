/*
 * Robolectric tests that send the INSTALL_SHORTCUT broadcast another app would send and check what
 * the launcher does with it. Before each test a local IconService starts on a free port, and the
 * "iconservice" preference points the app at it; after each test the background work is drained
 * and the servers are stopped. The web-link test also runs its own page server and follows the
 * icon from the page into the item, shortcuts.json and the grid. The helpers work as a chain:
 * install sends the broadcast and waits for storage, gridView polls the view tree through find
 * until the cell appears, and item reads App.items directly.
 */
package se.dw.rocketlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import iconservice.IconService;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.objects.GridAdapter;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.objects.launchitem.ShortcutInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other apps' shortcut install broadcasts (INSTALL_SHORTCUT): web links get their page's icon, app shortcuts the app's. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutInstallTest {
    private final IconService icons = new IconService();
    private HttpServer site;

    @Before
    public void pointAtIconStandIn() throws Exception {
        // start(0) binds a free port and returns it, so the service URL is written with the real
        // port, before any test starts the home screen.
        App.get().getSharedPreferences().edit().putString("iconservice", "http://127.0.0.1:" + icons.start(0) + "/").commit();
    }

    @After
    public void stopServers() {
        // Background work is drained while both servers still answer, so a lookup still in flight
        // runs against live servers.
        TestHost.finishBackgroundWork();
        icons.stop();
        // Only the web-link test creates site; in the other tests it stays null.
        if (site != null) site.stop(0);
    }

    @Test
    public void webLinkGetsThePagesIconIsStoredShownAndOpensTheLink() throws Exception {
        // Port 0 takes a free port; the base URL on the next lines reads it back.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><head><link rel=\"apple-touch-icon\" href=\"/img/touch.png\"></head></html>".getBytes("UTF-8");
            // The content length is the byte count of the UTF-8 page, not its character count.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        site.start();
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        Main main = TestHost.startHome();

        install("News", new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/news")));

        View view = gridView(main, "News");
        // The in-memory item and the first entry of the stored JSON file must both hold the
        // resolved icon URL.
        assertEquals(base + "/img/touch.png", item("News").getIconPath().toString());
        String stored = new String(Files.readAllBytes(App.get().getFileStreamPath("shortcuts.json").toPath()), "UTF-8");
        assertEquals(base + "/img/touch.png", new JSONArray(stored).getJSONObject(0).getString("iconuri"));
        view.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "/news", opened.getDataString());
    }

    @Test
    public void appShortcutGetsTheAppsIconAndStartsItsIntent() throws Exception {
        TestHost.installApp("com.example.mail", "Mail");
        // This 8x8 red bitmap replaces the 48x48 one installApp registered, so a match below shows
        // the shortcut took the app's current icon.
        Bitmap appIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        appIcon.eraseColor(Color.RED);
        shadowOf(App.get().getPackageManager()).setApplicationIcon("com.example.mail", new BitmapDrawable(App.get().getResources(), appIcon));
        Main main = TestHost.startHome();
        Intent compose = new Intent("com.example.mail.COMPOSE").setComponent(new ComponentName("com.example.mail", "com.example.mail.Compose"));

        install("Compose", compose);

        View view = gridView(main, "Compose");
        // For an app shortcut, the icon path is a local file that is decoded from disk.
        Bitmap icon = BitmapFactory.decodeFile(item("Compose").getIconPath().getPath());
        assertTrue(icon.sameAs(appIcon));
        view.performClick();
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(compose.filterEquals(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void broadcastWithoutIntentIsIgnored() {
        TestHost.startHome();

        install("Nothing", null);

        // The launcher must show this toast and must neither create shortcuts.json nor add any
        // ShortcutInfo.
        assertEquals("Shortcut intent", ShadowToast.getTextOfLatestToast());
        assertFalse(App.get().getFileStreamPath("shortcuts.json").exists());
        for (LaunchItem item : App.items.getAll()) assertFalse(item instanceof ShortcutInfo);
    }

    /** Sends the request the way another app does, then waits for the icon lookup and the reload. */
    private static void install(String name, Intent launch) {
        Intent request = new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra("android.intent.extra.shortcut.NAME", name);
        if (launch != null) request.putExtra("android.intent.extra.shortcut.INTENT", launch);
        App.get().sendBroadcast(request);
        TestHost.settle();
        // a web link's icon is looked up on a background thread: wait until the shortcut is stored
        for (int i = 0; i < 30 && launch != null && !App.get().getFileStreamPath("shortcuts.json").exists(); i++) TestHost.settle();
    }

    /** The launcher's item with this title (the grid's source). */
    private static LaunchItem item(String title) {
        // The first item with an equal title wins.
        for (LaunchItem item : App.items.getAll()) if (item.getTitle().equals(title)) return item;
        return null;
    }

    /** The grid cell showing the item with this title, once the reload has shown it. */
    private static View gridView(Main main, String title) {
        View found = null;
        // The loop tries up to 10 settles and stops at the first match.
        for (int i = 0; i < 10 && found == null; i++) {
            TestHost.settle();
            found = find(main.getWindow().getDecorView(), title);
        }
        assertNotNull(title + " not in the grid", found);
        return found;
    }

    private static View find(View view, String title) {
        // Only a RecyclerView backed by a GridAdapter is searched by item title; any other
        // RecyclerView falls to the ViewGroup branch and is walked like any other view.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof GridAdapter) {
            RecyclerView grid = (RecyclerView) view;
            for (int i = 0; i < grid.getChildCount(); i++) {
                // A child that is not bound or is being removed gives a negative position, and the
                // check skips it.
                int position = grid.getChildAdapterPosition(grid.getChildAt(i));
                if (position >= 0 && ((GridAdapter) grid.getAdapter()).getItem(position).getTitle().equals(title)) {
                    // The inner launch-item view is returned, because that is the one the tests
                    // click, not the cell's root.
                    return grid.getChildAt(i).findViewById(R.id.gv_launchitemview);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, and the first match found ends it.
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }
}
