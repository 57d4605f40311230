/*
 * Ring progress indicator. onDraw derives the stroke width and radius from the shorter side of the
 * content box. It draws a full background ring, then a yellow-to-orange sweep-gradient arc from 12
 * o'clock covering mPercent of the circle. setPercent and setmBgColor store their value and
 * invalidate. getPercent/setPercent form the "percent" property an ObjectAnimator can drive.
 */
package com.galnovan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress: a full ring in the background colour with a gradient arc from 12 o'clock
 * covering percent (0-100) of it. percent is animatable (ObjectAnimator "percent").
 */
public class ColorfulRingProgressView extends View {

    private static final int FG_START = 0xFFFFD200;
    private static final int FG_END = 0xFFFF6A00;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float mPercent;
    private int mBgColor = 0xFFE1E1E1;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getPercent() {
        return mPercent;
    }

    public void setPercent(float percent) {
        mPercent = percent;
        invalidate();
    }

    public void setmBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is 1/12 of the size, and the radius leaves half a stroke inside the box. For
        // size 120: stroke 10, r = (120 - 10) / 2 = 55, outer edge 55 + 5 = 60.
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);
        // The shader from the previous draw is cleared, so the background ring uses the plain
        // colour.
        paint.setShader(null);
        paint.setColor(mBgColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        // percent is clamped to 0..100 before conversion, so 25 gives 90 degrees and 150 gives a
        // full circle.
        float sweep = 360f * Math.max(0f, Math.min(mPercent, 100f)) / 100f;
        if (sweep > 0) {
            SweepGradient shader = new SweepGradient(cx, cy, FG_START, FG_END);
            paint.setShader(shader);
            canvas.save();
            // SweepGradient and drawArc both start at 3 o'clock. Rotating the canvas by -90 around
            // the centre moves both to 12 o'clock, so the gradient starts where the arc starts.
            canvas.rotate(-90, cx, cy);
            canvas.drawArc(oval, 0, sweep, false, paint);
            canvas.restore();
        }
    }
}
