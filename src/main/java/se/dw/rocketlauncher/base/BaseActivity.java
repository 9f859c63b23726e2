package se.dw.rocketlauncher.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import se.dw.rocketlauncher.R;

/**
 * Sets the subclass's layout in onCreate, so subclasses can look up views right after
 * super.onCreate. A layout with a view R.id.toolbar gets it as the support action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected abstract int getLayoutResource();

    /**
     * Null when the layout has no toolbar.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
