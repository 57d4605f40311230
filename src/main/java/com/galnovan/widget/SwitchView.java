/*
 * A switch view whose tap asks a listener for the new state instead of flipping it. The listener
 * starts as selfToggle, which calls toggleSwitch straight back, so without an outside listener a
 * tap flips the switch at once. setOpened and toggleSwitch store the state and invalidate. onDraw
 * then paints the track and thumb through SwitchButton.drawSwitch.
 */
package com.galnovan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Switch whose tap only asks: it calls toggleToOn or toggleToOff on its listener, and the
 * listener decides by calling toggleSwitch. Without a listener a tap toggles it directly.
 * setOpened sets the state without asking.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    /**
     * The default listener, which accepts every request by calling toggleSwitch with the asked-for
     * state.
     */
    private final OnStateChangedListener selfToggle = new OnStateChangedListener() {
        @Override
        public void toggleToOn(View view) {
            toggleSwitch(true);
        }

        @Override
        public void toggleToOff(View view) {
            toggleSwitch(false);
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts as selfToggle, and setOnStateChangedListener maps null back to it, so performClick
     * never calls through a null listener.
     */
    private OnStateChangedListener listener = selfToggle;
    private boolean opened;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    public void toggleSwitch(boolean open) {
        setOpened(open);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener == null ? selfToggle : listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener and the click's sound and accessibility
        // event first. A disabled view still returns true and so consumes the click, but it asks
        // nothing.
        super.performClick();
        if (isEnabled()) {
            if (opened) {
                listener.toggleToOff(this);
            } else {
                listener.toggleToOn(this);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec),
                resolveSize((int) (30 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A skip of 0 means no text comes before the track. The track fills the width less
        // padding, and its height is capped at width / 1.5. With no padding, a 50x30 dp view gets
        // a track 30 dp tall, since min(30, 33.3) is 30.
        SwitchButton.drawSwitch(canvas, paint, rect, this, 0, opened, 0xFF4EBB7F, 0xFFE3E3E3);
    }
}
