/*
 * Lets the user scan for bracelet devices, see them in a list and connect to or disconnect from
 * one by tapping it. The activity binds BLEServer in onResume and unbinds it in onPause, and while
 * bound it registers itself as the service's device-find and BLE listener. Scan results arrive
 * through onDeviceSearched, and signal strengths arrive through the ACTION_FOUND broadcast. Both
 * post MSG_REFRESH_DEVICE_LIST to mHandler, which rebuilds the list on the main thread. A GATT
 * connect marks mCurDevice as connected and matched, shows a success status and finishes the
 * screen.
 */
package com.galnovan.boxassistant.healthy.bracelet.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.ble.BleListener;
import com.galnovan.boxassistant.healthy.bracelet.ble.BraceletDevice;
import com.galnovan.boxassistant.healthy.bracelet.ble.DeviceFindListener;
import com.galnovan.boxassistant.healthy.bracelet.ble.StepsDataCollection;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceMatchActivity extends RootActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, DeviceFindListener, BleListener {
	/**
	 * Message codes handled by mHandler: a refresh rebinds the list and stops the search
	 * animation, and a connect shows the success HUD.
	 */
	private static final int MSG_REFRESH_DEVICE_LIST = 2001;
	private static final int MSG_CONNECTED = 2002;

	/**
	 * Shown device list, replaced as a whole by onDeviceSearched, with entries whose rssi setRssi
	 * updates in place; CopyOnWriteArrayList lets the receiver and callbacks read it while it
	 * changes.
	 */
	private CopyOnWriteArrayList<BraceletDevice> mDataList = new CopyOnWriteArrayList<BraceletDevice>();

	private Handler mHandler;
	private ImageView mBackImg;
	private ImageView mMenuImg;
	private TextView mTitle;
	private ImageView mSearchImg;
	private DeviceAdapter mAdapter;
	private ListView mList;
	private ServiceConnection mServiceConn;

	/**
	 * Assigned in onServiceConnected; the click handlers use it for scanning and connecting.
	 */
	private BLEServer mService;
	private TextView mBatteryData;
	private AnimationDrawable mAnimation;
	private SVProgressHUD mShow;
	/**
	 * The device last tapped, or the already-connected device taken from StepsDataCollection on
	 * bind; the GATT callbacks update its connected and matched flags.
	 */
	private BraceletDevice mCurDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bracelet_device_match_layout);
		initViews();
		displayHandleMessage();
		// ACTION_FOUND is used only to refresh the RSSI of devices already listed; the receiver
		// stays registered until onDestroy, unlike the service, which is bound only while resumed.
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ((BLEServer.LocalBinder) service).getService();
				// If the bracelet is already connected at bind time, the current device is flagged
				// so that tapping it disconnects instead of connecting.
				if (mService.getBleCallback().getBConnected()) {
					mCurDevice = StepsDataCollection.getInstance()
							.getCurDevice();
					mCurDevice.connected = true;
					mCurDevice.matched = true;
				}
				// Listeners are set only once mService exists and are cleared again in onPause, so
				// callbacks stop reaching a paused screen.
				mService.SetDeviceListener(DeviceMatchActivity.this);
				mService.getBleCallback().setBleListener(
						DeviceMatchActivity.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mServiceConn = null;
				mService.getBleCallback().setBleListener(null);
			}
		};
	};

	protected void onResume() {
		super.onResume();
		Intent intent = new Intent(this, BLEServer.class);
		// BIND_AUTO_CREATE starts BLEServer if it is not running; each bind here is paired with
		// the unbind in onPause.
		bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		// mService is still null if the screen pauses before onServiceConnected has run.
		if (mService != null) {
			mService.getBleCallback().setBleListener(null);
			mService.SetDeviceListener(null);
			mService.stopScan();
		}
		unbindService(mServiceConn);
		// The animation runs from a search tap until a refresh; stopping it here keeps it from
		// looping while the screen is hidden.
		if (mAnimation.isRunning()) {
			mAnimation.stop();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void displayHandleMessage() {
		// Created in onCreate on the main thread, so handleMessage runs on the UI thread and BLE
		// or broadcast callbacks change views only by posting here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_REFRESH_DEVICE_LIST:

					// A fresh adapter binds whatever list object mDataList holds now, including
					// one swapped in by onDeviceSearched.
					mAdapter = new DeviceAdapter(DeviceMatchActivity.this,
							mDataList);
					mList.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					// Any refresh, even an RSSI-only one, ends the search animation.
					if (mAnimation.isRunning()) {
						mAnimation.stop();
					}
					break;
				case MSG_CONNECTED:
					mShow.showSuccessWithStatus(getString(R.string.connect_deviceing));
					break;
				}
			}
		};
	}

	/**
	 * Turns the translucent status bar flag on or off.
	 */
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// OR sets only the translucent bit and AND with its complement clears only that bit, so
		// other window flags are kept either way.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private void initViews() {
		// FLAG_TRANSLUCENT_STATUS is used only from KitKat (API 19) on; the tint manager below is
		// set up on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(this, true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.head_back_color);
		mShow = new SVProgressHUD(this);
		mBatteryData = (TextView) findViewById(R.id.show_battery);
		mBatteryData.setVisibility(View.GONE);
		mBackImg = (ImageView) findViewById(R.id.back);
		mBackImg.setVisibility(View.VISIBLE);
		mBackImg.setOnClickListener(this);
		mMenuImg = (ImageView) findViewById(R.id.menu);
		mMenuImg.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(getResources().getString(R.string.match_blue_device));
		mSearchImg = (ImageView) findViewById(R.id.search_device);
		mSearchImg.setOnClickListener(this);
		// The search icon's background must be an AnimationDrawable or this cast throws;
		// setOneShot(false) makes it loop until it is stopped.
		mAnimation = (AnimationDrawable) mSearchImg.getBackground();
		mAnimation.setOneShot(false);
		mList = (ListView) findViewById(R.id.device_list);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A search tap starts the spinner and a scan, whose results come back through
		// onDeviceSearched.
		if (v.getId() == R.id.search_device) {
			mAnimation.start();
			mService.startScan();
			ALog.i("start search device");
		} else if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ALog.i("on item click :" + position);
		BraceletDevice bleDevice = mDataList.get(position);
		mCurDevice = bleDevice;
		// Tapping toggles the device: an unconnected device gets a connect attempt and a connected
		// one gets a disconnect, with the progress HUD shown in both cases.
		if (!mCurDevice.connected) {
			mService.maybeConnectTo(bleDevice);
		} else {
			mService.disConnect();
		}
		mShow.showWithStatus(getString(R.string.connect_deviceing));
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bundle.getShort returns 0 when the RSSI extra is absent.
				short rssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);
				setRssi(device, rssi);
			}
		}
	};

	@Override
	public void onGattConnected() {
		// The flags are set and the success message is queued before finish, so the HUD is posted
		// as the screen closes.
		mCurDevice.connected = true;
		mCurDevice.matched = true;
		mHandler.obtainMessage(MSG_CONNECTED).sendToTarget();
		finish();
	}

	@Override
	public void onGattDisconnected() {
		// A disconnect can arrive before any device has been chosen, so it is ignored then.
		if (mCurDevice != null) {
			mCurDevice.connected = false;
			mCurDevice.matched = false;
			mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST).sendToTarget();
		}
	}

	@Override
	public void onDeviceSearched(CopyOnWriteArrayList<BraceletDevice> mScanedDevs) {
		// The scanned list is adopted by reference; later RSSI updates write into that same list.
		mDataList = mScanedDevs;
		mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST).sendToTarget();
	}

	private void setRssi(BluetoothDevice inputDevice, short rssi) {
		// With no listed devices there is nothing to match, so the broadcast is ignored.
		if (mDataList == null || mDataList.size() < 1) {
			return;
		}
		for (int i = 0; i < mDataList.size(); i++) {
			BraceletDevice device = mDataList.get(i);
			// Devices match by Bluetooth address, and only the first match is updated; for
			// example, a broadcast with RSSI -60 for the address at index 1 sets that entry to -60
			// and posts one refresh.
			if (device.btAddress.equals(inputDevice.getAddress())) {
				device.rssi = rssi;
				mHandler.obtainMessage(MSG_REFRESH_DEVICE_LIST).sendToTarget();
				break;
			}
		}
	}

	/**
	 * The remaining BleListener callbacks are empty, because this screen reacts only to connect
	 * and disconnect.
	 */
	@Override
	public void onReadSystemTime(String value) {

	}

	@Override
	public void onSetSystemTime(int status) {

	}

	@Override
	public void onSetPersonalInfo(int status) {

	}

	@Override
	public void onReadSteps(int steps, int calories) {

	}

	@Override
	public void onClearData(int status) {

	}

	@Override
	public void onReadBTMatchPassword(int status, byte[] password) {

	}

	@Override
	public void onReadStepsByWeek(int steps) {

	}

	@Override
	public void onBattery(byte batteryData) {

	}

	@Override
	public void onDiscoverService() {

	}

	@Override
	public void onReadStepsByHour(int year, byte month, byte day, byte beginHour) {

	}
}
