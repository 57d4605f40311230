package com.galnovan.txlive.slidemenu;

import android.view.View;

/**
 * A factory which creates {@link ScrollDetectors.ScrollDetector} specific 
 * to a view.
 */
public interface ScrollDetectorFactory {

	/**
	 * Creates a {@link ScrollDetectors.ScrollDetector} for a view.
	 */
	public ScrollDetectors.ScrollDetector newScrollDetector(View view);
	
}
