// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Bars per x slot; several data sets are drawn side by side. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    @Override
    protected void drawData(Canvas c) {
        int count = mData.getDataSetCount();
        float group = slotWidth() * 0.8f;
        float barW = group / count;
        float zero = yPos(Math.max(mYMin, Math.min(mYMax, 0f)));
        mPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(null);
        mTextPaint.setTextSize(9 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < count; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (BarEntry e : set.getYVals()) {
                if (!isVisible(e)) {
                    continue;
                }
                float left = xPos(e.getXIndex()) - group / 2f + s * barW;
                if (mDrawBarShadow) {
                    mPaint.setColor(set.getBarShadowColor());
                    c.drawRect(left, mContent.top, left + barW, mContent.bottom, mPaint);
                }
                float y = yPos(Math.max(mYMin, Math.min(mYMax, e.getVal())));
                boolean hl = mHighlight != null && mHighlight.getDataSetIndex() == s
                        && mHighlight.getXIndex() == e.getXIndex();
                mPaint.setColor(hl ? set.getHighLightColor() : set.getColor());
                c.drawRect(left, Math.min(y, zero), left + barW, Math.max(y, zero), mPaint);
                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setColor(set.getColor());
                    // The label always sits above the bar's upper edge here, even for a negative
                    // bar, unlike MPAndroidChart, which places a negative bar's value below the
                    // bar.
                    c.drawText(formatValue(e.getVal()), left + barW / 2f, Math.min(y, zero) - 3 * mDensity,
                            mTextPaint);
                }
            }
        }
    }
}
