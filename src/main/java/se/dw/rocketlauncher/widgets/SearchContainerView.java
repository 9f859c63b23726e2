/*
 * Inflates widget_search into itself and, on any tap, starts QuickSearchActivity with the
 * identifier from setup as its "identifier" extra.
 */
package se.dw.rocketlauncher.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.activity.QuickSearchActivity;

/**
 * The search box on the desktop. A tap opens QuickSearchActivity.
 */
public class SearchContainerView extends LinearLayout {
    /**
     * Null until setup is called, so a tap before that sends a null extra.
     */
    private String identifier;

    public SearchContainerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.widget_search, this, true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, not when the listener is made, so a later setup
                // call changes what is sent.
                getContext().startActivity(new Intent(getContext(), QuickSearchActivity.class)
                        .putExtra("identifier", identifier));
            }
        });
    }

    public void setup(String identifier) {
        this.identifier = identifier;
    }
}
