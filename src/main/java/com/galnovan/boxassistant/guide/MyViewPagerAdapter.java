/*
 * Supplies the first-run guide pages to a ViewPager. Each page object is the caller's view itself,
 * added to the pager when needed and removed when the pager drops it.
 */
package com.galnovan.boxassistant.guide;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the first-run guide: each page is one of the given views.
 */
public class MyViewPagerAdapter extends PagerAdapter {
	private final List<View> views;

	public MyViewPagerAdapter(Context context, List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are identified by the view itself, which is what instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = views.get(position);
		// A view that is still attached is not added again, because adding a child that already
		// has a parent throws.
		if (page.getParent() == null) {
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
