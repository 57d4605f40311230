/*
 * Shows recorded programs through a RecordRemoteBaseAdapter. Callers hand over a list with
 * refreshList, which only stores the reference, then call setDataChange to pass it to the adapter.
 * deleteItem removes an entry from that same list and pushes it again. Each touch records the row
 * under the finger, readable through getPosition. If a SlideView is held as the focused row,
 * touches are forwarded to it first.
 */
package com.galnovan.boxassistant.tv.recordmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.widget.SlideView;

import java.util.ArrayList;

/**
 * 已录listView
 */
public class RecordedListView extends ListView {

	// this contains the reference to the item who's delete is currently being
	// shown
	private SlideView mFocusedItemView;

	private ArrayList<EpgService> mRecordedList;

	private int position;

	private boolean bShowFlag = false;

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			ALog.i("----------------the position is :" + arg2);
		}
	};

	public RecordedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RecordedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecordedListView(Context context) {
		super(context);
		init();
	}

	private RecordRemoteBaseAdapter mRecordAdapter;

	/**
	 * The flag is kept here and also forwarded to the adapter.
	 */
	public void setShowFlag(boolean flag) {
		bShowFlag = flag;
		mRecordAdapter.setBShowFlag(flag);
	}
	private void init() {
		setSelector(R.drawable.channel_item_selector);
		// The constructor runs before refreshList can be called, so the adapter receives null here
		// and gets data only through setDataChange.
		mRecordAdapter = new RecordRemoteBaseAdapter(getContext(),
				mRecordedList);
		this.setOnItemClickListener(mOnItemClickListener);
		this.setFocusable(true);
		this.setClickable(true);
		setAdapter(mRecordAdapter);
	}

	public void setOnSlideListener(SlideView.OnSlideListener listener) {

	}

	/**
	 * Nothing redraws until setDataChange is called.
	 */
	public void refreshList(ArrayList<EpgService> list) {
		mRecordedList = list;
	}

	public void setDataChange() {
		mRecordAdapter.changeData(mRecordedList);
	}

	/**
	 * Requires a prior refreshList and a position inside that list, or ArrayList.remove throws.
	 */
	public void deleteItem(int position) {
		ALog.i("position = " + position);
		mRecordedList.remove(position);
		setDataChange();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// pointToPosition returns INVALID_POSITION when the touch is not on any row. The value is kept for
		// getPosition.
		position = pointToPosition(x, y);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ALog.i("postion=" + position);
			break;
		}
		// A touch that lands on no row collapses the held slid row; any other touch is first
		// passed to that row, then handled by the list.
		if (mFocusedItemView != null) {
			if (position == INVALID_POSITION) {
				mFocusedItemView.shrink();
				return super.onTouchEvent(event);
			}
			mFocusedItemView.onRequireTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * The row from the most recent touch, or INVALID_POSITION if it missed every row.
	 */
	public int getPosition() {
		return position;
	}

}
