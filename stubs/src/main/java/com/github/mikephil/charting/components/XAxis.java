// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAdjustXLabels = true;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    /** When true, labels are skipped so the drawn ones do not overlap. */
    public boolean isAdjustXLabelsEnabled() {
        return mAdjustXLabels;
    }

    public void setAdjustXLabels(boolean enabled) {
        mAdjustXLabels = enabled;
    }
}
