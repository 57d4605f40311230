// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

public class YAxis extends AxisBase {
    /** A range set here (max above min) is used as given; otherwise it follows the data. */
    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    private int mLabelCount = 6;
    private float mSpaceTop = 10f;
    private ValueFormatter mFormatter;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.#");

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    /** Space above the highest value, in percent of the range. */
    public float getSpaceTop() {
        return mSpaceTop;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setValueFormatter(ValueFormatter f) {
        mFormatter = f;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value) : mDefaultFormat.format(value);
    }
}
