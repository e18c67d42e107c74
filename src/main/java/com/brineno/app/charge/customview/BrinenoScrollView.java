/*
 * Scroll view whose touch handling can be switched off at run time and whose fling speed is
 * capped.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BrinenoScrollView extends ScrollView {
    private boolean scrollingEnabled = true;

    public BrinenoScrollView(Context context) {
        super(context);
    }

    public BrinenoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrinenoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setEnableScrolling(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /**
     * While scrolling is disabled, returning false leaves every touch to the child views instead
     * of letting the scroll view claim the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isScrollingEnabled()) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * Returning false while disabled means the view consumes no touch, so dragging does not scroll
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isScrollingEnabled()) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Clamps the speed to 500 and keeps its direction: -1200 becomes -500, 300 stays 300, and 0
     * stays 0 because signum(0) is 0.
     */
    @Override
    public void fling(int velocity){
        super.fling((int)(Math.min(Math.abs(velocity), 500) * Math.signum(velocity)));
    }
}
