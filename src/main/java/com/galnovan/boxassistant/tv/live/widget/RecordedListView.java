/*
 * Shows finished recordings as swipeable rows with stop and delete actions. The EpgService list
 * arrives through refreshList and reaches the RecordedAdapter through setDataChange, and both must
 * happen before any row click or deleteItem. A row button tagged with its position either stops
 * live playback or opens a delete prompt stating the file's name, date and size; confirming asks
 * RecordController to delete that recording. onTouchEvent forwards touches to the row SlideView
 * under the finger so it can slide.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.tv.live.adapter.RecordedAdapter;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.record.RecordController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordedListView extends ListView {
	private List<HashMap<String, Object>> mRecordedMap;
	private ArrayList<EpgService> mRecordedList;
	private RecordedAdapter mRecordAdapter;
	private SlideView mFocusedItemView;
	private AlertDialog mDeleteDialog;

	/**
	 * Overwritten by button clicks and by every touch event; getPosition returns whichever came
	 * last.
	 */
	private int position;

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

	private void init() {
		setCacheColorHint(0);
		setBackgroundColor(0);
		setSelector(R.drawable.channel_item_selector);
		mRecordedMap = new ArrayList<HashMap<String, Object>>();

		String[] from = {"channel_name", "epg", "file_length", "time"};
		mRecordAdapter = new RecordedAdapter(getContext(), mRecordedMap, R.layout.live_recorded_item, 
				from, new int[] {R.id.recorded_channel_name, R.id.recorded_channel_epg, 
				R.id.recorded_file_storage, R.id.recorded_time });
		mRecordAdapter.setOnClickListener(mOnClickListener);
		setOnItemClickListener(mOnItemClickListener);
		setAdapter(mRecordAdapter);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				// A tag other than an Integer throws ClassCastException; the value indexes
				// mRecordedList.
				position = (Integer) v.getTag();
				
				ALog.i("position = " + position);
				// Calls close() on the last row left open before acting on this one.
				if(LiveMediaController.mLastSlideViewWithStatusOn != null) {
					LiveMediaController.mLastSlideViewWithStatusOn.close();
				}
				
				switch (v.getId()) {
					case R.id.epg_view:
						// Stops live playback without using the tagged position.
						LiveCommandHandler.getInstance().stopLive();
						break;
					case R.id.move_view:
						if(getContext() instanceof Activity) {
							final Activity activity = (Activity) getContext();
							// Final so the dialog's delete button, pressed later, deletes this
							// item even if position has changed by then.
							final EpgService item = mRecordedList.get(position);
							long length = item.fileLength;
							String len = "B";
							// Picks the largest unit with a non-zero whole count and truncates:
							// 5,500,000 bytes >>> 20 is 5, shown as "5MB"; 3000 bytes gives 3000
							// >> 10 = 2, shown as "2KB"; under 1024 bytes stays in "B".
							if((item.fileLength >>> 20) > 0) {	// MB
								length = item.fileLength >>> 20;
								len = "MB";
							} else if((item.fileLength >> 10) > 0) {	// KB
								length = item.fileLength >>> 10;
								len = "KB";
							}
							String noti = 
									getResources().getString(R.string.delete_notification) + "\n\n" +
									getResources().getString(R.string.file_name) + item.getServiceName() + " " + item.eventName_zh + "\n" +
									getResources().getString(R.string.recorded_date) + item.getDate() + item.getTime() + "\n" +
									getResources().getString(R.string.file_length) + length + len + "\n";
							Log.d("", "notification = " + noti);
							// Keeps only one delete prompt: an earlier one is dismissed before the
							// new one replaces it.
							if(mDeleteDialog != null) {
								mDeleteDialog.dismiss();
							}
							mDeleteDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
									.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											RecordController.getInstance().deleteRecordedItem(item);
										}
									})
									.setTitle("温馨提示")
									.setMessage(noti)
									.create();
							// The prompt is skipped when the activity is finishing, since its
							// window is being torn down.
							if (!activity.isFinishing()) {
								mDeleteDialog.show();
							}
						}
						break;
				}
			}
		}
	};	

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SlideView slideView = (SlideView) view;
			if (slideView == null) {
				ALog.i("slideView == null");
				return;
			} else if (slideView.ismIsMoveClick()) {
				ALog.i("slideView.ismIsMoveClick");
				return;
			} else {
				// Closing the tapped row is the only effect; both nested branches end the handler
				// without further work.
				if (slideView.close() && slideView.getScrollX() == 0) {
					if (LiveMediaController.mLastSlideViewWithStatusOn != null && LiveMediaController.mLastSlideViewWithStatusOn.getScrollX() == 0) {
						return;
					}
				}
			}
		}
	};

	public void setOnSlideListener(SlideView.OnSlideListener onSlideListener) {
		mRecordAdapter.setOnSlideListenter(onSlideListener);
	}

	public void refreshList(ArrayList<EpgService> list) {
		mRecordedList = list;
	}

	public void setDataChange() {
		mRecordAdapter.setDataChange(mRecordedList);
	}
	
	public void deleteItem(int pos) {
		// Removes from the list and the adapter at the same index so positions in later tags still
		// line up with mRecordedList.
		mRecordedList.remove(pos);
		mRecordAdapter.deleteItem(pos);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		position = pointToPosition(x, y);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ALog.i("postion=" + position);
			if (position != AdapterView.INVALID_POSITION) {
				mFocusedItemView = (SlideView) getChildAt(position
						- getFirstVisiblePosition());
				ALog.i("FocusedItemView=" + mFocusedItemView);
			}
			break;
		}

		if (mFocusedItemView != null) {
			// A touch outside any row shrinks the row picked on ACTION_DOWN; every path still
			// passes the event to ListView.
			if (position == AdapterView.INVALID_POSITION) {
				mFocusedItemView.shrink();
				return super.onTouchEvent(event);
			}

			mFocusedItemView.onRequireTouchEvent(event);

			return super.onTouchEvent(event);

		} else {
			return super.onTouchEvent(event);
		}
	}
	
	public int getPosition() {
		return position;
	}
}
