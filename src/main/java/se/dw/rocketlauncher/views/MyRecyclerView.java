/*
 * A RecyclerView that watches touches for horizontal swipes, downward swipes while a grid is
 * scrolled to its top, and ongoing scrolls, and reports the swipes to an optional GestureCallback.
 * onTouchEvent records the highest finger count of the gesture and feeds every event to a
 * GestureDetector. Its listener flags scrolling and sorts flings by direction. RecyclerView then
 * handles the event as usual. The scroll listener keeps isAtTop current. Posted runnables clear
 * isScrolling and the finger count after a delay, all on the Handler's thread.
 */
package se.dw.rocketlauncher.views;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.Utilities.GestureCallback;

public class MyRecyclerView extends RecyclerView {

    private final String TAG = "MyReclyclerView";

    private Handler handler;
    /**
     * Set by onScroll once movement passes the slop, and cleared 300 ms after the last such step
     * by isScrollingRunnable.
     */
    public boolean isScrolling = false;
    private final Runnable isScrollingRunnable = new Runnable() {
        @Override
        public void run() {
            isScrolling = false;
        }
    };
    /**
     * True only while the grid's first item is fully visible. It starts true so a downward swipe
     * is reported before any scroll has happened.
     */
    private boolean isAtTop = true;
    private GestureDetector gestureDetector;
    private GestureCallback gestureCallback = null;
    /**
     * Set to the pointer count on each extra finger going down, and only logged here.
     */
    private int fingerCount = 0;
    /**
     * Highest finger count seen in the current gesture. It is reset 750 ms after it last rose, or
     * as soon as a fling is handled.
     */
    private int pointers = 0;
    private final Runnable resetPointers = new Runnable() {
        @Override
        public void run() {
            pointers = 0;
        }
    };

    public MyRecyclerView(Context context) {
        super(context);
        addGestures();
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addGestures();
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addGestures();
    }

    /**
     * Every constructor calls this so the Handler and detector exist before the first touch. The
     * Handler binds to the constructing thread's looper.
     */
    private void addGestures() {
        handler = new Handler();
        gestureDetector = new GestureDetector(new GestureListener());
        // onScrolled runs only when the list moves, so isAtTop keeps its last value between
        // scrolls. A non-grid layout manager always counts as not at top.
        setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

                if (manager instanceof GridLayoutManager) {
                    int position = ((GridLayoutManager) manager).findFirstCompletelyVisibleItemPosition();

                    if (position == 0) {
                        isAtTop = true;
                    } else {
                        isAtTop = false;
                    }
                } else {
                    isAtTop = false;
                }
            }
        });
    }

    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a rise re-arms the timer. With two fingers down and then one lifted, pointers stays
        // 2, so the fling still sees a two-finger swipe.
        if (event.getPointerCount() > pointers) {
            pointers = event.getPointerCount();
            handler.removeCallbacks(resetPointers);
            handler.postDelayed(resetPointers, 750);
        }
        int action = (event.getAction());
        // Masking drops the pointer-index bits, so a finger going down matches whatever its index.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {

            fingerCount = event.getPointerCount();
            Log.d(TAG, "Pointer-Count =" + fingerCount);

        }
        // The detector's return value is ignored, and so are onFling's results; super still
        // handles every event so normal scrolling keeps working.
        gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The sideways threshold is 1.5 times the slop and the vertical one is 1 times. With a
            // slop of 10, a 12 px step counts vertically but not sideways. cancelLongPress stops a
            // pending long press once the finger clearly moves.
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
            // Distances can't be measured without both the down and the current event.
            if (e1 == null || e2 == null) return false;
            // The count is copied and cleared so it applies to this fling only, even if the reset
            // timer hasn't fired yet.
            int pointerCount = pointers;
            pointers = 0;

            // The first matching branch wins. Each needs travel over SWIPE_MIN_DISTANCE on one
            // axis, speed over the threshold on that axis, and drift under SWIPE_MAX_OFF_PATH on
            // the other. This branch matches leftward travel and reports onSwipeRight.
            if (e1.getX() - e2.getX() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getY() - e2.getY()) < Config.SWIPE_MAX_OFF_PATH) {
                if (gestureCallback != null) {
                    gestureCallback.onSwipeRight();
                }
                return false; // Right to left
            } else if (e2.getX() - e1.getX() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Config.SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getY() - e2.getY()) < Config.SWIPE_MAX_OFF_PATH) {
                if (gestureCallback != null) {
                    gestureCallback.onSwipeLeft();
                }
                return false; // Left to right
            } else if (e1.getY() - e2.getY() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Config.SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getX() - e2.getX()) < Config.SWIPE_MAX_OFF_PATH) {
                return false; // Bottom to top
            } else if (e2.getY() - e1.getY() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Config.SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getX() - e2.getX()) < Config.SWIPE_MAX_OFF_PATH) {
                if (gestureCallback != null && isAtTop) {
                    gestureCallback.onSwipeDown(pointerCount);
                }
                return true; // Top to bottom
            } else if (pointerCount > 1 && e2.getY() - e1.getY() > Config.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > Config.SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getX() - e2.getX()) < Config.SWIPE_MAX_OFF_PATH * 2) {
                if (gestureCallback != null && isAtTop) {
                    gestureCallback.onSwipeDown(pointerCount);
                }
                return true; // Top to bottom
            }
            // Diagonal, short or slow flings report nothing.
            return false;
        }
    }
}
