package se.dw.rocketlauncher.widgets;

import android.app.Activity;
import android.view.View;

import se.dw.rocketlauncher.objects.launchitem.LaunchItem;

/**
 * One launch item on the desktop, one cell in size. The item is kept here, so it survives until
 * a host view is made for it.
 */
public class ShortcutContainerInfo extends ItemInfo {
    private LaunchItem launchItem;

    @Override
    public ShortcutContainerView getHostView() {
        return (ShortcutContainerView) hostView;
    }

    @Override
    public void setHostView(View hostView) {
        // Any view other than ShortcutContainerView throws ClassCastException.
        ((ShortcutContainerView) hostView).setItemInfo(this);
        this.hostView = hostView;
    }

    public LaunchItem getLaunchItem() {
        return launchItem;
    }

    public void setLaunchItem(LaunchItem launchItem) {
        this.launchItem = launchItem;
    }

    public void setupHostView(Activity activity) {
        setHostView(new ShortcutContainerView(activity));
    }
}
