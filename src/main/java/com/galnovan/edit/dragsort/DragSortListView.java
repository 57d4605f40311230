/*
 * Turns a long-press into a drag by owning the list's item long-click listener. startDrag records
 * the row's position and view, and while mDragPos is set onInterceptTouchEvent takes every event,
 * so onTouchEvent moves the row with the finger until release or cancel. dispatchTouchEvent stores
 * each gesture's down point, from which both the row's offset and the sideways-removal test are
 * measured. endDrag restores the row and clears the drag state before it calls either listener.
 */
package com.galnovan.edit.dragsort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered: long-press a row (unless the item long-click listener
 * consumes it), drag it and release over another row to get drop(from, to). Dragging it
 * sideways more than half the list width instead removes it (remove(which)).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDragPos = INVALID_POSITION;
	private View mDragView;
	private float mDownX, mDownY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Installs the wrapping listener even with no user listener, so long-press dragging works
		// without any call to setOnItemLongClickListener.
		setOnItemLongClickListener(null);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	/** The user's listener runs first; if it does not consume the long-press, a drag starts. */
	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null && listener.onItemLongClick(parent, view, position, id))
					return true;
				return startDrag(view, position);
			}
		});
	}

	private boolean startDrag(View view, int position) {
		// With no view, or with no listener to receive a drop or removal, the long-press is left
		// unconsumed and no drag starts.
		if (view == null || (mDropListener == null && mRemoveListener == null))
			return false;
		mDragPos = position;
		mDragView = view;
		view.setAlpha(0.7f);
		// Asks the ancestors not to intercept the moves that follow, so they reach this list
		// during the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded in dispatch rather than in onTouchEvent because every down passes through here,
		// even one that a child row handles.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a drag is active, the rest of the gesture goes to onTouchEvent instead of to the
		// row's children.
		return mDragPos != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The offset is measured from the down point: a finger at x=260 after a down at x=200
			// shifts the row 60 px right.
			mDragView.setTranslationX(ev.getX() - mDownX);
			mDragView.setTranslationY(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
			endDrag(ev, true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(ev, false);
			break;
		}
		return true;
	}

	private void endDrag(MotionEvent ev, boolean apply) {
		int from = mDragPos;
		mDragPos = INVALID_POSITION;
		mDragView.setTranslationX(0);
		mDragView.setTranslationY(0);
		mDragView.setAlpha(1f);
		mDragView = null;
		// A copy of the event turned into a cancel lets the ListView's own touch handling wind
		// down a gesture it never saw end.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (!apply)
			return;
		// getWidth() / 2 is integer division: in a 480 px list, a release 250 px left or right of
		// the down point exceeds 240 and removes the row instead of dropping it.
		if (Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
			if (mRemoveListener != null)
				mRemoveListener.remove(from);
			return;
		}
		// The target row is the one under the release height, sampled at the list's horizontal
		// centre.
		int to = pointToPosition(getWidth() / 2, (int) ev.getY());
		if (to == INVALID_POSITION)
			to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
		if (to != INVALID_POSITION && mDropListener != null)
			mDropListener.drop(from, to);
	}
}
