package se.dw.rocketlauncher.widgets;

import android.appwidget.AppWidgetHostView;

/**
 * A bound system app widget. Its host view is created by the LauncherAppWidgetHost.
 */
public class LauncherAppWidgetInfo extends ItemInfo {
    public final int appWidgetId;

    public LauncherAppWidgetInfo(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public AppWidgetHostView getHostView() {
        return (AppWidgetHostView) hostView;
    }
}
