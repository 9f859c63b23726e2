/*
 * Orders items alphabetically by title, ignoring case under the device's default locale.
 */
package se.dw.rocketlauncher.objects.launchitem;

import java.util.Comparator;
import java.util.Locale;

public class LaunchItemNameComparator implements Comparator<LaunchItem> {
    @Override
    public int compare(LaunchItem a, LaunchItem b) {
        return a.getTitle().toLowerCase(Locale.getDefault()).compareTo(b.getTitle().toLowerCase(Locale.getDefault()));
    }
}
