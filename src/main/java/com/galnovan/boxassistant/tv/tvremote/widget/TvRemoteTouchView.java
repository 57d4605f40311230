/*
 * Feeds every touch to a GestureDetector, whose callbacks sort it into a tap, long press, fling or
 * drag. Two flags, cleared on each ACTION_DOWN, record whether the finger scrolled and whether it
 * flung. On release, these flags decide whether a touch point is sent. Coordinates are scaled from
 * the view's size to a 1280x720 screen before sending.
 */
package com.galnovan.boxassistant.tv.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galnovan.boxassistant.tv.live.LiveKeyHandler;

/**
 * Touch pad. A fling is a direction key and a long press is OK (both through the MouseGesture);
 * a tap is mouse_click and the release after a slow drag is touch_coordinate, at the point scaled
 * to the TV screen.
 */
public class TvRemoteTouchView extends View {

	public interface MouseGesture {
		void gestureUp();
		void gestureDown();
		void gestureLeft();
		void gestureRight();
		void gestureClick();
	}

	private static final int TV_WIDTH = 1280;
	private static final int TV_HEIGHT = 720;

	private MouseGesture mGesture;
	private GestureDetector mDetector;
	private boolean mScrolled;
	private boolean mFlung;

	public TvRemoteTouchView(Context context) {
		this(context, null);
	}

	public TvRemoteTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown makes the detector keep reporting the rest of the
				// gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				LiveKeyHandler.getInstance().mouseClick(tvX(e.getX()), tvY(e.getY()));
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mScrolled = true;
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mGesture != null) {
					mGesture.gestureClick();
				}
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Marks the fling so the release sends no touch point. The larger velocity
				// component picks the axis: with vx -900 and vy 300, the horizontal speed wins and
				// left is sent.
				mFlung = true;
				if (mGesture == null) {
					return true;
				}
				if (Math.abs(vx) > Math.abs(vy)) {
					if (vx > 0) {
						mGesture.gestureRight();
					} else {
						mGesture.gestureLeft();
					}
				} else if (vy > 0) {
					mGesture.gestureDown();
				} else {
					mGesture.gestureUp();
				}
				return true;
			}
		});
	}

	public void setOnGestureListener(MouseGesture gesture) {
		mGesture = gesture;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mScrolled = false;
			mFlung = false;
		}
		// The detector runs before the ACTION_UP check, so a fling detected on this same up event
		// has already set mFlung.
		mDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && mScrolled && !mFlung) {
			LiveKeyHandler.getInstance().mouseTouch(tvX(event.getX()), tvY(event.getY()));
		}
		// Always consuming the event keeps the view receiving the whole gesture.
		return true;
	}

	private int tvX(float x) {
		// With x 540 on a 1080-pixel-wide view, 540*1280/1080 gives 640; before layout, when the
		// width is 0, the raw value passes through.
		return getWidth() > 0 ? (int) (x * TV_WIDTH / getWidth()) : (int) x;
	}

	private int tvY(float y) {
		return getHeight() > 0 ? (int) (y * TV_HEIGHT / getHeight()) : (int) y;
	}
}
