/*
 * A LinearLayout that inflates the settings_button layout into itself and keeps its icon and text
 * views. Every constructor calls setup, so the children exist however the view is created, from
 * code or from XML.
 */
package se.dw.rocketlauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;

import se.dw.rocketlauncher.R;

public class SettingsButton extends LinearLayout {

    private ImageView icon;
    private TextView text;
    private RippleView ripple_root;

    public SettingsButton(Context context) {
        super(context);
        setup();

    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();

    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the inflated views become children of this layout and the call
        // returns this view. The lookups below therefore search those new children.
        View root = inflater.inflate(R.layout.settings_button, this, true);

        icon = (ImageView) root.findViewById(R.id.sb_icon);
        text = (TextView) root.findViewById(R.id.sb_text);


    }

}
