/*
 * Seek bar that remembers the thumb drawable it was last given, so callers can read it back.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {


    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context,AttributeSet attrs) {
        super(context, attrs);

    }

    public MySeekBar(Context context, AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);
    }

    Drawable thumbDrawable;

    /**
     * Stores the same drawable handed to the superclass; getSeekBarThumb returns it, or null if
     * setThumb has never run.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }
}
