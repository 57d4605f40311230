package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * List row that slides left to reveal action buttons. The last holderCount children of the
 * content view are the "holders": the content is laid out that much wider than the row, so they
 * sit off-screen on the right until the row is slid open. The list forwards its touch stream
 * through onRequireTouchEvent (see ListViewCompat).
 */
public class SlideView extends LinearLayout {

	public interface OnSlideListener {
		/** status: 0 closed, 1 a slide started, 2 opened */
		void onSlide(View view, int status);
	}

	private static final int SLIDE_STATUS_OFF = 0;
	private static final int SLIDE_STATUS_START_SCROLL = 1;
	private static final int SLIDE_STATUS_ON = 2;

	private View mContent;
	private int mHolderCount = 2;
	private int mHolderWidth;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private OnSlideListener mListener;
	private int mDownX, mDownY, mDownScrollX;
	private boolean mDragging;
	private boolean mIsMoveClick;

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View view) {
		removeAllViews();
		mContent = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHolderCountInRight(int count) {
		mHolderCount = count;
		requestLayout();
	}

	public void setOnSlideListener(OnSlideListener listener) {
		mListener = listener;
	}

	/** True when the last touch sequence slid the row, so the list's click must be ignored. */
	public boolean ismIsMoveClick() {
		return mIsMoveClick;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mHolderWidth = measureHolders();
		if (mHolderWidth > 0) {
			mContent.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() + mHolderWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mContent.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	private int measureHolders() {
		if (!(mContent instanceof ViewGroup))
			return 0;
		ViewGroup group = (ViewGroup) mContent;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = 0;
		for (int i = Math.max(0, group.getChildCount() - mHolderCount); i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(unspecified, unspecified);
				width += child.getMeasuredWidth();
			}
		}
		return width;
	}

	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mDownX = x;
			mDownY = y;
			mDownScrollX = getScrollX();
			mDragging = false;
			mIsMoveClick = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = mDownX - x;
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mDownY)) {
				mDragging = true;
				mIsMoveClick = true;
				if (mListener != null)
					mListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
			if (mDragging)
				scrollTo(Math.max(0, Math.min(mHolderWidth, mDownScrollX + dx)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				boolean open = mHolderWidth > 0 && getScrollX() > mHolderWidth / 2;
				smoothScrollTo(open ? mHolderWidth : 0);
				if (mListener != null)
					mListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
			}
			mDragging = false;
			break;
		}
	}

	/** Slides the row closed (animated). */
	public void shrink() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		if (getScrollX() != 0)
			smoothScrollTo(0);
	}

	/** Returns true if the row was already closed; otherwise starts closing it and returns false. */
	public boolean close() {
		if (getScrollX() == 0 && mScroller.isFinished())
			return true;
		shrink();
		return false;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
