package com.galnovan.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPager with swiping switchable by setBScanScroll; pages still change through setCurrentItem.
 */
public class CustomViewPager extends XViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBScanScroll(boolean canScroll) {
        setCanScroll(canScroll);
    }
}
