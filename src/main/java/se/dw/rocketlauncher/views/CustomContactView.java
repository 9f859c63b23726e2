package se.dw.rocketlauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container for a contact's details in activity_details. Its content comes from the layout.
 */
public class CustomContactView extends FrameLayout {

    public CustomContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
