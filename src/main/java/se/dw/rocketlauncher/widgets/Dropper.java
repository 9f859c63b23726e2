/*
 * A drag listener that records whether the current drag ended in a drop. The flag resets on
 * ACTION_DRAG_STARTED and is set on ACTION_DROP. Returning true for every event keeps the view
 * receiving the rest of the drag.
 */
package se.dw.rocketlauncher.widgets;

import android.view.DragEvent;
import android.view.View;

class Dropper implements View.OnDragListener {
    private boolean dropped = false;

    @Override
    public boolean onDrag(View v, DragEvent event) {
        View draggedView = (View) event.getLocalState();

        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                dropped = false;
                break;
            case DragEvent.ACTION_DROP:
                dropped = true;
                break;
            default:
                break;
        }
        return true;
    }

}
