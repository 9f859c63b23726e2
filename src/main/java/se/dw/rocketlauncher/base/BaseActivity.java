package se.dw.rocketlauncher.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import se.dw.rocketlauncher.R;

/**
 * Sets the subclass's layout in onCreate, so subclasses can look up views right after
 * super.onCreate. A view R.id.toolbar in the layout is kept for getToolbar; it is not made the
 * action bar, which would take the MENU key before onKeyUp.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    protected abstract int getLayoutResource();

    /**
     * Null when the layout has no toolbar.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
