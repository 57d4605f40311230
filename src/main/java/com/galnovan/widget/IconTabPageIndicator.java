/*
 * Tab bar bound to a ViewPager. setViewPager registers the bar as the pager's page-change listener
 * and rebuilds one equal-width TextView tab per adapter page. Each tab is tagged with its index. A
 * tab click sets the pager's current item, and onPageSelected moves the selected state, which
 * switches the tab text colour.
 */
package com.galnovan.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom tab bar for a ViewPager: one tab per page with the page title and, for a
 * FragmentAdapter, the fragment's icon above it. A tap switches the pager; the tab of the
 * current page is selected.
 */
public class IconTabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * ColorStateList uses the first matching state set, so selected must come first. The empty set
     * matches every other state.
     */
    private static final int[][] STATES = { { android.R.attr.state_selected }, {} };

    private ViewPager mViewPager;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the tab's page index, boxed as an Integer in setViewPager.
            mViewPager.setCurrentItem((Integer) view.getTag());
        }
    };

    public IconTabPageIndicator(Context context) {
        this(context, null);
    }

    public IconTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, and its tabs are not rebuilt.
        if (mViewPager == view) {
            return;
        }
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            // Thrown before any listener or tab changes, so a failed call leaves the bar bound as
            // it was.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (mViewPager != null) {
            // Unhooks the old pager so its page changes no longer select tabs here.
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        view.setOnPageChangeListener(this);
        removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        ColorStateList colors = new ColorStateList(STATES, new int[] { 0xFF1E9BE8, 0xFF888888 });
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setTag(i);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTextColor(colors);
            tab.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
            tab.setText(adapter.getPageTitle(i));
            int icon = adapter instanceof FragmentAdapter ? ((FragmentAdapter) adapter).getIconResId(i) : 0;
            if (icon != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            }
            tab.setOnClickListener(mTabClickListener);
            // Width 0 with weight 1 gives every tab an equal share of the bar.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the pager's current page at bind time, because no page-selected event fires for
        // it.
        setSelectedTab(view.getCurrentItem());
    }

    private void setSelectedTab(int item) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Runs for swipes and for tab clicks, keeping the selection on the current page.
        setSelectedTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
