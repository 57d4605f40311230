/*
 * Lets a drag helper see each touch before the grid does. The helper's drag-state callbacks toggle
 * VideoListActivity's showAnimal and hiddenAnimal, and its throw callback forwards the index to
 * whichever Handler was set last.
 */
package com.galnovan.boxassistant.tv.mediashare.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.tv.mediashare.video.VideoListActivity;

/**
 * Video grid: a thrown item posts ON_MEDIA_FLY_EVENT with its index in arg1 to the handler.
 */
public class VideoDragGridView extends GridView {
	private Handler handler;
	private final DragThrowHelper gesture = new DragThrowHelper(this) {
		@Override
		protected void onDragState(boolean dragging) {
			if (dragging)
				VideoListActivity.showAnimal();
			else
				VideoListActivity.hiddenAnimal();
		}

		@Override
		protected void onThrow(int index) {
			// With no handler set, a throw is dropped silently; arg2 of the message is always 0.
			if (handler != null)
				handler.obtainMessage(MediaShareConstants.ON_MEDIA_FLY_EVENT, index, 0).sendToTarget();
		}
	};

	public VideoDragGridView(Context context) {
		super(context);
	}

	public VideoDragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The helper sees every event first; when it returns true, the grid's own dispatch is
		// skipped and the grid never receives that event.
		return gesture.onTouch(ev) || super.dispatchTouchEvent(ev);
	}
}
