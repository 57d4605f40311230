package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The video area of the old TV home page (TvHomeContent): a plain frame under the grid.
 */
public class HomeContentSurface extends FrameLayout {
	public HomeContentSurface(Context context) {
		super(context);
	}
}
