/*
 * Lays out a drawer view followed by a content view in a horizontal row, and slides the drawer out
 * of sight and back. shrink scrolls the content left by the drawer's width and hides the drawer,
 * and recovery scrolls back by the same width and shows it again. mState makes each of the two act
 * only from the opposite state. Both start the Scroller, and computeScroll applies its offset each
 * frame until the animation ends.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

public class SlideLayout extends LinearLayout {
	private View mDrawer,mContent;
	private Scroller mScroller;
	private Context mContext;
	private final int IDEL=0;
	private final int SHRINK=1;
	private int mState;
	
	public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SlideLayout(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		mContext = context;
		View.inflate(mContext, R.layout.slide_layout, this);
		this.setOrientation(HORIZONTAL);
		mDrawer = findViewById(R.id.slide_layout_drawer);
		mContent = findViewById(R.id.slide_layout_content);
		mScroller = new Scroller(context);
		mState = IDEL;
	}

	 private void smoothScrollTo(int destX, int destY) { 
		     int scrollX= getScrollX(); 
		         int delta= destX - scrollX; 
		        // Duration grows with distance at three milliseconds per pixel, so a 100-pixel
		        // move takes 300 ms.
		        mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta)*3); 
		        invalidate(); 		    } 
	 
	public void recovery() {
		if (mDrawer != null) {
			if (mState == SHRINK) {
				// Width is read at call time; before layout it is 0, so nothing moves but mState
				// still changes.
				int distance = mDrawer.getWidth();
				int scrollX = getScrollX();
				ALog.i("distance = " + distance);
				mScroller.startScroll(scrollX, 0, -distance, 0, 500);
				mDrawer.setVisibility(View.VISIBLE);
				invalidate();
				// State flips when the animation starts, not when it ends, so a shrink during a
				// running recovery starts from the partly scrolled position.
				mState = IDEL;
			}
		}
	}

	public void shrink() {
		if(mDrawer != null) {
			if (mState == IDEL) {
				int distance = mDrawer.getWidth();
				ALog.i("distance = " + distance);
				int scrollX = getScrollX();
				mScroller.startScroll(scrollX, 0, distance, 0, 500);
				mDrawer.setVisibility(View.INVISIBLE);
				invalidate();
				mState = SHRINK;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Redraws so computeScroll runs again until computeScrollOffset reports the scroll is
			// done.
			postInvalidate();
		}
	}

	public void addContent(View view, int width) {
		removeView(mContent);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT);
		view.setLayoutParams(layoutParam);
		mContent = view;
		// Index 1 keeps the content after the drawer at index 0.
		addView(view,1);
		invalidate();
	}

	public void addContent(View view) {
		removeView(mContent);
		mContent = view;
		addView(view,1);
		invalidate();
	}

	public void addDrawer(View view, int drawerWidth) {
		removeView(mDrawer);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(drawerWidth, LayoutParams.FILL_PARENT);
		view.setLayoutParams(layoutParam);
		mDrawer = view;
		addView(view,0);
		invalidate();
	}

	public void addDrawer(View view) {
		removeView(mDrawer);
		mDrawer = view;
		addView(view,0);
		invalidate();
	}
}
