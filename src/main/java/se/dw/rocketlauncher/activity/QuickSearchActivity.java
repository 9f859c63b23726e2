/*
 * Quick search screen whose only code returns its layout resource to BaseActivity through
 * getLayoutResource.
 */
package se.dw.rocketlauncher.activity;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.base.BaseActivity;

public class QuickSearchActivity extends BaseActivity {
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_quicksearch;
    }
}
