/*
 * Installs five apps through TestHost, starts the home activity, draws its whole window into a
 * bitmap saved as target/start.png, then prints each pager page title and each item App.items
 * returns in sorted order. Nothing is asserted; the picture and the console lines are the output.
 */
package se.dw.rocketlauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;


/**
 * Starts the launcher's home screen the way Android does (MAIN + HOME)
 * with a few apps installed, lets it settle, writes target/start.png and prints what it shows.
 * Run: mvn -B -ntp test -Dtest=HomeScreenStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenStart {

    /**
     * JUnit runs this after the test whether it passed or failed; the clean-up itself is in
     * TestHost.
     */
    @After
    public void finishBackgroundWork() {
        TestHost.finishBackgroundWork();
    }

    @Test
    public void start() throws Exception {
        // Each pair is package name then label, read as app[0] and app[1]. All five are installed
        // before startHome, which is called only once afterwards.
        for (String[] app : new String[][] {{"com.example.calculator", "Calculator"}, {"com.example.camera", "Camera"},
                {"com.example.calendar", "Calendar"}, {"com.example.maps", "Maps"}, {"com.example.music", "Music"}}) {
            TestHost.installApp(app[0], app[1]);
        }
        Main main = TestHost.startHome();

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a window not yet measured would give
        // zero and createBitmap would throw. Real pixels come out only because the class runs in
        // native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // mkdirs returns false when target already exists, which is harmless; without the
        // directory the FileOutputStream would throw.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("page " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        for (LaunchItem item : App.items.getAllSorted()) {
            System.out.println("item: " + item.getTitle() + " (" + item.getIdentifier() + ")");
        }
        System.out.println("screen written to target/start.png");
    }
}
