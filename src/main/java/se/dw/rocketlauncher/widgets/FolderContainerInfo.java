/*
 * Grid item data for a 1x1 folder, keyed by a string identifier. setupHostView builds a
 * FolderContainerView and attaches it through setHostView, which also hands the identifier to the
 * view. Equality and toString depend only on the identifier.
 */
package se.dw.rocketlauncher.widgets;

import android.app.Activity;
import android.view.View;

public class FolderContainerInfo extends ItemInfo {
    public final String identifier;

    @Override
    public FolderContainerView getHostView() {
        return (FolderContainerView) hostView;
    }

    /**
     * The cast means a view that is not a FolderContainerView throws ClassCastException before
     * anything is stored.
     */
    @Override
    public void setHostView(View hostView) {
        ((FolderContainerView) hostView).setIdentifier(identifier);
        this.hostView = hostView;
    }

    public FolderContainerInfo() {
        // Gives "f" followed by a random double below 100000, for example "f4213.57…".
        identifier = "f" + Math.random() * 100000;
        this.width = 1;
        this.height = 1;
    }

    public FolderContainerInfo(String identifier) {
        this.identifier = identifier;
        this.width = 1;
        this.height = 1;
    }

    @Override
    public String toString() {
        return identifier;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof FolderContainerInfo && ((FolderContainerInfo) object).identifier.equals(this.identifier);
    }

    public void setupHostView(Activity activity) {
        FolderContainerView folderContainerView = new FolderContainerView(activity);
        folderContainerView.setup(identifier);
        setHostView(folderContainerView);
    }
}
