/*
 * Base for fragments that hold widgets on one screen. Subclasses must say whether there is space
 * and attach an ItemInfo, while the provider, removal, drag, reload and update hooks do nothing
 * here and can be overridden. The title is the home page string, and inFocus only records the flag
 * for subclasses to read.
 */
package se.dw.rocketlauncher.base;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.activity.Main;
import se.dw.rocketlauncher.widgets.ItemInfo;

public abstract class BaseWidgetFragment extends BaseFragment {

    protected String TAG = "BaseWidgetFragment";

    public int screen = -1;

    protected boolean inFocus = false;

    @Override
    public String getTitle() {
        return App.get().getString(R.string.frag_home);
    }

    @Override
    public void inFocus(boolean inFocus) {
        this.inFocus = inFocus;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void setScreen(String TAG, int screen) {
        this.screen = screen;
        // The tag gets the screen number appended, e.g. a tag plus screen 2 gives tag2; screen
        // stays -1 until this runs.
        this.TAG = TAG + screen;
    }

    public abstract boolean hasSpace();

    public abstract ItemInfo attachWidget(final ItemInfo i);

    public void addProvider(Main main, AppWidgetHost appWidgetHost, AppWidgetManager appWidgetManager, AppWidgetProviderInfo providerInfo) {
    }

    public void removeItemInfo(ItemInfo itemInfo) {
    }

    public void dragPickedupItem() {
    }

    public void dragDroppedItem() {
    }

    public void reloadWidgets() {
    }

    @Override
    public void update() {

    }

}
