package com.galnovan.widget;

import android.content.Context;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * Marker of a selected bar: shows the bar's value in the layout's marker_content text, centred
 * above the bar.
 */
public class MyMarkerView extends MarkerView {

    private final TextView mContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContent = (TextView) findViewById(R.id.marker_content);
    }

    @Override
    public void refreshContent(Entry e, int dataSetIndex) {
        mContent.setText(String.valueOf(Math.round(e.getVal())));
    }

    @Override
    public int getXOffset() {
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset() {
        return -getHeight();
    }
}
