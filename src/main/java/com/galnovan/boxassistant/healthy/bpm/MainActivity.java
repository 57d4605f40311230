/*
 * Shows a blood-pressure meter's connection state, its latest high/low/pulse reading and the saved
 * readings. BLE callbacks arrive through mBleListener and are turned into handler messages, so
 * every view update happens on the main thread. A connect message also runs the firmware check,
 * and a final reading updates both the display and the history. The listener is registered with
 * the shared BluetoothLeClass in onCreate and removed in onDestroy, which also clears the
 * BleService back-reference and mMainActivity.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.ble.BleService;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;
import com.galnovan.boxassistant.healthy.bpm.ble.OnBleListener;
import com.galnovan.boxassistant.healthy.bpm.updateFw.CheckFwVersion;
import com.galnovan.boxassistant.utils.Utils;

import java.util.ArrayList;

/**
 * The meter's main screen: connection state, the latest measurement (high, low, pulse) and the
 * readings stored in monitor_data.txt, newest first. mMainActivity is set while it exists, so
 * the BLE side does not open it a second time. On connecting it offers a newer firmware from
 * assets once per connection.
 */
public class MainActivity extends Activity {

	/**
	 * Static reference to the live instance: set in onCreate and cleared in onDestroy, so other
	 * code can test it to see whether the screen exists.
	 */
	public static Activity mMainActivity;

	private static final int MSG_CONNECT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_FINAL_DATA = 3;

	private BluetoothLeClass mBle;
	private CheckFwVersion mCheckFw;
	private TextView mStatus, mHigh, mLow, mPulse, mTime;
	private ArrayAdapter<String> mHistoryAdapter;

	/**
	 * The handler is created with the activity on the main thread, so its messages are handled
	 * there and may touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT:
				mStatus.setText(R.string.bpm_connected);
				checkFirmware();
				break;
			case MSG_DISCONNECT:
				mStatus.setText(R.string.bpm_disconnected);
				break;
			case MSG_FINAL_DATA:
				// obj is the array built in onFinalData, holding high at index 0, low at index 1
				// and pulse at index 2.
				int[] v = (int[]) msg.obj;
				showReading(Utils.getCurrentTime(), v[0], v[1], v[2]);
				refreshHistory();
				break;
			}
		}
	};

	private final OnBleListener mBleListener = new OnBleListener() {
		@Override
		public void onConnect() {
			mHandler.sendEmptyMessage(MSG_CONNECT);
		}

		@Override
		public void onDisconnect() {
			mHandler.sendEmptyMessage(MSG_DISCONNECT);
		}

		@Override
		public void onFinalData(int high, int low, int pulse) {
			// The three values are packed into one array because a Message carries a single
			// object.
			mHandler.obtainMessage(MSG_FINAL_DATA, new int[] { high, low, pulse }).sendToTarget();
		}

		// This callback and the ones after it are required by the interface but ignored on this
		// screen.
		@Override
		public void onDeviceNameChanged(String name) {
		}

		@Override
		public void onCollectData(byte[] buffer, int size) {
		}

		@Override
		public void onAirPressure(int pressure) {
		}

		@Override
		public void onFlagCheckMode(int flag) {
		}

		@Override
		public void onRoleChanged(int roleValue) {
		}

		@Override
		public void onErrorInfo(int errorInfo) {
		}

		@Override
		public void onBatteryData(int battery, boolean charging, boolean chargeDone, int asl,
				float temperature, int humidity) {
		}

		@Override
		public void onVersion(int hw, int sw) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bpm_main_layout);
		mStatus = (TextView) findViewById(R.id.bpm_main_status);
		mHigh = (TextView) findViewById(R.id.bpm_main_high);
		mLow = (TextView) findViewById(R.id.bpm_main_low);
		mPulse = (TextView) findViewById(R.id.bpm_main_pulse);
		mTime = (TextView) findViewById(R.id.bpm_main_time);
		mHistoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		((ListView) findViewById(R.id.bpm_main_list)).setAdapter(mHistoryAdapter);

		// BleService may not be running, so it is told about this screen only when an instance
		// exists.
		if (BleService.getInstance() != null) {
			BleService.getInstance().setMainActivity(this);
		}
		mBle = BluetoothLeClass.getInstance(this);
		if (mBle != null) {
			mBle.setModuleHandler(mBleListener);
			// The current state is posted rather than applied directly, so a meter that is already
			// connected still triggers the firmware check through MSG_CONNECT.
			mHandler.sendEmptyMessage(mBle.getConnectStatus() ? MSG_CONNECT : MSG_DISCONNECT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up readings stored while the screen was away.
		refreshHistory();
	}

	private void showReading(String time, int high, int low, int pulse) {
		mTime.setText(time);
		mHigh.setText(getString(R.string.bpm_high) + " " + high + " mmHg");
		mLow.setText(getString(R.string.bpm_low) + " " + low + " mmHg");
		mPulse.setText(getString(R.string.bpm_pulse) + " " + pulse);
	}

	private void refreshHistory() {
		ArrayList<MonitorData> list = LocalDatabaseManager.getInstance().getDataList();
		mHistoryAdapter.clear();
		// The list is walked backwards so that the newest entry, which sits at the end, appears
		// first on screen.
		for (int i = list.size() - 1; i >= 0; i--) {
			MonitorData d = list.get(i);
			mHistoryAdapter.add(d.getTime() + "   " + d.getHighPressure() + "/" + d.getLowPressure()
					+ " mmHg   " + d.getPulse());
		}
		// A reading already on screen, whether live or from an earlier call, is kept; only an
		// empty display falls back to stored data.
		if (mHigh.getText().length() > 0) {
			return;
		}
		if (list.isEmpty()) {
			mTime.setText(R.string.bpm_no_data);
		} else {
			// With no live reading yet, the newest stored entry fills the display.
			MonitorData last = list.get(list.size() - 1);
			showReading(last.getTime(), last.getHighPressure(), last.getLowPressure(), last.getPulse());
		}
	}

	/** The firmware dialog shows once per connection; BleService clears the flag on disconnect. */
	private void checkFirmware() {
		// A dialog is offered only when versionCheck reports a newer firmware; this method does
		// not set the flag itself.
		if (!CheckFwVersion.getUpdate_flag()) {
			mCheckFw = new CheckFwVersion(this);
			if (mCheckFw.versionCheck()) {
				mCheckFw.updateDialogShow();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the listener stops BLE callbacks from posting to a finished screen.
		if (mBle != null) {
			mBle.removeModuleHandler(mBleListener);
		}
		if (mCheckFw != null) {
			mCheckFw.destoryDialog();
		}
		if (BleService.getInstance() != null) {
			BleService.getInstance().setMainActivity(null);
		}
		mMainActivity = null;
		super.onDestroy();
	}
}
