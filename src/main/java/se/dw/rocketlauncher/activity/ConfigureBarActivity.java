/*
 * Shows the bar configuration layout and adds no behaviour beyond inflating it.
 */
package se.dw.rocketlauncher.activity;

import android.app.Activity;
import android.os.Bundle;

import se.dw.rocketlauncher.R;

public class ConfigureBarActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configbar);
    }
}
