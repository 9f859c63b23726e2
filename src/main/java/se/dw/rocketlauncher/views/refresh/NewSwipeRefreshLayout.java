package se.dw.rocketlauncher.views.refresh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Wraps its content (the first child from the layout) and, while refreshing, shows an icon in a
 * circle that drops in from the top edge, the way a pull-to-refresh indicator does. Main uses it
 * to show which gesture action is about to run.
 */
public class NewSwipeRefreshLayout extends ViewGroup {

    private final ImageView indicator;
    private final int indicatorSize;
    private boolean refreshing = false;

    public NewSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public NewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorSize = dp(40);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        indicator = new ImageView(context);
        indicator.setBackground(circle);
        indicator.setElevation(dp(4));
        indicator.setVisibility(GONE);
        addView(indicator);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Slides the indicator in or out, keeping its current icon.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        indicator.animate().cancel();
        if (refreshing) {
            indicator.setVisibility(VISIBLE);
            indicator.setTranslationY(0);
            indicator.animate().translationY(indicatorSize + dp(16));
        } else {
            indicator.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    indicator.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Shows drawableRes in the indicator, inset by padding dp inside the circle (5 for the wide
     * sort icon, 10 for the others).
     */
    public void setRefreshing(boolean refreshing, int drawableRes, int padding) {
        indicator.setImageResource(drawableRes);
        indicator.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
        setRefreshing(refreshing);
    }

    /**
     * Removes the indicator at once, without animation (when the activity stops).
     */
    public void hideRefreshing() {
        refreshing = false;
        indicator.animate().cancel();
        indicator.setTranslationY(0);
        indicator.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == indicator) {
                child.measure(MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == indicator) {
                // Rests just above the top edge; refreshing moves it down into view.
                int left = (getWidth() - indicatorSize) / 2;
                child.layout(left, -indicatorSize, left + indicatorSize, 0);
            } else {
                child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content from the layout was added after the indicator; the indicator stays on top.
        indicator.bringToFront();
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
