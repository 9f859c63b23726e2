package se.dw.rocketlauncher.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager whose height, unless fixed by its layout, is that of its tallest page. Swiping
 * between the pages can be switched off, as in MainViewPager.
 */
public class WrapcontentViewPager extends MainViewPager {

    public WrapcontentViewPager(Context context) {
        super(context);
    }

    public WrapcontentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, getChildAt(i).getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
