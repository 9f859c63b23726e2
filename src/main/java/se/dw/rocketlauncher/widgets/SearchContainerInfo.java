package se.dw.rocketlauncher.widgets;

import se.dw.rocketlauncher.App;

/**
 * The built-in search box: a full row wide, one cell high, narrowed or widened sideways only.
 */
public class SearchContainerInfo extends ItemInfo {
    public final String identifier;

    public SearchContainerInfo() {
        // Random like FolderContainerInfo's, so uniqueness is not guaranteed.
        this("s" + Math.random() * 100000);
        this.width = Math.max(1, App.cellCountX);
        this.resizeableHorizontal = true;
    }

    public SearchContainerInfo(String identifier) {
        this.identifier = identifier;
    }
}
