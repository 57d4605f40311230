/*
 * Keeps the header wrapper's column count in step with the grid's and feeds every touch through a
 * DragThrowHelper. Grid positions are turned back into item indices of the wrapped adapter before
 * a drag can start, so header and filler cells, which translate to -1, cannot be dragged. The
 * start and end of a drag call ImageListActivity's static show and hide methods, and a throw posts
 * one message to the single handler, if one is set.
 */
package com.galnovan.boxassistant.tv.mediashare.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.tv.mediashare.image.ImageListActivity;

/**
 * Photo grid grouped under headers (see StickyGridHeadersSimpleAdapterWrapper). A thrown item
 * posts ON_MEDIA_FLY_EVENT with its index in the wrapped adapter in arg1 to the handler.
 */
public class StickyGridHeadersGridView extends GridView {
	private StickyGridHeadersSimpleAdapterWrapper wrapper;
	private int numColumns;
	private Handler handler;
	private final DragThrowHelper gesture = new DragThrowHelper(this) {
		@Override
		protected int itemIndex(int position) {
			// With no wrapper set, grid positions are used as item indices directly.
			return wrapper != null ? wrapper.translatePosition(position) : position;
		}

		@Override
		protected void onDragState(boolean dragging) {
			if (dragging)
				ImageListActivity.showAnimal();
			else
				ImageListActivity.hiddenAnimal();
		}

		@Override
		protected void onThrow(int index) {
			if (handler != null)
				handler.obtainMessage(MediaShareConstants.ON_MEDIA_FLY_EVENT, index, 0).sendToTarget();
		}
	};

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only a StickyGridHeadersSimpleAdapterWrapper is remembered; any other adapter clears the
		// field, so translation falls back to raw positions.
		wrapper = adapter instanceof StickyGridHeadersSimpleAdapterWrapper ? (StickyGridHeadersSimpleAdapterWrapper) adapter : null;
		// Pushes the column count before the grid gets the adapter, so the wrapper's cell layout
		// matches from the first layout pass; a count still at 0 is raised to 1 by the wrapper.
		if (wrapper != null)
			wrapper.setNumColumns(numColumns);
		super.setAdapter(adapter);
	}

	@Override
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		// Updating the wrapper first makes it rebuild its rows and notify the grid for the new
		// count.
		if (wrapper != null)
			wrapper.setNumColumns(numColumns);
		super.setNumColumns(numColumns);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return gesture.onTouch(ev) || super.dispatchTouchEvent(ev);
	}
}
