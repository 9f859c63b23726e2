/*
 * ShortcutContainerInfo.setHostView calls setItemInfo, which gives this view a back reference to
 * its info. From then on the info holds the launch item and this view mirrors it. setLaunchItem
 * writes through to the info and then redraws, so the two stay in step.
 */
package se.dw.rocketlauncher.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.views.LaunchItemView;

/**
 * Shows a ShortcutContainerInfo's launch item as an icon with its title; a tap launches it. It is
 * also a drop target: Main merges a shortcut dropped on it into a folder.
 */
public class ShortcutContainerView extends LinearLayout {
    /**
     * Null until setItemInfo runs. getLaunchItem and setLaunchItem read it without a check, so
     * both require setItemInfo to have run.
     */
    private ShortcutContainerInfo info;
    private final LaunchItemView icon;
    private final TextView name;

    public ShortcutContainerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_shortcut, this, true);
        icon = (LaunchItemView) findViewById(R.id.shortcut_icon);
        name = (TextView) findViewById(R.id.shortcut_name);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shortcut with no launch item ignores taps.
                if (getLaunchItem() != null) getLaunchItem().onClick(App.get().getMain(), 0);
            }
        });
    }

    void setItemInfo(ShortcutContainerInfo info) {
        this.info = info;
        show(info.getLaunchItem());
    }

    public ShortcutContainerInfo getItemInfo() {
        return info;
    }

    public LaunchItem getLaunchItem() {
        return info.getLaunchItem();
    }

    public void setLaunchItem(LaunchItem item) {
        info.setLaunchItem(item);
        show(item);
    }

    /**
     * A null item clears the title; the null is passed on to icon.setup as it is.
     */
    private void show(LaunchItem item) {
        icon.setup(item);
        name.setText(item == null ? "" : item.getTitle());
    }
}
