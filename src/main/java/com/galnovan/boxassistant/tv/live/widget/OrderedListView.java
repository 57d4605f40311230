/*
 * Shows scheduled recordings as swipeable rows and lets the user cancel one. refreshList stores
 * the EpgService list and setDataChange hands it to the OrderedAdapter, so both must run before
 * any row click or deleteItem, since those index into the stored list. Buttons inside a row carry
 * their position as a tag, and the delete button builds a confirmation dialog whose positive
 * button asks RecordController to cancel that item. onTouchEvent forwards touches to the SlideView
 * under the finger so the row can slide.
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
import com.galnovan.boxassistant.tv.live.adapter.OrderedAdapter;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.record.RecordController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderedListView extends ListView {
	private List<HashMap<String, Object>> mOrderedMap;
	private ArrayList<EpgService> mOrderedList;
	private OrderedAdapter mOrderedAdapter;
	/**
	 * Set only on ACTION_DOWN over a row, so later move and up events still go to that row after
	 * the finger leaves it.
	 */
	private SlideView mFocusedItemView;
	private AlertDialog mDeleteDialog;
	/**
	 * Written both from a clicked button's tag and from pointToPosition on every touch event, so
	 * getPosition reports whichever ran last.
	 */
	private int position;

	public OrderedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OrderedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OrderedListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setCacheColorHint(0);
		setBackgroundColor(0);
		setSelector(R.drawable.channel_item_selector);
		mOrderedMap = new ArrayList<HashMap<String, Object>>();

		String[] from = {"channel_name", "epg", "time"};
		mOrderedAdapter = new OrderedAdapter(getContext(), mOrderedMap, R.layout.live_ordered_item, 
				from, new int[] {R.id.ordered_channel_name, R.id.ordered_channel_epg, R.id.ordered_time });
		mOrderedAdapter.setOnClickListener(mOnClickListener);
		setOnItemClickListener(mOnItemClickListener);
		setAdapter(mOrderedAdapter);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ALog.i("");
			if (v.getTag() != null) {
				// The tag must be an Integer index into mOrderedList; any other tag type throws
				// ClassCastException.
				position = (Integer) v.getTag();
				
				ALog.i("position = " + position);
				// Calls close() on the last row left open before acting on this one.
				if(LiveMediaController.mLastSlideViewWithStatusOn != null) {
					LiveMediaController.mLastSlideViewWithStatusOn.close();
				}
				switch (v.getId()) {
					case R.id.move_view:
						if(getContext() instanceof Activity) {
							final Activity activity = (Activity) getContext();
							// Final so the dialog's button, pressed later, cancels the item chosen
							// now even if position changes meanwhile.
							final EpgService item = mOrderedList.get(position);
							String noti = 
									getResources().getString(R.string.delete_notification) + "\n\n" +
									getResources().getString(R.string.file_name) + item.getServiceName() + " " + item.eventName_zh + "\n" +
									getResources().getString(R.string.ordered_date) + item.getDate() + item.getTime() + "\n" ;
							Log.d("", "notification = " + noti);
							// Keeps at most one delete prompt on screen when buttons are tapped in
							// quick succession.
							if(mDeleteDialog != null) {
								mDeleteDialog.dismiss();
							}
							mDeleteDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
									.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											RecordController.getInstance().cancelOrdered(item);
										}
									})
									.setTitle("温馨提示")
									.setMessage(noti)
									.create();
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
			ALog.i("");
			
			// Each branch ends without further work; closing the tapped row is the only effect
			// when it is not mid-move.
			SlideView slideView = (SlideView) view;
			if (slideView == null) {
				ALog.i("slideView == null");
				return;
			} else if (slideView.ismIsMoveClick()) {
				ALog.i("slideView.ismIsMoveClick");
				return;
			} else {
				if (slideView.close() && slideView.getScrollX() == 0) {
					if (LiveMediaController.mLastSlideViewWithStatusOn != null && LiveMediaController.mLastSlideViewWithStatusOn.getScrollX() == 0) {
						return;
					}
				}
			}
		}
	};

	public void setOnSlideListener(SlideView.OnSlideListener onSlideListener) {
		mOrderedAdapter.setOnSlideListenter(onSlideListener);
	}

	public void refreshList(ArrayList<EpgService> list) {
		mOrderedList = list;
	}

	public void setDataChange() {
		mOrderedAdapter.setDataChange(mOrderedList);
	}
	
	public void deleteItem(int pos) {
		ALog.i("position = " + pos);
		// List and adapter are cut at the same index so positions in later tags still match
		// mOrderedList.
		mOrderedList.remove(pos);
		mOrderedAdapter.deleteItem(pos);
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
				// Turns the adapter position into a child index: position 7 with first visible 5
				// gives child 2.
				mFocusedItemView = (SlideView) getChildAt(position
						- getFirstVisiblePosition());
				ALog.i("FocusedItemView=" + mFocusedItemView);
			}
			break;
		}

		if (mFocusedItemView != null) {
			// A touch outside every row, such as below the last item, shrinks the focused row;
			// each path still hands the event to ListView.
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
