/*
 * ViewPager that the user cannot swipe, so pages change only when code asks for it. Its height is
 * made exactly as tall as its tallest child. Both constructors replace the pager's internal
 * scroller through reflection, so every animated page change runs over a fixed 350 ms whatever
 * duration ViewPager requests. If the reflection fails, the default scroller stays and only the
 * fixed speed is lost.
 */
package ir.normebex.mpl.pecpayment.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CTCViewPager extends ViewPager {

    public CTCViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CTCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }


    /**
     * Returning false lets touches pass on to the child views instead of being taken for paging.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Returning false means the pager never handles a drag itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Each child is measured with an unspecified height to find its natural height; e.g. children
     * of 200 and 340 px make the pager exactly 340 px tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > maxChildHeight) maxChildHeight = h;
        }

        // With no children, or only zero-height ones, the height spec from the parent is used
        // unchanged.
        if (maxChildHeight != 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public final class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }

    // Replaces the pager's internal scroller so page changes run at a fixed speed
    private void initScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // Overwrites ViewPager's private scroller field on this instance only; other pagers
            // keep their own scroller.
            scrollerField.set(this, new FixedSpeedScroller(
                    getContext()));
        }catch (Exception ex){

        }
    }





}
