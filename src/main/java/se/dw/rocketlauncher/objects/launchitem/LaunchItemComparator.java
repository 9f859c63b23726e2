/*
 * Orders launch items by relevance, highest first. Each score is the click count, plus the
 * temporary search modifier when enabled, plus the additional count, and ties fall back to a
 * case-sensitive title comparison. For example, 5+2=7 ranks before 3+2+0=5.
 */
package se.dw.rocketlauncher.objects.launchitem;

import java.util.Comparator;

class LaunchItemComparator implements Comparator<LaunchItem> {

    private boolean wModifier = false;

    public LaunchItemComparator(boolean withModifer) {
        wModifier = withModifer;
    }

    @Override
    public int compare(LaunchItem a, LaunchItem b) {
        int aMod = a.getClickCount();
        int bMod = b.getClickCount();

        if (wModifier) {
            aMod = a.getClickCount() + a.getClickmodifier();
            bMod = b.getClickCount() + b.getClickmodifier();
        }

        aMod += a.getClickCountAdditional();
        bMod += b.getClickCountAdditional();

        // Higher counts first
        int c = bMod - aMod;

        if (c == 0) return a.getTitle().compareTo(b.getTitle());

        return c;
    }
}
