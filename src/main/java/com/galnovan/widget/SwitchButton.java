package com.galnovan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round thumb, after its text (android:text) if it
 * has one. As a CompoundButton, a click toggles it and setChecked (from a click or from code)
 * fires the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFDDDDDD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * dp + textWidth()), widthMeasureSpec),
                resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    /** Width of the text and the gap after it; 0 without text. */
    private float textWidth() {
        CharSequence text = getText();
        return text == null || text.length() == 0 ? 0
                : getPaint().measureText(text.toString()) + 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textWidth = textWidth();
        if (textWidth > 0) {
            getPaint().setColor(getCurrentTextColor());
            canvas.drawText(getText().toString(), getPaddingLeft(),
                    getHeight() / 2f - (getPaint().ascent() + getPaint().descent()) / 2, getPaint());
        }
        drawSwitch(canvas, paint, rect, this, textWidth, isChecked(), COLOR_ON, COLOR_OFF);
    }

    /** Draws the track and thumb in v's width less its padding and skip (the text before it). */
    static void drawSwitch(Canvas canvas, Paint paint, RectF rect, android.view.View v, float skip,
            boolean on, int colorOn, int colorOff) {
        float w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight() - skip;
        float h = Math.min(v.getHeight() - v.getPaddingTop() - v.getPaddingBottom(), w / 1.5f);
        float left = v.getPaddingLeft() + skip;
        float top = v.getPaddingTop() + (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom() - h) / 2;
        int alpha = v.isEnabled() ? 255 : 110;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? colorOn : colorOff);
        paint.setAlpha(alpha);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        float r = h / 2 - h / 14;
        float cx = on ? left + w - h / 2 : left + h / 2;
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, top + h / 2, r, paint);
    }
}
