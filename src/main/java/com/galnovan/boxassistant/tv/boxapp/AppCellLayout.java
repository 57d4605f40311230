/*
 * Places child views on a grid of 4 equal columns and mCountY rows. onMeasure takes the cell width
 * from the available width. The cell height comes from the tallest child, per row it spans.
 * onLayout then puts each child at cellX and cellY times those sizes. Children need the nested
 * LayoutParams; any other params are replaced by a 1x1 cell at 0,0.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of app cells: a fixed number of columns sharing the width and setCellLines rows, each as
 * high as the tallest cell. Children carry their cell in AppCellLayout.LayoutParams.
 */
public class AppCellLayout extends ViewGroup {
	private static final int COLUMNS = 4;
	/**
	 * The row count defaults to 2, and setCellLines keeps it at least 1.
	 */
	private int mCountY = 2;
	private int mCellWidth;
	private int mCellHeight;

	public AppCellLayout(Context context) {
		this(context, null);
	}

	public AppCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCellCountX() {
		return COLUMNS;
	}

	public int getCellCountY() {
		return mCountY;
	}

	public void setCellLines(int lines) {
		mCountY = Math.max(1, lines);
		requestLayout();
	}

	public void removeAllAppCells() {
		removeAllViews();
	}

	public void addViewToCellLayout(View child, int index, int childId, LayoutParams lp) {
		child.setId(childId);
		addView(child, index, lp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// When no usable width is given, each column gets 80dp. At density 2.0 that is 160px, so
		// the width is 640px.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = COLUMNS * (int) (80 * getResources().getDisplayMetrics().density);
		}
		mCellWidth = width / COLUMNS;
		// Cells start out square and grow taller only when a child needs more room.
		mCellHeight = mCellWidth;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// The child gets exactly its spanned columns in width, for example 160 * 2 = 320 for
			// cellHSpan 2. Its height is unconstrained, so it reports its natural height.
			child.measure(MeasureSpec.makeMeasureSpec(mCellWidth * lp.cellHSpan, MeasureSpec.EXACTLY),
					unspecified);
			// The child's height is split over its rows: a 300px child spanning 2 rows needs cells
			// at least 150 high. cellVSpan must be at least 1.
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight() / lp.cellVSpan);
		}
		// The wanted height is rows times cell height, and resolveSize limits it by the parent's
		// height spec.
		setMeasuredDimension(width, resolveSize(mCellHeight * mCountY, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = lp.cellX * mCellWidth;
			int top = lp.cellY * mCellHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// The incoming params' width and height are dropped, so a child added with plain
		// ViewGroup.LayoutParams lands in the top-left cell.
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int cellX;
		public int cellY;
		public int cellHSpan;
		public int cellVSpan;

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, WRAP_CONTENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}
	}
}
