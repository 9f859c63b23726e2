/*
 * Plain data holder for a package entry, with public fields for its names, label, icon, widget
 * provider and URI; number starts at 0, and toString gives PAC: followed by the package name.
 */
package se.dw.rocketlauncher.objects;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class Pac {

    public String packageName;
    public String name;
    public String classname;
    public String label;
    public int number = 0;
    public Drawable icon;
    public AppWidgetProviderInfo widgetprovider;
    public Uri uri;

    public Pac() {

    }

    @Override
    public String toString() {
        return "PAC:" + packageName;
    }
}
