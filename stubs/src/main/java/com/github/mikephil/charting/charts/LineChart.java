// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** One line with circles per data set; the selected point gets cross lines. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas c) {
        mTextPaint.setTypeface(null);
        mTextPaint.setTextSize(9 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            LineDataSet set = mData.getDataSetByIndex(s);
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                if (!isVisible(e)) {
                    continue;
                }
                if (first) {
                    path.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
                    first = false;
                } else {
                    path.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            c.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getCircleColor());
            // This stub draws a circle at every visible point, while MPAndroidChart draws circles
            // only when the data set has circle drawing turned on.
            for (Entry e : set.getYVals()) {
                if (!isVisible(e)) {
                    continue;
                }
                float x = xPos(e.getXIndex());
                float y = yPos(e.getVal());
                c.drawCircle(x, y, set.getCircleSize() * mDensity, mPaint);
                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setColor(set.getColor());
                    c.drawText(formatValue(e.getVal()), x, y - (set.getCircleSize() + 3) * mDensity, mTextPaint);
                }
            }
            Entry h = mHighlight != null && mHighlight.getDataSetIndex() == s
                    ? set.getEntryForXIndex(mHighlight.getXIndex()) : null;
            if (h != null && isVisible(h)) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mDensity);
                mPaint.setColor(set.getHighLightColor());
                float x = xPos(h.getXIndex());
                float y = yPos(h.getVal());
                c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                c.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
        }
    }
}
