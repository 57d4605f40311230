/*
 * Shows the door sensor events for the mac passed in the intent, grouped by day in an expandable
 * pull-to-refresh list. onResume looks the device up in UploadDoorDeviceInfoManager and asks for
 * 20 events. getEvents either shows the events the DoorDevice already holds or asks
 * SmartSafetyEventsManager for more. Outcomes are posted to handler, which updates the views on
 * the main thread, and refreshHistory rebuilds groupData and childData, the lists the adapter
 * displays. Each pull down or up raises the requested count by 20 until seven days are listed.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SmartSafetyEventsManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.wadgeutils.DoorHistoryEventsAdapter;
import com.galnovan.boxassistant.utils.TXToast;
import com.galnovan.widget.PullListView;
import com.galnovan.widget.SystemBarTintManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DoorHistoryEventsActivity extends Activity implements PullListView.IPullListViewListener {
	private static final int GET_HISTORY_READY = 1;
	private static final int NO_HISTORY = 2;
	/**
	 * VIEW_HISTORY is sent when auth is 0 and is handled in the same case as FOUND_HISTORY_ERROR.
	 */
	private static final int VIEW_HISTORY = 3;
	private static final int AUTH_FAILED = 3;
	private static final int FOUND_HISTORY_ERROR = 4;
	private static final int GET_HISTORY_NO_MORE = 5;
	/**
	 * Step size for messageNum: onResume asks for 20, and each pull sets refreshConut times 20.
	 */
	private static final int VIEW_HISTORY_COUNT = 20;
	private static final int VIEW_HISTORY_MAX_COUNT = 150;
	private Spinner door_history_spinner;
	private String mac;
	/**
	 * Points at the child list of the date being filled in dealHistory; each such list is also an
	 * element of childData.
	 */
	private List<String> childEvents = new ArrayList<String>();
	private List<String> groupData = new ArrayList<String>();
	private List<List<String>> childData = new ArrayList<List<String>>();
	/**
	 * Copy of the device event list that was last shown; getEvents compares its size with new
	 * results to detect that nothing new arrived.
	 */
	private ArrayList<SafeAlarmEvent> eventArrayList = new ArrayList<SafeAlarmEvent>();
	private DoorHistoryEventsAdapter historyAdapter;
	private PullListView mDoorEventList;
	private DoorDevice doorDevice;
	/**
	 * Starts at 1 and grows after every pull, so the first pull asks for 20, the same as onResume,
	 * and the second asks for 40.
	 */
	private int refreshConut=1;
	private ImageView mHistoryHeadBackImg;
	private TextView noHistorytxt;
	private RelativeLayout loadingLay;

	/**
	 * Created on the main thread with the looper of that thread, so outcomes posted from the
	 * request callback update views there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case GET_HISTORY_READY:
				// Both senders of GET_HISTORY_READY pass doorDevice.getEventArrayList(), which
				// makes this cast hold.
				refreshHistory((ArrayList<SafeAlarmEvent>) msg.obj);
				break;

			case NO_HISTORY:
				loadingLay.setVisibility(View.GONE);
				noHistorytxt.setVisibility(View.VISIBLE);
				noHistorytxt.setText("暂无历史记录!");
				historyAdapter.refresh();
				// With no history, load-more is switched off; nothing in this class switches it
				// back on.
				mDoorEventList.setPullLoadEnable(false);
				TXToast.showShort(DoorHistoryEventsActivity.this, "暂无历史记录");
				onLoad();
				break;

			case VIEW_HISTORY:
			case FOUND_HISTORY_ERROR:
				loadingLay.setVisibility(View.GONE);
				noHistorytxt.setVisibility(View.VISIBLE);
				// For an error or an auth-0 outcome, the result text is shown when one is given,
				// but the toast always reports a network failure.
				if (msg.obj != null) {
					String result = msg.obj.toString();
					noHistorytxt.setText(result);
				}
				TXToast.showShort(DoorHistoryEventsActivity.this,"网络故障导致查找历史记录失败");
				historyAdapter.refresh();
				onLoad();
				break;
			
			case GET_HISTORY_NO_MORE:
				TXToast.showShort(DoorHistoryEventsActivity.this,"没有更多历史记录");
				onLoad();
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blueth_door_history);
		setTitleBar();
		mac = getIntent().getStringExtra("mac");
		ALog.i("mac" + (mac == null ? "yes" : mac));
		door_history_spinner = (Spinner) findViewById(R.id.door_history_spinner);
		mHistoryHeadBackImg = (ImageView) findViewById(R.id.smart_history_head_back_img);
		noHistorytxt = (TextView) findViewById(R.id.no_safe_event);
		loadingLay =(RelativeLayout) findViewById(R.id.door_devices_history_loading);
		mDoorEventList = (PullListView) findViewById(R.id.door_events_list_view);
		
		mHistoryHeadBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		initViews();

	}

	private void initViews() {
		historyAdapter = new DoorHistoryEventsAdapter(this);
		mDoorEventList.setAdapter(historyAdapter);
		mDoorEventList.setPullLoadEnable(true);
		mDoorEventList.setGroupIndicator(null);
		mDoorEventList.setPullListViewListener(this);
	}

	private void setTitleBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
	}

	protected void onResume() {
		super.onResume();
		
		// Looked up again on every resume; an unknown mac goes straight to the empty view.
		doorDevice = UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac);
		if (doorDevice == null) {
			handler.sendMessage(handler.obtainMessage(NO_HISTORY));
		} else {
			// messageNum goes back to 20 on each resume, while refreshConut keeps counting.
			doorDevice.messageNum = VIEW_HISTORY_COUNT;
			getEvents(doorDevice);
		}

	}

	public void getEvents(final DoorDevice doorDevice) {
		// stamp is the equipment type, a hyphen and the mac, and id is the current account's house
		// id; both are set on the device before it goes to tryRequestSafeALarmEvents.
		doorDevice.stamp = doorDevice.eqptType + "-" + mac;
		doorDevice.id = UserAccountManager.getInstance().getAccount().house.id;
		// A request is made only when the device holds fewer events than requested. For example,
		// 20 cached events with messageNum 40 start a fetch, while 20 cached with messageNum 20
		// show the cached list at once.
		if(doorDevice.getEventArrayList().size()<doorDevice.messageNum){
			SmartSafetyEventsManager.getInstance().tryRequestSafeALarmEvents(
				doorDevice, new RemoteProcessListener() {
					@Override
					public void onProcessStatus(int type, int auth,int status, Object result) {
						
						// auth 0 passes result on as display text. Among the other outcomes,
						// status 4 means no history, status below 1 is an error, and status 1
						// has filled doorDevice.
						if (auth == 0) {
							handler.obtainMessage(VIEW_HISTORY,
									result).sendToTarget();
						} else {
							if(status == 4){
								handler.sendMessage(handler.obtainMessage(NO_HISTORY));
							}
							else if (status < 1) {
								handler.obtainMessage(FOUND_HISTORY_ERROR,
										result).sendToTarget();
							} else if (status == 1) {
								// If the returned list is the same length as the list already
								// shown, for example 20 and 20, "no more" is reported and nothing
								// is redrawn.
								if (doorDevice.getEventArrayList().size() > 0) {
									if(eventArrayList.size() == doorDevice.getEventArrayList().size()){
										handler.sendMessage(handler.obtainMessage(GET_HISTORY_NO_MORE));
										return;
									}
									handler.sendMessage(handler.obtainMessage(GET_HISTORY_READY,doorDevice.getEventArrayList()));
								} else if(eventArrayList.size() == 0){
									handler.sendMessage(handler.obtainMessage(NO_HISTORY));
								}
							}
						}
					}
		    	});
		}else{
			handler.sendMessage(handler.obtainMessage(GET_HISTORY_READY,doorDevice.getEventArrayList()));
		}
	}

	/**
	 * Rebuilds the day groups. Each date not seen yet appends a group and a fresh child list, and
	 * each event adds "HH:mm:ss  event" to the list of the most recently added date. A date that
	 * cannot be parsed adds no group, and its row still goes into the current list.
	 */
	private void dealHistory() {
		groupData.clear();
		childData.clear();
		for (SafeAlarmEvent doorevent : eventArrayList) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat Datefmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat Timefmt = new SimpleDateFormat("HH:mm:ss");
			String eDate = null;
			String eTime = null;
			try {
				eDate = Datefmt.format(fmt.parse(doorevent.getEventDate()));
				eTime = Timefmt.format(fmt.parse(doorevent.getEventDate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (doorevent != null) {
				if (eDate != null) {
					if (groupData != null && groupData.size() >= 0) {
						if (!groupData.contains(eDate)) {
							groupData.add(eDate);
							childEvents = new ArrayList<String>();
							childData.add(childEvents);
						}
					}
				}
				childEvents.add(eTime + "  " + doorevent.getEvent());
			}
		}
	}

	private void refreshHistory(ArrayList<SafeAlarmEvent> events) {
		eventArrayList.clear();
		eventArrayList.addAll(events);
		loadingLay.setVisibility(View.GONE);
		noHistorytxt.setVisibility(View.GONE);
		// The adapter gets the same list objects that dealHistory then clears and refills in
		// place, so passing them before dealHistory still shows the new rows.
		historyAdapter.setChildData(childData);
		historyAdapter.setGroupData(groupData);
		dealHistory();
		if (groupData.size() > 0) {
			// Expands the last group, which belongs to the most recently added date.
			mDoorEventList.expandGroup(groupData.size() - 1);
		}
		historyAdapter.refresh();
		onLoad();
		mDoorEventList.setFootView(true);
		TXToast.showShort(this, "刷新成功");
	}

	private void onLoad() {
		mDoorEventList.stopRefresh();
		mDoorEventList.stopLoadMore();
		mDoorEventList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		if (doorDevice != null) {
			// While fewer than seven date groups are listed, the request grows by 20; from seven
			// on, only "no more" is shown. refreshConut increases in both cases.
			if (groupData.size() < 7) {
				doorDevice.messageNum = refreshConut * VIEW_HISTORY_COUNT;
				getEvents(doorDevice);
			} else {
				handler.sendMessage(handler.obtainMessage(GET_HISTORY_NO_MORE));
			}
			refreshConut++;
		}
	}

	@Override
	public void onLoadMore() {
		if (doorDevice != null) {
			if (groupData.size() < 7) {
				doorDevice.messageNum = refreshConut * VIEW_HISTORY_COUNT;
				getEvents(doorDevice);
			} else {
				handler.sendMessage(handler.obtainMessage(GET_HISTORY_NO_MORE));
			}
			refreshConut++;
		}
	}

}
