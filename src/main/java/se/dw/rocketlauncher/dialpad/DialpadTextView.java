package se.dw.rocketlauncher.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Digit label of a dialpad key. The pad finds these by type to recolour them and to read a key's
 * digit.
 */
public class DialpadTextView extends TextView {

    public DialpadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
