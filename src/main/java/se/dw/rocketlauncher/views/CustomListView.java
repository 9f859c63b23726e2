/*
 * Touch handling runs in two layers. onTouchEvent records the largest pointer count seen, hands
 * each event to a GestureDetector, and then lets ListView scroll as usual. The detector's listener
 * sets isScrolling on large scroll steps, and on a fling it reads and clears the recorded pointer
 * count to pick a swipe callback. The Handler made in addGestures runs both reset runnables on the
 * thread that built the view.
 */
package se.dw.rocketlauncher.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.Utilities.GestureCallback;

/**
 * ListView with the gesture rules of MyRecyclerView: it tracks whether a scroll is in progress,
 * passes horizontal flings, and downward flings made while the list is at its top, to the
 * GestureCallback.
 */
public class CustomListView extends ListView {

    private Handler handler;
    /**
     * True from a scroll step past the slop until 300 ms after the last such step.
     */
    public boolean isScrolling = false;
    /**
     * Clears isScrolling 300 ms after the last scroll step that passed the threshold.
     */
    private final Runnable isScrollingRunnable = new Runnable() {
        @Override
        public void run() {
            isScrolling = false;
        }
    };
    private GestureDetector gestureDetector;
    private GestureCallback gestureCallback = null;
    /**
     * Peak number of fingers seen in the current gesture; onFling hands it to onSwipeDown and sets
     * it back to 0.
     */
    private int pointers = 0;
    /**
     * Drops the peak pointer count 750 ms after it last rose.
     */
    private final Runnable resetPointers = new Runnable() {
        @Override
        public void run() {
            pointers = 0;
        }
    };

    public CustomListView(Context context) {
        super(context);
        addGestures();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addGestures();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addGestures();
    }

    /**
     * Every constructor calls this, so handler and gestureDetector are set once the view exists.
     */
    private void addGestures() {
        handler = new Handler();
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public void setonGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a rise restarts the 750 ms timer. For example, one finger and then a second gives
        // 2, and lifting one finger keeps 2, so the fling still counts two pointers.
        if (event.getPointerCount() > pointers) {
            pointers = event.getPointerCount();
            handler.removeCallbacks(resetPointers);
            handler.postDelayed(resetPointers, 750);
        }
        gestureDetector.onTouchEvent(event);
        // The detector only observes the event, so ListView still scrolls and handles item clicks.
        return super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A horizontal step must exceed 1.5 times the slop, while a vertical step only needs
            // to exceed the slop. cancelLongPress keeps a press that turned into a scroll from
            // firing a long click.
            if (Math.abs(distanceX) > Config.TOUCH_SCROLL_SLOP * 1.5 || Math.abs(distanceY) > Config.TOUCH_SCROLL_SLOP * 1) {
                isScrolling = true;
                handler.removeCallbacks(isScrollingRunnable);
                handler.postDelayed(isScrollingRunnable, 300);
                cancelLongPress();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both events no distance can be measured, so the fling is left to ListView.
            if (e1 == null || e2 == null) return false;
            int pointerCount = pointers;
            // Cleared here so the next gesture counts from zero even before resetPointers runs.
            pointers = 0;
            float offX = Math.abs(e1.getX() - e2.getX());
            float offY = Math.abs(e1.getY() - e2.getY());

            // The finger moved leftwards, and this calls onSwipeRight, as in MyRecyclerView.
            if (e1.getX() - e2.getX() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY && offY < Config.SWIPE_MAX_OFF_PATH) {
                if (gestureCallback != null) gestureCallback.onSwipeRight();
            } else if (e2.getX() - e1.getX() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY && offY < Config.SWIPE_MAX_OFF_PATH) {
                if (gestureCallback != null) gestureCallback.onSwipeLeft();
            } else if (e2.getY() - e1.getY() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Config.SWIPE_THRESHOLD_VELOCITY
                    && (offX < Config.SWIPE_MAX_OFF_PATH || (pointerCount > 1 && offX < Config.SWIPE_MAX_OFF_PATH * 2))) {
                // Only while the list cannot scroll further up.
                if (gestureCallback != null && !canScrollVertically(-1)) {
                    gestureCallback.onSwipeDown(pointerCount);
                }
                // A qualifying downward fling reports itself handled even when the list was not at
                // its top; horizontal swipes return false.
                return true;
            }
            return false;
        }
    }
}
