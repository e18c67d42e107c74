package com.brineno.app.charge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round countdown of VerificationActivity: an arc for the seconds left of its 61.
 */
public class BrinenoProgress extends View {

    private static final int MAX = 61;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public BrinenoProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF1E88E5);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 120 px square gets a 10 px stroke, and insetting the bounds by that much keeps the
        // whole stroke inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // -90 starts the arc at twelve o'clock and it sweeps clockwise, so a progress of 30 draws
        // 360 * 30 / 61, about 177 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / MAX, false, paint);
    }
}
