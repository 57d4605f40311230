/*
 * Progress is kept within 0..max, and max is kept positive because onDraw divides by it. The
 * measured height is the larger of the text's line height and 4dp. onDraw places the label by the
 * progress ratio and draws the two line segments around it, leaving a 3dp gap on each side.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with the percentage drawn at the progress point: the reached part of
 * the bar on its left, the unreached part on its right.
 */
public class NumberProgressBar extends View {

    private static final int REACHED_COLOR = 0xFF4291F1;
    private static final int UNREACHED_COLOR = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for the stroke, the gaps and the minimum height.
     */
    private final float dp;
    private int max = 100;
    private int progress;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, so onDraw never divides by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0..max; for example, setProgress(150) with max 100 stores 100.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or at-most height from the parent override this desired
        // height.
        int h = (int) (Math.max(paint.descent() - paint.ascent(), 4 * dp)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: progress 37 of max 200 gives 3700/200 = 18%.
        String text = progress * 100 / max + "%";
        float textWidth = paint.measureText(text);
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float cy = getHeight() / 2f;
        float offset = 3 * dp;
        // The label travels over width minus its own width, so at 100% it ends at the right
        // padding. Example: width 200, label 20 wide, progress 50/100 puts it at left+90.
        float textStart = left + (width - textWidth) * progress / max;
        paint.setStrokeWidth(2 * dp);
        // Each segment is drawn only when it has room; at 0% there is no reached segment.
        if (textStart - offset > left) {
            paint.setColor(REACHED_COLOR);
            canvas.drawLine(left, cy, textStart - offset, cy, paint);
        }
        float unreachedStart = textStart + textWidth + offset;
        if (unreachedStart < left + width) {
            paint.setColor(UNREACHED_COLOR);
            canvas.drawLine(unreachedStart, cy, left + width, cy, paint);
        }
        paint.setColor(REACHED_COLOR);
        // Subtracting half of descent+ascent from cy centres the glyphs vertically on the line.
        canvas.drawText(text, textStart, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
