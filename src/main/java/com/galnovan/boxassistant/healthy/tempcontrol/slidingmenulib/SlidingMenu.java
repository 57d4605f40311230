/*
 * Hosts a left menu underneath the activity's content and slides the content aside to reveal it.
 * attachToActivity moves the activity's first content child into this layout, on top of the hidden
 * menu container. showMenu animates the content right by the menu width, and showContent animates
 * it back. Touch handling runs in two stages: onInterceptTouchEvent decides on the down event
 * whether a gesture may be tracked and claims it once a horizontal drag passes the touch slop.
 * onTouchEvent then opens or closes the menu on release. attachToActivity has to run before
 * showMenu does anything.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.slidingmenulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left menu behind the activity's content. A swipe to the right from the left margin (touch mode
 * 0; 1 anywhere, 2 never) slides the content aside and shows the menu; a tap on the content or a
 * swipe back, or showContent(), closes it.
 */
public class SlidingMenu extends FrameLayout {
	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	/**
	 * Added first, so the content view added later sits above it and covers it until the content
	 * is moved aside.
	 */
	private final FrameLayout mBehind;
	private View mAbove;
	private Drawable mShadow;
	private int mTouchMode = 0;
	private boolean mOpen = false;
	private boolean mTracking = false;
	private float mDownX;
	private float mDownY;
	/**
	 * Minimum drag in pixels before a move counts as a swipe. It is also the fallback shadow
	 * width.
	 */
	private final int mSlop;
	/**
	 * 48dp converted to pixels, for example 96 px at density 2. This is the left edge zone that
	 * touch mode 0 accepts.
	 */
	private final int mMargin;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		// WRAP_CONTENT only until setBehindWidth stores a pixel width. showMenu and the tap test
		// read that width back as the slide distance.
		addView(mBehind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
	}

	/** Only the left menu (mode 0) is provided. */
	public void setMode(int mode) {
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setBehindWidth(int width) {
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
	}

	/** Moves the activity's content view into this menu (either slide style slides the content). */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		// Takes the content frame's first child, which is the layout the activity set. The
		// activity's layout must already be set before this call.
		mAbove = parent.getChildAt(0);
		parent.removeView(mAbove);
		addView(mAbove);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, mBehind, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void showMenu() {
		// Ignores a second open and any call made before attachToActivity has provided the content
		// view.
		if (mOpen || mAbove == null) {
			return;
		}
		// Set before the animation starts, so a repeated call during the slide returns at once.
		mOpen = true;
		mBehind.setVisibility(View.VISIBLE);
		// The content slides by exactly the menu width. The listener runs only after the animation
		// ends.
		mAbove.animate().translationX(mBehind.getLayoutParams().width).setDuration(250).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (mOpenedListener != null) {
					mOpenedListener.onOpened();
				}
			}
		});
	}

	public void showContent() {
		if (!mOpen) {
			return;
		}
		// Cleared at once, so touch handling treats the menu as closed while it slides back.
		mOpen = false;
		mAbove.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
			@Override
			public void run() {
				// The menu is hidden only after the content covers it again, so it stays visible
				// during the slide.
				mBehind.setVisibility(View.INVISIBLE);
				if (mClosedListener != null) {
					mClosedListener.onClosed();
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (mOpen) {
				// When open, a down on the shifted content (x at or past the menu width) is
				// intercepted at once, so a tap closes the menu instead of reaching the content. A
				// down inside the menu passes to the menu's views.
				mTracking = mDownX >= mBehind.getLayoutParams().width;
				return mTracking;
			}
			// When closed, mode 1 tracks from any x, mode 0 only within the left margin, and other
			// modes never. It returns false so the children still get the down.
			mTracking = mTouchMode == 1 || (mTouchMode == 0 && mDownX <= mMargin);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Claims the gesture once the horizontal drag exceeds the slop and also outweighs the
			// vertical one. For example, with slop 16, dx 20 and dy 5 the gesture is intercepted.
			// With dx 20 and dy 30 the list keeps scrolling.
			return mTracking && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// The decision is made only on release. The content does not follow the finger.
		if (mTracking && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			float dx = ev.getX() - mDownX;
			// Closed and dragged right past the slop opens the menu. Open with a tap or a leftward
			// swipe closes it. Open with a rightward swipe leaves it open.
			if (!mOpen && dx > mSlop) {
				showMenu();
			} else if (mOpen && dx <= mSlop) {
				showContent();
			}
			mTracking = false;
			return true;
		}
		// Returning true for a tracked down keeps the rest of the gesture coming here.
		return mTracking;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first, so the shadow lies on top of both the menu and the content.
		super.dispatchDraw(canvas);
		if (mShadow != null && mAbove != null && mAbove.getTranslationX() > 0) {
			int left = (int) mAbove.getTranslationX();
			int width = mShadow.getIntrinsicWidth() > 0 ? mShadow.getIntrinsicWidth() : mSlop;
			// The shadow strip ends at the content's current left edge and spans the full height.
			mShadow.setBounds(left - width, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
