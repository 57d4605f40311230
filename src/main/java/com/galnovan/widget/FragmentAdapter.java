/*
 * Backs a pager with a list of BaseFragments, held by reference. Each position indexes straight
 * into that list, and page titles and tab icons are read from the fragments.
 */
package com.galnovan.widget;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter over BaseFragments; page title and tab icon come from each fragment.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private final List<BaseFragment> fragments;

    public FragmentAdapter(List<BaseFragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored fragment rather than creating a new one.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }

    /**
     * Gives 0 when the fragment's icon was never set, and IconTabPageIndicator then shows no icon.
     */
    public int getIconResId(int position) {
        return fragments.get(position).getIconId();
    }
}
