package com.galnovan.txlive.slidemenu;

import android.view.View;

/** Holds the {@link ScrollDetector} type that {@link ScrollDetectorFactory} creates. */
public class ScrollDetectors {

	/** Tells whether a view can itself scroll horizontally, so a slide menu must not take the drag. */
	public interface ScrollDetector {
		/** @param direction negative to check scrolling left, positive to check scrolling right */
		boolean canScrollHorizontal(View v, int direction);
	}
}
