/*
 * View that plays a reveal of an error icon. The icon is drawn centred, and a white rectangle
 * covers it from progress × width to the right edge, so a rising progress uncovers it from left to
 * right. Calling start stores a completion runnable and schedules restart after 500 ms. restart
 * resets progress and advances it by 5 dp per 10 ms tick through the view's Handler, then posts
 * the completion once progress reaches 1.
 */
package ir.normebex.mpl.pecpayment.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import ir.normebex.mpl.pecpayment.R;

public class ErrorMarkView extends View {

    /**
     * Runs the delayed restart, every tick and the completion on the looper of the thread that
     * created the view.
     */
    private Handler handler = new Handler();

    /**
     * Revealed fraction of the width; the cover begins at progress × width.
     */
    private float progress = 0;
    /**
     * Per-tick increment, computed in restart from the width the view has at that moment.
     */
    private float step = 0;
    private Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_pec);
    private Paint paint = new Paint();
    private Runnable onFinished;

    public ErrorMarkView(Context context) {
        super(context);
    }

    public ErrorMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer centring; e.g. a 120 px canvas with a 40 px icon gives x = 40.
        int x = (canvas.getWidth() - icon.getWidth()) / 2;
        int y = (canvas.getHeight() - icon.getHeight()) / 2;
        canvas.drawBitmap(icon, x, y, paint);

        // White cover shrinking from the left reveals the icon
        paint.setColor(Color.WHITE);
        canvas.drawRect((int) (progress * canvas.getWidth()), 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    public final void restart() {
        // a reveal still running is dropped, so one chain of ticks advances progress
        handler.removeCallbacksAndMessages(null);
        progress = 0;

        // Converts the width from px to dp, so the reveal takes about the same time at any
        // density. E.g. 450 px at density 3 is 150 dp, giving a step of 1/30. A width of 0 makes
        // step infinite, so progress passes 1 on the first tick.
        int width = (int) (getWidth() / Resources.getSystem().getDisplayMetrics().density);
        step = 5f / width;

        animateStep();
    }

    /**
     * A null completion is allowed; the reveal then just ends without posting anything.
     */
    public final void start(Runnable completion) {
        onFinished = completion;

        final ErrorMarkView view = this;
        this.handler.postDelayed(new Runnable() {
            public final void run() {
                view.restart();
            }
        }, 500L);
    }


    /**
     * Stops once progress is at least 1, where the cover starts at or past the right edge and
     * hides nothing. Otherwise the next tick is queued 10 ms later.
     */
    private void animateStep() {
        if (progress >= 1f) {
            if (onFinished != null)
                handler.post(onFinished);
            return;
        }

        final ErrorMarkView view = this;
        this.handler.postDelayed(new Runnable() {
            public final void run() {
                view.invalidate();
                view.progress += view.step;
                view.animateStep();
            }
        }, 10L);
    }
}
