package se.dw.rocketlauncher.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class LauncherAppWidgetHost extends AppWidgetHost {

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new LongPressHostView(context);
    }

    /**
     * The widget's own views take the touches, so a long press on them never reaches the host
     * view's OnLongClickListener. This view watches the touches on their way down and calls
     * performLongClick itself once the finger has rested long enough; the rest of that gesture is
     * then kept from the widget.
     */
    private static class LongPressHostView extends AppWidgetHostView {
        private boolean longPressed = false;
        private float downX, downY;

        private final Runnable checkLongPress = new Runnable() {
            @Override
            public void run() {
                longPressed = performLongClick();
            }
        };

        LongPressHostView(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (longPressed) return true;
            track(ev);
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Keeps the gesture coming here when no view of the widget takes it, so the pending
            // long press is cancelled when the finger lifts.
            track(ev);
            return true;
        }

        private void track(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    longPressed = false;
                    downX = ev.getX();
                    downY = ev.getY();
                    postDelayed(checkLongPress, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop)
                        removeCallbacks(checkLongPress);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(checkLongPress);
                    break;
            }
        }
    }
}
