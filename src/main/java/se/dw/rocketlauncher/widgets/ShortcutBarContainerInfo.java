package se.dw.rocketlauncher.widgets;

import se.dw.rocketlauncher.App;

/**
 * The built-in shortcut bar: a full row wide, one cell high, narrowed or widened sideways only.
 */
public class ShortcutBarContainerInfo extends ItemInfo {
    public final String identifier;

    public ShortcutBarContainerInfo() {
        // Random like FolderContainerInfo's, so uniqueness is not guaranteed.
        this("b" + Math.random() * 100000);
        this.width = Math.max(1, App.cellCountX);
        this.resizeableHorizontal = true;
    }

    public ShortcutBarContainerInfo(String identifier) {
        this.identifier = identifier;
    }
}
