package se.dw.rocketlauncher.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A dialpad key: the digit and its letters. Keys type on click (DialPad.setup), so the
 * OnPressedListener that DialPad keeps is registered nowhere.
 */
public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(View v, boolean pressed);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
