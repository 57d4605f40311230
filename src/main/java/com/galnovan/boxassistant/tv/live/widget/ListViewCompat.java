/*
 * Sends every touch event of a gesture to the SlideView row picked at ACTION_DOWN, then lets the
 * ListView handle the event as usual.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** ListView whose SlideView rows get the touch stream, so they can be slid open. */
public class ListViewCompat extends ListView {
	private SlideView mFocusedItemView;

	public ListViewCompat(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// Cleared on each down, so a gesture that starts outside a SlideView row forwards
			// nothing.
			mFocusedItemView = null;
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position turns it into a child index.
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView)
					mFocusedItemView = (SlideView) child;
			}
		}
		if (mFocusedItemView != null)
			mFocusedItemView.onRequireTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
