/*
 * A horizontal panel that switches between an EPG programme list, a recorded list and an ordered
 * (booked) list, and routes RecordController results back into them. show(type) stores the state,
 * asks the controller for the data that state needs and sets which list is visible. The
 * controller's callbacks fill the lists, then post messages to mHandler, which refreshes adapters,
 * deletes a row or opens a conflict dialog. setAppMode must run before recorded or ordered views
 * are shown, since it creates and registers the controller. The Context is cast to Activity for
 * dialogs and tips, so the view must live in an Activity.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.CheckUIAvalible;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.record.RecordController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Epg列表布局控制类
 */
@SuppressWarnings("deprecation")
public class EpgLayout extends LinearLayout implements
		RecordController.RecordControllCallback {
	/**
	 * State codes kept in currentState; they pick the visible list and decide where a successful
	 * cancel-order result is sent.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDED = 1;
	public static final int STATE_ORDERED = 2;
	/**
	 * Milliseconds before mDialogDisMissRunnable closes the progress dialog, so 8000 gives eight
	 * seconds.
	 */
	private final int OUT_TIME = 8000;
	private View mRoot;
	private RecordedListView mRecordedListView;
	private OrderedListView mOrderedListView;
	private EpgListLayout mEpgListLayout;

	/** epg根据星期点击的position **/
	int clickIndex;
	/** epg根据星期分组点击的position **/
	int mEpgGroupIndex;
	/** 当前一周的第一天是星期几 **/
	int TodayOfWeek;

	private int lastEpgWeekIndex = -1;

	private Context mContext;

	/** 是否响应点击 **/
	private boolean mAvalible = true;
	String Sdateformat = null;
	private java.text.SimpleDateFormat simpledateformat = new java.text.SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/** 当前epg列表所对应的数据类型 */
	private int currentState = STATE_IDLE;
	/**
	 * A single Toast reused by showTip, so a new tip replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast mToast;
	/**
	 * Conflict dialog; any one still showing is cancelled before a new one is built, so at most
	 * one is open.
	 */
	private AlertDialog mWarningDialog;
	/**
	 * Built lazily in showProgressDialog and reused for later messages.
	 */
	private ProgressDialog mProgressDialog;
	private AbsListView.OnScrollListener mOnScrollListener;
	private int mEpgCurrent;

	public EpgLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEpgWeekLayout(context);
	}

	public EpgLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEpgWeekLayout(context);
	}

	public EpgLayout(Context context) {
		super(context);
		initEpgWeekLayout(context);
	}

	/**
	 * The same listener goes to all three lists; the lists exist once a constructor has inflated
	 * the layout, so this works on any built instance.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
		mRecordedListView.setOnScrollListener(mOnScrollListener);
		mOrderedListView.setOnScrollListener(mOnScrollListener);
		mEpgListLayout.setOnScrollListener(mOnScrollListener);
	}

	public void setOnSlideListener(SlideView.OnSlideListener listener) {
		mRecordedListView.setOnSlideListener(listener);
		mOrderedListView.setOnSlideListener(listener);
	}

	/**
	 * Inflating with this as root attaches epg_layout's children to this view, which is why the
	 * init methods can find the lists with findViewById.
	 */
	private void initEpgWeekLayout(Context context) {
		mContext = context;
		setOrientation(HORIZONTAL);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		// 加载epg布局
		mRoot = View.inflate(mContext, R.layout.epg_layout, this);
		initRecordedView();
		initOrderedView();
		initEpgListView();

		hide();
	}

	/** 已录制列表初始化 **/
	private void initRecordedView() {
		mRecordedListView = (RecordedListView) findViewById(R.id.recorded_list);
	}

	/** 已预约列表初始化 **/
	private void initOrderedView() {
		mOrderedListView = (OrderedListView) findViewById(R.id.ordered_list);
	}

	/** 初始化EPG列表 */
	private void initEpgListView() {
		mEpgListLayout = (EpgListLayout) findViewById(R.id.epg_list);
	}

	/**
	 * Takes the RecordController singleton, initialises it with the mode and registers this view
	 * for its callbacks; show in the recorded or ordered state calls mRecordController, which
	 * stays null until this runs.
	 */
	public void setAppMode(int mode) {
		mRecordController = RecordController.getInstance();
		mRecordController.init(mode);
		mRecordController.setRecordControllCallback(this);
	}

	/**
	 * 加载指定频道的epg数据
	 */
	public void loadingData(int tsId, int serviceId, String channelName) {
		mEpgListLayout.loadingInfo(tsId, serviceId);
	}

	/**
	 * 显示epg列表的界面
	 * 
	 * @param type
	 *            0 epg列表, 1 已录制, 2已预约
	 */
	public void show(int type) {
		// A type outside 0 to 2 is stored but falls to default, leaving the lists' visibility as
		// it was.
		currentState = type;
		switch (currentState) {
		case STATE_IDLE:
			mEpgListLayout.show();
			mRecordedListView.setVisibility(View.GONE);
			mOrderedListView.setVisibility(View.GONE);
			break;

		case STATE_RECORDED:
			// Only a request; the data comes back later through getAllRecordedList.
			mRecordController.requestAllRecorded();
			mRecordedListView.setVisibility(View.VISIBLE);
			mOrderedListView.setVisibility(View.GONE);
			mEpgListLayout.setVisibility(View.GONE);
			break;

		case STATE_ORDERED:
			mRecordController.requestAllOrdered();
			mRecordedListView.setVisibility(View.GONE);
			mOrderedListView.setVisibility(View.VISIBLE);
			mEpgListLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		// Slides in only when not already on screen, so switching lists while visible does not
		// replay the animation.
		if (!isShown()) {
			Animation animation = AnimationUtils.loadAnimation(mContext,
					R.anim.push_right_in);
			this.startAnimation(animation);
			this.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always returns true, whether or not anything was hidden.
	 */
	public boolean hide() {
		if (isShown()) {
			Animation animation = AnimationUtils.loadAnimation(mContext,
					R.anim.smooth_right_out);
			this.startAnimation(animation);
			this.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that created the view; callbacks
	 * post here to do their UI work there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_ALL_RECORDED:
				mRecordedListView.setDataChange();
				break;

			case MSG_LOAD_ALL_ORDERED:
				mOrderedListView.setDataChange();
				break;

			case MSG_DELETE_RECORDED:
				// Removes the row at the list's stored position once the controller reports the
				// delete succeeded.
				mRecordedListView.deleteItem(mRecordedListView.getPosition());
				break;

			case MSG_RECORDED_CONFLICT:
				// Showing a dialog on a finishing Activity fails, so the conflict prompt is
				// skipped in that case.
				if (!((Activity) mContext).isFinishing()) {
					// The progress dialog is closed first so the warning is not left behind it.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if (mWarningDialog != null && mWarningDialog.isShowing()) {
						mWarningDialog.cancel();
					}
					mWarningDialog = new AlertDialog.Builder(mContext,
							AlertDialog.THEME_HOLO_DARK).create();
					mWarningDialog.setButton(
							getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// OK answers the conflict with true (replace the booking);
									// Cancel and Back answer false.
									if (mRecordController != null) {
										mRecordController
												.handleConflict(true);// 确定
									}
								}
							});
					mWarningDialog.setButton2(
							getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									if (mRecordController != null) {
										mRecordController
												.handleConflict(false);// 取消
									}
								}
							});

					String title = msg.getData().getString("title");
					String message = msg.getData().getString("message");
					mWarningDialog.setTitle(title);
					mWarningDialog.setMessage(message);
					mWarningDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Checking ACTION_UP calls handleConflict once per Back press;
									// returning false lets the dialog still close on Back.
									if (keyCode == KeyEvent.KEYCODE_BACK
											&& event.getAction() == KeyEvent.ACTION_UP
											&& mRecordController != null) {
										mRecordController.handleConflict(false);
									}
									return false;

								}
							});
					mWarningDialog.show();

				}
				break;

			default:
				break;
			}
		}
	};
	private static final int MSG_LOAD_ALL_RECORDED = 1;
	private static final int MSG_LOAD_ALL_ORDERED = 2;
	private static final int MSG_DELETE_RECORDED = 3;
	private static final int MSG_RECORDED_CONFLICT = 4;
	private RecordController mRecordController;

	/**
	 * Posted OUT_TIME after each progress dialog is shown, so the dialog cannot stay up
	 * indefinitely.
	 */
	private Runnable mDialogDisMissRunnable = new Runnable() {

		@Override
		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	};

	private void showProgressDialog(final String message) {
		// Posted to mHandler so dialog work runs on the handler's thread, whatever thread calls
		// this.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setCanceledOnTouchOutside(false);
				}
				mProgressDialog.setMessage(message);
				if (!((Activity) mContext).isFinishing()) {
					// Dismissing before show resets a dialog that is already on screen so the new
					// message shows cleanly.
					mProgressDialog.dismiss();
					mProgressDialog.show();
				}
				mHandler.postDelayed(mDialogDisMissRunnable, OUT_TIME);
				ALog.i("mProgressDialog ok");
			}
		});
	}

	private void showTip(final String str) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				mToast.setText(str);
				mToast.show();
			}
		});
	}

	@Override
	public void getCancelOrderedResult(int result) {
		// On success the EPG list updates in place, the ordered list is fetched again, and the
		// recorded view ignores the result.
		if (result == SUCCESS) {
			switch (currentState) {
			case STATE_IDLE:
				mEpgListLayout.cancelOrderedSuccess();
				break;

			case STATE_ORDERED:
				mRecordController.requestAllOrdered();
				break;

			default:
				break;
			}
		}

		ALog.i("result = " + result);
	}

	@Override
	public void getOrderedResult(int result, EpgService conflictItem,
			boolean flag) {
		// A failure with no conflict item is only logged; nothing is shown to the user.
		if (result == SUCCESS) {
			mEpgListLayout.orderedSuccess();
		} else {
			if (conflictItem != null) {
				Message msg = mHandler.obtainMessage(MSG_RECORDED_CONFLICT);
				msg.getData().putString("title", "预约冲突");
				// Built from the conflicting booking, for example a channel name, event name, date
				// and time; the Bundle keys match those read by the handler.
				String message = "已经预约   ：" + conflictItem.serviceName + " "
						+ conflictItem.eventName_zh + "\n" + "开始时间 ："
						+ conflictItem.date + " " + conflictItem.time + "\n"
						+ "预约冲突，是否替换";
				msg.getData().putString("message", message);
				mHandler.sendMessage(msg);
			}
		}
		ALog.i("result = " + result);
	}

	@Override
	public void getDeletedResult(boolean result) {
		ALog.i("succeed = " + result);
		// Only a successful delete sends a message; a failure is only logged.
		if (result) {
			mHandler.sendEmptyMessage(MSG_DELETE_RECORDED);
		}
	}

	@Override
	public void getAllOrderdedVertion(int vertion) {

	}

	@Override
	public void getAllRecordedVersion(int vertion) {

	}

	@Override
	public void getAllOrderedList(ArrayList<EpgService> list) {
		// The list is handed over before the message is sent, so setDataChange in the handler sees
		// the new data.
		mOrderedListView.refreshList(list);
		mHandler.sendEmptyMessage(MSG_LOAD_ALL_ORDERED);
	}

	@Override
	public void getAllRecordedList(ArrayList<EpgService> list) {
		mRecordedListView.refreshList(list);
		mHandler.sendEmptyMessage(MSG_LOAD_ALL_RECORDED);
	}

	@Override
	public void getCurrentOrderedListByChannelAndDay(
			ArrayList<EpgService> services) {
		// The three per-channel callbacks feed the same EPG list, so whichever arrives last
		// decides what it shows.
		mEpgListLayout.refreshList(services);
	}

	@Override
	public void getCurrentRecordedListByChannelAndDay(
			ArrayList<EpgService> services) {
		mEpgListLayout.refreshList(services);
	}

	@Override
	public void getCurrentRecording(ArrayList<EpgService> services) {
		mEpgListLayout.refreshList(services);
	}

	@Override
	public void getStorage(long total, long free) {

	}

	@Override
	public void OnError(String code, String message) {
	}

	/**
	 * Returns at once while CheckUIAvalible reports the UI busy, otherwise takes the lock, so
	 * quick repeated clicks are dropped.
	 */
	private class EpgOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!CheckUIAvalible.isUIAvalible()) {
				return;
			}
			CheckUIAvalible.startAvalibleLock();
			switch (v.getId()) {
			default:
				ALog.i("onClick");
				break;
			}
		}

	}

}
