package se.dw.rocketlauncher.views;

import android.content.Context;
import android.view.View;

import se.dw.rocketlauncher.App;

/**
 * One cell of a widget screen that accepts a dragged item. The widget screen's
 * WidgetContainerLayout places these while a drag is on; Main's drag listener, registered here,
 * shows the dragged item over the cell and moves it there on drop. A cell covered by the dragged
 * item itself is "self": Main then highlights the view tagged "self" in the container instead.
 */
public class DroptargetView extends View {

    private final int screen;
    private final int x;
    private final int y;
    private final boolean self;

    public DroptargetView(Context context, int screen, int x, int y, boolean self) {
        super(context);
        this.screen = screen;
        this.x = x;
        this.y = y;
        this.self = self;
        setOnDragListener(App.get().getMain().getDragListener());
    }

    public boolean getSelf() {
        return self;
    }

    /**
     * Column of the cell.
     */
    public int X() {
        return x;
    }

    /**
     * Row of the cell.
     */
    public int Y() {
        return y;
    }

    public int screen() {
        return screen;
    }
}
