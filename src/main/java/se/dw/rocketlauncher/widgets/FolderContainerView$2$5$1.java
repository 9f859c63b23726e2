package se.dw.rocketlauncher.widgets;

import android.view.View;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.DragCallback;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.persistance.WidgetPersistance;

class ShortcutDragCallback implements DragCallback {

    final ShortcutContainerInfo info;
    final LaunchItem item;
    final FolderContainerView$2$5 outer;

    ShortcutDragCallback( FolderContainerView$2$5 outer, LaunchItem item, ShortcutContainerInfo info) {
        this.outer = outer;
        this.item = item;
        this.info = info;
    }

    /**
     * Removing the item can collapse or delete the folder, as in removeLaunchItem.
     */
    @Override
    public void onDelete(final boolean toHide) {
        outer.this$1.this$0.removeLaunchItem(item);
        Utilities.showSnackbar(R.string.shortcut_uninstalled);
    }

    @Override
    public boolean onMove(final int screen, final int x, final int y) {
        // The drop coordinates are written into info before it is persisted and attached on the
        // target screen.
        info.x = x;
        info.y = y;

        WidgetPersistance.addDesktopAppWidget(screen, info);
        App.get().getWidgetFragment(screen).attachWidget(info);
        return false;
    }

    @Override
    public void onDetails() {

    }

    @Override
    public void onDragStart(final View v) {

    }

    @Override
    public void onDragEnd(final View v) {

    }
}
