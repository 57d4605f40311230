/*
 * A ViewPager subclass that adds no behaviour; its two constructors let it be created in code or
 * inflated from XML.
 */
package com.galnovan.boxassistant.tv.mediashare.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** Pager of the image viewer (layout image_view_layout). */
public class JellyViewPager extends ViewPager {

	public JellyViewPager(Context context) {
		super(context);
	}

	public JellyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
