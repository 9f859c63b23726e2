package se.dw.rocketlauncher.widgets;

import android.view.View;

import se.dw.rocketlauncher.objects.launchitem.LaunchItem;

/**
 * Lets a desktop item ask the page that holds it to change it.
 */
public interface WidgetListener {
    /** The folder has one item left and should become a plain shortcut to it */
    void replaceFolderWithShortcut(LaunchItem remaining);

    /** The item is empty and should be removed from the page */
    void deleteSelf();

    /** The item was long-pressed on an unlocked desktop and should start a drag */
    void onLongpress(View v);
}
