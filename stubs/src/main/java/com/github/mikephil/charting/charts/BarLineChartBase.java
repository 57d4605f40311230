// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Base of the bar and line charts: x labels in slots (one per x index), a left and a right y axis,
 * legend, description, no-data text, tap-to-select with listener and marker, and animateX.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private OnChartValueSelectedListener mListener;
    private MarkerView mMarkerView;
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    protected Highlight mHighlight;
    protected float mPhaseX = 1f;

    protected final RectF mContent = new RectF();
    protected float mYMin, mYMax;
    protected int mSlots = 1;
    protected float mDensity;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("###,###,##0.#");
    private float mDownX, mDownY;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Draws the data sets into mContent using xPos/yPos. */
    protected abstract void drawData(Canvas c);

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String desc) {
        mDescription = desc;
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mListener = l;
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * The drag, scale and pinch-zoom flags set here and below are only stored, and nothing reads
     * them, so this stub never pans or zooms, unlike MPAndroidChart, which does so when they are
     * on.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Reveals the data from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(durationMillis);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                mPhaseX = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseX = 0f;
        anim.start();
    }

    protected boolean hasData() {
        return mData != null && mData.getYValCount() > 0;
    }

    protected boolean isVisible(Entry e) {
        return e.getXIndex() < Math.ceil(mPhaseX * mSlots - 0.0001f);
    }

    protected float slotWidth() {
        return mContent.width() / mSlots;
    }

    protected float xPos(int xIndex) {
        return mContent.left + (xIndex + 0.5f) * slotWidth();
    }

    protected float yPos(float val) {
        return mContent.bottom - (val - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    protected String formatValue(float v) {
        return mValueFormat.format(v);
    }

    protected void applyText(ComponentBase c) {
        mTextPaint.setTypeface(c.getTypeface());
        mTextPaint.setColor(c.getTextColor());
        mTextPaint.setTextSize(c.getTextSize() * mDensity);
    }

    private float[] range(YAxis axis) {
        if (axis.mAxisMaximum > axis.mAxisMinimum) {
            return new float[] {axis.mAxisMinimum, axis.mAxisMaximum};
        }
        float min = Math.min(0f, mData.getYMin());
        float max = Math.max(0f, mData.getYMax());
        if (max <= min) {
            max = min + 1f;
        }
        return new float[] {min, max + (max - min) * axis.getSpaceTop() / 100f};
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        applyText(axis);
        float[] r = range(axis);
        return Math.max(mTextPaint.measureText(axis.getFormattedLabel(r[0])),
                mTextPaint.measureText(axis.getFormattedLabel(r[1]))) + 5 * mDensity;
    }

    private boolean legendBelow() {
        return mLegend.isEnabled() && mLegend.getPosition().name().startsWith("BELOW");
    }

    /** Lays out the content area and the y range of the left axis, which the data uses. */
    protected void calcLayout() {
        // Entries whose x index lies past the last x label still widen the slot count here, so
        // they are drawn, while MPAndroidChart's chart data throws an IllegalArgumentException
        // when a data set holds more entries than there are x labels.
        int slots = Math.max(1, mData.getXValCount());
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            for (Entry e : set.getYVals()) {
                slots = Math.max(slots, e.getXIndex() + 1);
            }
        }
        mSlots = slots;
        // Every data set is scaled on the left axis range, and the right axis only draws its own
        // labels. MPAndroidChart can instead scale a data set against the right axis.
        float[] r = range(mAxisLeft);
        mYMin = r[0];
        mYMax = r[1];
        float off = 15 * mDensity;
        applyText(mXAxis);
        float xh = mXAxis.isEnabled() ? mTextPaint.getTextSize() + 5 * mDensity : 0f;
        XAxis.XAxisPosition p = mXAxis.getPosition();
        boolean top = p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED;
        boolean bottom = p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED;
        applyText(mLegend);
        float legend = legendBelow() ? Math.max(mTextPaint.getTextSize(), mLegend.getFormSize() * mDensity)
                + 5 * mDensity : 0f;
        mContent.set(getPaddingLeft() + off + labelWidth(mAxisLeft), getPaddingTop() + off + (top ? xh : 0f),
                getWidth() - getPaddingRight() - off - labelWidth(mAxisRight),
                getHeight() - getPaddingBottom() - off - (bottom ? xh : 0f) - legend);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            mTextPaint.setTypeface(null);
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextSize(12 * mDensity);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float y = getHeight() / 2f;
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, getWidth() / 2f, y, mTextPaint);
            if (mNoDataTextDescription != null && mNoDataTextDescription.length() > 0) {
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, y + mTextPaint.getTextSize() * 1.5f,
                        mTextPaint);
            }
            return;
        }
        calcLayout();
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(mContent, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawXAxis(canvas);
        drawData(canvas);
        drawLegend(canvas);
        if (mDescription != null && mDescription.length() > 0) {
            mTextPaint.setTypeface(null);
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(9 * mDensity);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, mContent.right - 5 * mDensity, mContent.bottom - 5 * mDensity, mTextPaint);
        }
        if (mHighlight != null && mMarkerView != null) {
            Entry e = mData.getEntryForHighlight(mHighlight);
            if (e != null && isVisible(e)) {
                mMarkerView.refreshContent(e, mHighlight.getDataSetIndex());
                mMarkerView.draw(canvas, xPos(e.getXIndex()), yPos(e.getVal()));
            }
        }
    }

    private void drawYAxis(Canvas c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] r = range(axis);
        int n = axis.getLabelCount();
        applyText(axis);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        float x = left ? mContent.left : mContent.right;
        for (int i = 0; i < n; i++) {
            // Labels are spread evenly over the exact range, so six labels on 0..11 give steps of
            // 2.2. MPAndroidChart rounds label steps to round numbers.
            float v = r[0] + i * (r[1] - r[0]) / (n - 1);
            float y = mContent.bottom - i * mContent.height() / (n - 1);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                c.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            c.drawText(axis.getFormattedLabel(v), x + (left ? -5 : 5) * mDensity,
                    y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getGridColor());
            c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas c) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        List<String> labels = mData.getXVals();
        applyText(mXAxis);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        int step = 1;
        if (mXAxis.isAdjustXLabelsEnabled()) {
            float w = 0f;
            for (String s : labels) {
                w = Math.max(w, mTextPaint.measureText(s == null ? "" : s));
            }
            step = Math.max(1, (int) Math.ceil((w + 4 * mDensity) / slotWidth()));
        }
        XAxis.XAxisPosition p = mXAxis.getPosition();
        boolean both = p == XAxis.XAxisPosition.BOTH_SIDED;
        boolean top = p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.TOP_INSIDE;
        boolean inside = p == XAxis.XAxisPosition.TOP_INSIDE || p == XAxis.XAxisPosition.BOTTOM_INSIDE;
        float ts = mTextPaint.getTextSize();
        float topY = inside ? mContent.top + 2 * mDensity + ts : mContent.top - 5 * mDensity;
        float bottomY = inside ? mContent.bottom - 4 * mDensity : mContent.bottom + 3 * mDensity + ts;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(mXAxis.getGridColor());
        for (int i = 0; i < labels.size(); i += step) {
            float x = xPos(i);
            if (mXAxis.isDrawGridLinesEnabled()) {
                c.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
            String s = labels.get(i) == null ? "" : labels.get(i);
            if (top || both) {
                c.drawText(s, x, topY, mTextPaint);
            }
            if (!top || both) {
                c.drawText(s, x, bottomY, mTextPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            if (top || both) {
                c.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mPaint);
            }
            if (!top || both) {
                c.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
            }
        }
    }

    private void drawLegend(Canvas c) {
        if (!mLegend.isEnabled()) {
            return;
        }
        applyText(mLegend);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float fs = mLegend.getFormSize() * mDensity;
        float gap = 3 * mDensity;
        float total = 0f, widest = 0f;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() != null) {
                float w = fs + gap + mTextPaint.measureText(set.getLabel());
                total += w + 8 * mDensity;
                widest = Math.max(widest, w);
            }
        }
        if (total == 0f) {
            return;
        }
        boolean below = legendBelow();
        Legend.LegendPosition p = mLegend.getPosition();
        float h = Math.max(mTextPaint.getTextSize(), fs);
        float x, y;
        if (below) {
            y = getHeight() - getPaddingBottom() - 15 * mDensity - h / 2f;
            x = p == Legend.LegendPosition.BELOW_CHART_RIGHT ? mContent.right - total
                    : p == Legend.LegendPosition.BELOW_CHART_CENTER ? (getWidth() - total) / 2f : mContent.left;
        } else {
            // Every position that is not below the chart, RIGHT_OF_CHART included, puts the legend
            // inside the top-right corner of the content area. MPAndroidChart places
            // RIGHT_OF_CHART legends outside the content, to its right.
            x = mContent.right - widest - 5 * mDensity;
            y = mContent.top + 5 * mDensity + h / 2f;
        }
        mPaint.setStyle(Paint.Style.FILL);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() == null) {
                continue;
            }
            mPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                c.drawCircle(x + fs / 2f, y, fs / 2f, mPaint);
            } else if (mLegend.getForm() == Legend.LegendForm.LINE) {
                c.drawRect(x, y - mDensity, x + fs, y + mDensity, mPaint);
            } else {
                c.drawRect(x, y - fs / 2f, x + fs, y + fs / 2f, mPaint);
            }
            c.drawText(set.getLabel(), x + fs + gap, y + mTextPaint.getTextSize() / 3f, mTextPaint);
            if (below) {
                x += fs + gap + mTextPaint.measureText(set.getLabel()) + 8 * mDensity;
            } else {
                y += h + 2 * mDensity;
            }
        }
    }

    /** The entry of the tapped x slot whose point lies nearest the touch in y, or null. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        calcLayout();
        if (x < mContent.left || x > mContent.right || mContent.width() <= 0) {
            return null;
        }
        int xIndex = Math.min(mSlots - 1, (int) ((x - mContent.left) / slotWidth()));
        Highlight best = null;
        float dist = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXIndex(xIndex);
            if (e != null && isVisible(e) && Math.abs(yPos(e.getVal()) - y) < dist) {
                dist = Math.abs(yPos(e.getVal()) - y);
                best = new Highlight(xIndex, i);
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getX() - mDownX) < slop && Math.abs(ev.getY() - mDownY) < slop) {
                    Highlight h = getHighlightByTouchPoint(ev.getX(), ev.getY());
                    if (h == null || h.equalTo(mHighlight)) {
                        mHighlight = null;
                        if (mListener != null) {
                            mListener.onNothingSelected();
                        }
                    } else {
                        mHighlight = h;
                        if (mListener != null) {
                            mListener.onValueSelected(mData.getEntryForHighlight(h), h.getDataSetIndex(), h);
                        }
                    }
                    invalidate();
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
