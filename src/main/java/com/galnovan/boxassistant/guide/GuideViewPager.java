/*
 * A ViewPager for the guide that records the swipe direction from scroll offsets while the user
 * drags, highlights the indicator dot of the selected page and remembers whether page 3 is
 * showing. On that last page, a touch that ends more than 10 pixels left of where it began sends a
 * "logging_activity" broadcast. A ChangeViewCallback, if set, gets the direction when the pager
 * starts settling and the index when a page is selected.
 */
package com.galnovan.boxassistant.guide;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;

public class GuideViewPager extends ViewPager {

	public GuideViewPager(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public GuideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// Field initializers run before this constructor body, so listener already exists when it
		// is registered here.
		setOnPageChangeListener(listener);

	}

	public void setImageList(ArrayList<ImageView> list) {
		pointList = list;
	}

	public boolean getMoveRight() {
		return right;
	}

	public boolean getMoveLeft() {
		return left;
	}

	private boolean left = false;
	private boolean right = false;
	private boolean isScrolling = false;
	private boolean onLastPage = false;
	/**
	 * The previous pixel offset, compared with the next one to find the direction; -1 before any
	 * scroll.
	 */
	private int lastValue = -1;
	private ArrayList<ImageView> pointList;
	private Context context;
	float touchStartX;

	public OnPageChangeListener listener = new OnPageChangeListener() {

		Drawable normalPointDrawable = getResources().getDrawable(R.drawable.tvapp_fenpingtiao1);
		Drawable selectedPointDrawable = getResources().getDrawable(R.drawable.tvapp_fenpingtiao2);

		@Override
		public void onPageScrollStateChanged(int state) {

			// isScrolling is true only while the user's finger is dragging, so offsets produced
			// while settling do not change the direction.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				isScrolling = true;
			} else {
				isScrolling = false;
			}

			// The direction is reported once, when the drag ends and the page starts settling, and
			// is then reset for the next swipe.
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				if (changeViewCallback != null) {
					changeViewCallback.changeView(left, right);
				}
				left = right = false;
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int pixels) {
			// Example: a previous offset of 300 and a new offset of 200 set right; lastValue is
			// updated on every call, even when not dragging.
			if (isScrolling) {
				// 向右滑动
				if (lastValue > pixels) {
					right = true;
					left = false;
				} else if (lastValue < pixels) {
					// 向左滑动
					right = false;
					left = true;
				} else if (lastValue == pixels) {
					// 停止
					left = right = false;
				}
			}

			lastValue = pixels;

		}

		@Override
		public void onPageSelected(int arg0) {
			// The selected dot gets fenpingtiao2 and all the others get fenpingtiao1; indexes
			// beyond the dot list are ignored.
			if (pointList != null && arg0 < pointList.size()) {
				ImageView point = pointList.get(arg0);
				point.setImageResource(R.drawable.tvapp_fenpingtiao2);
				for (int i = 0; i < pointList.size(); i++) {
					if (arg0 != i) {
						point = pointList.get(i);
						point.setImageResource(R.drawable.tvapp_fenpingtiao1);
					}

					// This runs inside the dot loop, so with four dots the flag is set and
					// getCurrentPageIndex is called four times for each selection.
					if (arg0 == 3) {
						onLastPage = true;
					} else {
						onLastPage = false;
					}
					if (changeViewCallback != null) {
						changeViewCallback.getCurrentPageIndex(arg0);
					}
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {

		if (onLastPage) {
			// The swipe is measured only on the last page, from the x position at touch down to
			// the x position at touch up.
			switch (arg0.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = arg0.getX();
				break;
			case MotionEvent.ACTION_UP:
				// Example: a touch going down at x 200 and up at x 180 gives -20, which is below
				// -10, so the broadcast is sent.
				if (arg0.getX() - touchStartX < -10) {
					Log.e("", "sssssssss");
					Intent in = new Intent();
					in.setAction("logging_activity");
					Log.e("", "context--" + context);
					Log.e("", "Intent--" + in);
					// The broadcast carries only the action string and goes out through the
					// application context.
					context.getApplicationContext().sendBroadcast(in);
				}
				break;
			}
		}
		// Every event is still passed to ViewPager, so paging keeps working on the last page.
		return super.onTouchEvent(arg0);
	}

	public interface ChangeViewCallback {
		void changeView(boolean left, boolean right);

		void getCurrentPageIndex(int index);
	}

	private ChangeViewCallback changeViewCallback = null;

	public void setChangeViewCallback(ChangeViewCallback callback) {
		this.changeViewCallback = callback;
	}

}
