package se.dw.rocketlauncher.widgets;

import android.view.View;

/**
 * One item on a desktop widget page: where it sits and how large it is, in cells, and the view
 * that shows it. Subclasses narrow getHostView to their own view type.
 */
public abstract class ItemInfo {
    /** Column, row, width and height in cells */
    public int x, y, width = 1, height = 1;
    /** The widget page (1-based) the item is on; 0 until it is placed */
    public int screen;
    /** Whether the item may be resized vertically / horizontally */
    public boolean resizeable, resizeableHorizontal;

    protected View hostView;

    public View getHostView() {
        return hostView;
    }

    public void setHostView(View hostView) {
        this.hostView = hostView;
    }
}
