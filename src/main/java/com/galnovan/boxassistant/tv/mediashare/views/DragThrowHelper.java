package com.galnovan.boxassistant.tv.mediashare.views;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * The "throw to TV" gesture shared by the media lists: long-press an item, drag it up (towards
 * the TV) and let go. The list's own scrolling is cancelled while an item is dragged.
 */
abstract class DragThrowHelper {
	private final AbsListView list;
	private final int touchSlop;
	private final float minThrow;
	private float downX, downY;
	private int downIndex = -1;
	private View dragged;
	private boolean dragging;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			dragging = true;
			dragged = list.getChildAt(list.pointToPosition((int) downX, (int) downY) - list.getFirstVisiblePosition());
			if (dragged != null)
				dragged.setAlpha(0.7f);
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			list.onTouchEvent(cancel);
			cancel.recycle();
			onDragState(true);
		}
	};

	DragThrowHelper(AbsListView list) {
		this.list = list;
		touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
		minThrow = 48 * list.getResources().getDisplayMetrics().density;
	}

	/** Index in the caller's data of the cell at position, or -1 if it cannot be thrown. */
	protected int itemIndex(int position) {
		return position;
	}

	protected abstract void onDragState(boolean dragging);

	protected abstract void onThrow(int index);

	/** Feeds one touch event; true while a drag owns the touch stream. */
	boolean onTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			int position = list.pointToPosition((int) downX, (int) downY);
			downIndex = position == AdapterView.INVALID_POSITION ? -1 : itemIndex(position);
			if (downIndex >= 0)
				list.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			return false;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				if (dragged != null)
					dragged.setTranslationY(ev.getY() - downY);
				return true;
			}
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)
				list.removeCallbacks(longPress);
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			list.removeCallbacks(longPress);
			if (!dragging)
				return false;
			dragging = false;
			if (dragged != null) {
				dragged.setTranslationY(0);
				dragged.setAlpha(1f);
				dragged = null;
			}
			onDragState(false);
			float up = downY - ev.getY();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && up > Math.max(minThrow, list.getHeight() / 4))
				onThrow(downIndex);
			return true;
		default:
			return dragging;
		}
	}
}
