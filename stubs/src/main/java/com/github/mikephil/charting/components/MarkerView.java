// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

/** A view drawn at the selected value; subclasses fill it in refreshContent. */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public abstract void refreshContent(Entry e, int dataSetIndex);

    public abstract int getXOffset();

    public abstract int getYOffset();

    /** Measures and draws the marker with its offsets applied to the point (posx, posy). */
    public void draw(Canvas canvas, float posx, float posy) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        posx += getXOffset();
        posy += getYOffset();
        canvas.save();
        canvas.translate(posx, posy);
        draw(canvas);
        canvas.restore();
    }
}
