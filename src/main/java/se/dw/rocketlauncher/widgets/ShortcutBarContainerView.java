/*
 * Builds the bar in setup. RealmHelper is asked for the top launch items, one fewer than the
 * column count. Each item becomes an equal-weight LaunchItemView that launches through Main when
 * tapped, and a configure button goes last. Every child passes its long press to the bar's own
 * performLongClick, so a listener set on the bar sees a press anywhere on it. setup may be called
 * again: it clears the old children first.
 */
package se.dw.rocketlauncher.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.activity.ConfigureBarActivity;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.RealmHelper;
import se.dw.rocketlauncher.views.LaunchItemView;

/**
 * A row of the most launched items, one per column but the last, which holds a button that opens
 * ConfigureBarActivity. A long press anywhere on the bar counts as a long press on the bar.
 */
public class ShortcutBarContainerView extends LinearLayout {
    private String identifier;

    /**
     * Shared by every child. It returns the bar's performLongClick result, so a child's long press
     * is consumed only when the bar handles it.
     */
    private final OnLongClickListener passLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return performLongClick();
        }
    };

    public ShortcutBarContainerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.shape_widget_bar);
    }

    public void setup(String identifier) {
        this.identifier = identifier;
        // Repeated setup calls rebuild the row instead of appending to it.
        removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.widget_bar_padding);
        // Asks for cellCountX - 1 items, at least 1. With 5 columns that is 4 icons plus the
        // button. With 1 or 0 columns it still asks for one.
        for (final LaunchItem item : RealmHelper.getTopLaunchItems(getContext(), Math.max(1, App.cellCountX - 1), LaunchItem.APPSCONTACTS)) {
            LaunchItemView icon = new LaunchItemView(getContext());
            icon.setPadding(padding, padding, padding, padding);
            icon.setup(item);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(App.get().getMain(), 0);
                }
            });
            icon.setOnLongClickListener(passLongClick);
            // Width 0 with weight 1 splits the width left after the button evenly among the icons.
            addView(icon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        ImageView configure = new ImageView(getContext());
        configure.setImageResource(R.drawable.ic_more_horiz_24px);
        configure.setPadding(padding, padding, padding, padding);
        configure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ConfigureBarActivity.class)
                        .putExtra("identifier", ShortcutBarContainerView.this.identifier));
            }
        });
        configure.setOnLongClickListener(passLongClick);
        // The unweighted button is measured before the weighted icons, so it keeps its natural
        // width.
        addView(configure, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
