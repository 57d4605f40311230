/*
 * Manages a single Bluetooth LE link to a measuring device. It scans for advertisers whose scan
 * record carries a fixed two-byte marker, connects over GATT, picks out the needed characteristics
 * by UUID, turns on their notifications and decodes each notification into callbacks on the
 * registered OnBleListener objects, while scan results go to OnDeviceDiscoverListener objects. A
 * private HandlerThread runs all timed work: the end of each scan and an auto-disconnect task that
 * is re-armed on connect, on connection and on every notification, so an unanswered or idle link
 * gets closed. Characteristic writes are gated by the mBusy flag and descriptor writes by a small
 * queue, so only one of each is outstanding. getInstance(Context), or the constructor followed by
 * initialize(), must run before scanning or connecting, because that is where the adapter is
 * obtained.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.OnDeviceDiscoverListener;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass.iBeacon;
import com.galnovan.boxassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each instance owns its own handler thread, GATT callback and listener lists;
 * getInstance(Context) caches one of them in mBluetoothLeDevice while mThis points at the most
 * recently constructed instance.
 */
@SuppressLint("NewApi")
public class BluetoothLeClass {

	/**
	 * Set only by getInstance(Context), and set back to null there if initialize() fails so that a
	 * later call tries again.
	 */
	public static BluetoothLeClass mBluetoothLeDevice;
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	/**
	 * Replaced on each new connectGatt and set to null by autoDisconnectRunnable, so readers must
	 * expect null between links.
	 */
	public BluetoothGatt mBluetoothGatt;
	private BluetoothAdapter mBluetoothAdapter;
	private Looper mServiceLooper;
	public String mBluetoothDeviceAddress;
	/**
	 * Written by every constructor call and read by the static getInstance() and getBtGatt(); null
	 * until the first instance is built.
	 */
	private static BluetoothLeClass mThis;

	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it asks the peripheral to send notifications.
	 */
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Cleared by onCharacteristicWrite, a refused write, the disconnect callback or the
	 * auto-disconnect task; volatile because the GATT callbacks, the ACK sender thread and
	 * bleThread all touch it.
	 */
	private volatile boolean mBusy = false;
	/**
	 * Obtained in initialize() and used only to send the broadcast that follows each
	 * characteristic write.
	 */
	private BleService mbleService = null;
	// 蓝牙的扫描监听器接口
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// 广播数据第5、6字节为 0x0D 0x18 时才认为是目标设备
			if (scanRecord[5] == 13 && scanRecord[6] == 24) {
				// The decoded beacon is both kept as the latest result for getmIbean() and pushed
				// to every discover listener.
				iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi,
						scanRecord);
				mIbean = ibeacon;
				onAllDeviceDiscoverListener(ibeacon);
			}
		}
	};

	/**
	 * Overwritten by each matching scan result and not cleared when a scan stops.
	 */
	private iBeacon mIbean = null;

	/**
	 * Filled by displayGattServices after each service discovery by matching UUID strings; only
	 * the command and ACK entries are used for writing in this class.
	 */
	private BluetoothGattCharacteristic gattCharacteristic_bloodpressure = null;
	private BluetoothGattCharacteristic gattCharacteristic_heartrate = null;
	private BluetoothGattCharacteristic gattCharacteristic_modifyName = null;
	private BluetoothGattCharacteristic gattCharacteristic_command = null;
	private BluetoothGattCharacteristic gattCharacteristic_ackData = null;
	private BluetoothGattCharacteristic gattCharacteristic_majorData = null;

	/**
	 * Scan length in milliseconds, after which the delayed task posted by scanLeDevice stops the
	 * scan.
	 */
	private static final long SCAN_PERIOD = 5000;
	private boolean mScanning;
	/**
	 * Bumped on each start and each explicit stop; a timed stop acts only if the value still
	 * equals the one it captured. Example: start (1), stop (2), start again (3) three seconds
	 * later; the first timer fires at 5 s, sees 1 != 3 and returns, and only the second timer, at
	 * 8 s, ends the scan.
	 */
	private volatile int mScanGeneration = 0;
	ArrayList<OnBleListener> listeners = new ArrayList<OnBleListener>();
	ArrayList<OnDeviceDiscoverListener> deviceListenerList = new ArrayList<OnDeviceDiscoverListener>();

	/**
	 * Set by the connection-state callback and cleared on disconnect or by the auto-disconnect
	 * task; it does not wait for service discovery.
	 */
	private boolean mBConnected = false;
	/**
	 * Milliseconds armed by connect(): a link that never reports connected is torn down after 5 s.
	 */
	private static final int CONNECT_NO_RESPONSE_DISCONNECT_TIME = 5000;
	/**
	 * Milliseconds armed on connection and re-armed by each notification: the link is closed after
	 * 100 s without data.
	 */
	private static final int DISCONNECT_DEALY_TIME = 100000;

	/**
	 * Adds the listener unless the same object, compared by identity, is already registered.
	 */
	public void setOnDeviceDiscoverListener(OnDeviceDiscoverListener handler) {
		synchronized (deviceListenerList) {
			for (OnDeviceDiscoverListener _h : deviceListenerList) {
				if (_h == handler) {
					return;
				}
			}
			deviceListenerList.add(handler);
		}
	}

	public void removeDeviceDisconverListener(OnDeviceDiscoverListener handler) {
		if (handler != null) {
			synchronized (deviceListenerList) {
				deviceListenerList.remove(handler);
			}
		}
	}

	/**
	 * Calls the listeners in registration order while holding the list lock.
	 */
	public void onAllDeviceDiscoverListener(iBeacon ibean) {
		synchronized (deviceListenerList) {
			for (OnDeviceDiscoverListener handler : deviceListenerList) {
				handler.onDeviceDiscovered(ibean);
			}
		}
	}

	/**
	 * Copies the list under the lock and calls the listeners outside it, so a listener may add or
	 * remove itself during the callback.
	 */
	public void onAllStartScanDevice() {
		ArrayList<OnDeviceDiscoverListener> snapshot;
		synchronized (deviceListenerList) {
			snapshot = new ArrayList<OnDeviceDiscoverListener>(deviceListenerList);
		}
		for (OnDeviceDiscoverListener handler : snapshot) {
			handler.onStartScanDevice();
		}
	}

	public void onAllStopScanDevice() {
		ArrayList<OnDeviceDiscoverListener> snapshot;
		synchronized (deviceListenerList) {
			snapshot = new ArrayList<OnDeviceDiscoverListener>(deviceListenerList);
		}
		for (OnDeviceDiscoverListener handler : snapshot) {
			handler.onStopScanDevice();
		}
	}

	/**
	 * Starts a dedicated max-priority HandlerThread whose looper runs every delayed task of this
	 * class. The adapter is not touched here; initialize() or checkBSupportBLE() must run before
	 * scanning or connecting.
	 */
	public BluetoothLeClass(Context c) {
		mContext = c;
		mThis = this;
		HandlerThread thread = new HandlerThread("bleThread",
				Thread.MAX_PRIORITY);
		thread.start();
		mServiceLooper = thread.getLooper();
		mHandler = new BleHandler(mServiceLooper);

		// Created once per instance and passed to every connectGatt call this instance makes.
		mGattCallback = new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Listeners hear onConnect before mBConnected is set, so a listener calling
					// getConnectStatus() inside onConnect still sees false.
					onAllConnectListener();
					mBConnected = true;
					// The result arrives in onServicesDiscovered, which wires up characteristics
					// and enables notifications.
					gatt.discoverServices();
					// Replaces the 5 s no-answer timer armed by connect() with the 100 s idle
					// timer.
					mHandler.removeCallbacks(autoDisconnectRunnable);
					mHandler.postDelayed(autoDisconnectRunnable,
							DISCONNECT_DEALY_TIME);
					ALog.i("Connected to GATT server.");
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					mBConnected = false;
					mBusy = false;
					onAllDisconnectListener();
					// Runs the auto-disconnect task at once to close the GATT object and clear the
					// references, so the next connect() opens a new client.
					mHandler.post(autoDisconnectRunnable);
					ALog.i("Disconnected from GATT server.status :" + status);
				}

				// Every state change, connected or not, resets the repeat filters for final
				// readings and roles and drops queued descriptor writes left from the previous
				// link.
				mRoleDataId = -1;
				mFinalDataId = -1;
				synchronized (mPendingDescriptors) {
					mPendingDescriptors.clear();
					mDescriptorWriting = false;
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status == gatt.GATT_SUCCESS) {
					// Reads the services through the mBluetoothGatt field rather than the gatt
					// argument; both are the same object unless a newer connect() has replaced the
					// field.
					displayGattServices(getSupportedGattServices());
				} else {
					ALog.i("onServicesDiscovered received: " + status);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				// Hands over the value both as text from Utils.bytesToString and as raw bytes,
				// together with the UUID string that display_data filters on.
				display_data(Utils.bytesToString(characteristic.getValue()),
						characteristic.getValue(), characteristic.getUuid()
								.toString());
				// 如果有数据报告，就重新复位这个自动断开连接倒数时间
				mHandler.removeCallbacks(autoDisconnectRunnable);
				mHandler.postDelayed(autoDisconnectRunnable,
						DISCONNECT_DEALY_TIME);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				// Cleared whatever the status, so a failed write still lets the next
				// writeCharacteristic call through.
				mBusy = false;
				broadcastUpdate("ti.android.ble.common.ACTION_DATA_WRITE",
						characteristic, status);
				super.onCharacteristicWrite(gatt, characteristic, status);
			}

			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				super.onReliableWriteCompleted(gatt, status);
			}

			// 当 notify和indicate 改变会调用
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				// Each finished descriptor write, successful or not, starts the next queued one.
				writeNextDescriptor();
			}

		};
	}

	/**
	 * Checks the hardware feature, the BluetoothManager and the adapter in turn and shows a toast
	 * for the first one missing. It also stores the manager and adapter, but unlike initialize()
	 * it does not fetch BleService.
	 */
	public boolean checkBSupportBLE() {
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(mContext, R.string.android_edition_too_low,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through
		// BluetoothManager.
		mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			Toast.makeText(mContext, R.string.ble_not_support,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, R.string.ble_not_support,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Only requests the radio on; enable() works asynchronously, so the adapter may still be off
	 * when this returns.
	 */
	public void bluetoothEnable() {
		if (!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
	}

	public void bluetoothDisable() {
		if (mBluetoothAdapter.isEnabled()) {
			ALog.i("disable bluetooth");
			mBluetoothAdapter.disable();
		}
	}

	/**
	 * Starting schedules a stop on bleThread after SCAN_PERIOD and then starts the scan; only that
	 * timed stop calls onAllStopScanDevice, and an explicit stop with false does not. Neither path
	 * calls onAllStartScanDevice.
	 */
	public void scanLeDevice(final boolean enable) {

		if (enable) {
			// Stops scanning after a pre-defined scan period.
			final int generation = ++mScanGeneration;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (generation != mScanGeneration) {
						return;
					}
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					onAllStopScanDevice();
				}
			}, SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			// Bumping the generation disarms any pending timed stop, so it will not report a stop
			// later.
			mScanGeneration++;
			mScanning = false;
			ALog.i("stop scan ");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

	}

	/**
	 * Leaves mScanning and the generation untouched, so a pending timed stop still runs and
	 * reports onStopScanDevice.
	 */
	public void stopScan() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * No duplicate check: adding the same listener twice makes it receive every event twice.
	 */
	public void setModuleHandler(OnBleListener hand) {
		synchronized (listeners) {
			listeners.add(hand);
		}

	}

	public void removeModuleHandler(OnBleListener hand) {
		synchronized (listeners) {
			listeners.remove(hand);
		}
	}

	public void onAllConnectListener() {
		synchronized (listeners) {

			for (int i = 0; i < listeners.size(); i++) {
				OnBleListener handler = listeners.get(i);
				handler.onConnect();
			}
		}
	}

	public void onAllDisconnectListener() {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onDisconnect();
			}
		}
	}

	public void onDeviceNameChanged(String name) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onDeviceNameChanged(name);
			}
		}
	}

	/**
	 * 获取BluetoothLeClass类的实例
	 */
	public static synchronized BluetoothLeClass getInstance(Context c) {
		// Only the first successful call builds the instance, and later calls ignore c; a failed
		// initialize() leaves the cache null so the next call tries again.
		if (mBluetoothLeDevice == null) {
			mBluetoothLeDevice = new BluetoothLeClass(c);

			if (mBluetoothLeDevice != null) {
				if (!mBluetoothLeDevice.initialize()) {
					mBluetoothLeDevice = null;
					return null;
				}
			}
		}

		// Runs on every call, also when the cached instance is reused.
		mBluetoothLeDevice.bluetoothEnable();
		return mBluetoothLeDevice;
	}

	/**
	 * Returns the most recently constructed instance, which may differ from the cached singleton
	 * or be null if none was built.
	 */
	public static BluetoothLeClass getInstance() {
		return mThis;
	}

	public static BluetoothGatt getBtGatt() {
		return mThis.mBluetoothGatt;
	}

	private void onVersion(int hw_version, int sw_version) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onVersion(hw_version, sw_version);
			}
		}
	}

	private void onCollectData(byte[] data, int len) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onCollectData(data, len);
			}
		}
	}

	/**
	 * Last non-zero ids seen for final readings and roles; -1 means none yet.
	 */
	private int mRoleDataId = -1;
	private int mFinalDataId = -1;

	/**
	 * A non-zero id equal to the stored one is dropped as a repeat, and id 0 always passes without
	 * changing the stored id. Example: ids 5, 5, 7, 0, 7 deliver 5, 7 and 0; the last 7 is dropped
	 * because the 0 did not replace the stored 7.
	 */
	private void onFinalData(int high, int low, int pulse, int id) {

		if (id != 0) {
			if (mFinalDataId == -1) {
				mFinalDataId = id;
			} else {
				if (mFinalDataId == id) {
					return;
				} else {
					mFinalDataId = id;
				}
			}
		}

		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onFinalData(high, low, pulse);
			}
		}
	}

	private void onAirPressure(int pressure) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onAirPressure(pressure);
			}
		}
	}

	/**
	 * Same repeat filter as onFinalData, kept in mRoleDataId.
	 */
	private void onRole(int role, int id) {
		if (id != 0) {
			if (mRoleDataId == -1) {
				mRoleDataId = id;
			} else {
				if (mRoleDataId == id) {
					return;
				} else {
					mRoleDataId = id;
				}
			}
		}
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onRoleChanged(role);
			}
		}

	}

	private void onBatteryData(int batteryData, boolean batteryCharging,
			boolean chargeDone, int asl, float temperature, int humidity) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onBatteryData(batteryData, batteryCharging, chargeDone,
						asl, temperature, humidity);
			}
		}
	}

	private void onFlagCheckMode(int correctkey, int errorFlag) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onFlagCheckMode(correctkey);
			}
		}
	}

	private void onErrorFlag(int errorFlag) {
		synchronized (listeners) {
			for (OnBleListener handler : listeners) {
				handler.onErrorInfo(errorFlag);
			}
		}
	}

	/**
	 * Dispatches on the first byte as a type code: 2 pressure, 16 collected samples, 1 final
	 * reading, 128 version, 32 battery and sensors, 64 error, 8 check mode, 4 role. Other codes,
	 * and records of an unexpected length, are ignored. Synchronized, so notifications are decoded
	 * one at a time.
	 */
	public synchronized void display_data(String str, byte[] bdata,
			String chartuuid) {
		// Only notifications from Constant.UUID_HERATRATE and Constant.UUID_MAJOR_DATA are
		// decoded.
		if (!chartuuid.equals(Constant.UUID_HERATRATE)
				&& !chartuuid.equals(Constant.UUID_MAJOR_DATA))
			return;

		if (bdata == null || bdata.length <= 0) {
			return;
		}

		// Masking turns the signed byte into 0 to 255; without it the byte 0x80 would read as -128
		// and case 128 would never match.
		int attrib = bdata[0] & 0xFF;

		switch (attrib) {

		case 2:
			if (bdata.length >= 3) {
				// Two-byte value from bytes 1 and 2, combined by Utils.signedByteToInt.
				int preData = Utils.signedByteToInt(bdata[1], bdata[2]);
				onAirPressure(preData);
			}

			break;

		case 16:
			// Passes the whole array with a fixed length of 16, whatever the record's real length.
			onCollectData(bdata, 16);

			break;
		case 1:
			// A 7-byte record has no id and is always delivered; an 11-byte record adds a
			// four-byte id in bytes 7 to 10 that onFinalData uses to drop repeats.
			if (bdata.length == 7) {
				int high = Utils.signedByteToInt(bdata[1], bdata[2]);
				int low = Utils.signedByteToInt(bdata[3], bdata[4]);
				int pluse = Utils.signedByteToInt(bdata[5], bdata[6]);
				onFinalData(high, low, pluse, 0);
			} else if (bdata.length == 11) {

				int high = Utils.signedByteToInt(bdata[1], bdata[2]);
				int low = Utils.signedByteToInt(bdata[3], bdata[4]);
				int pluse = Utils.signedByteToInt(bdata[5], bdata[6]);
				int id = Utils.signedByteToInt(bdata[7], bdata[8], bdata[9],
						bdata[10]);
				onFinalData(high, low, pluse, id);

			}

			break;
		case 128:
			if (bdata.length >= 5) {
				int hwv = Utils.signedByteToInt(bdata[1], bdata[2]);
				int swv = Utils.signedByteToInt(bdata[3], bdata[4]);
				onVersion(hwv, swv);
			}
			break;
		case 32:
			// Layout: byte 1 battery level, 2 charging flag, 3 charge-done flag, 4 enable mask, 5
			// to 8 ASL, 9 to 10 temperature, 11 to 12 humidity; a field whose mask bit is off is
			// reported as 0.
			if (bdata.length >= 13) {
				// 电池电量
				int batteryData = bdata[1] & 0xff;
				// 充电状态
				boolean batteryCharging = (bdata[2] & 0xFF) == 0x01 ? true
						: false;
				// 充电完成状态
				boolean chargeDone = (bdata[3] & 0xFF) == 0x01 ? true : false;

				int asl = 0;
				// 温度
				float temperature = 0.0f;
				// 湿度
				int humidity = 0;
				// ASL、温度、湿度使能状态，0表示禁止;1表示使能
				byte mask = (byte) (bdata[4] & 0xFF);
				// ASL
				if ((mask & 0x01) == 0x01) {
					// Little-endian 32-bit value with byte 5 lowest; a zero value leaves asl at 0
					// instead of passing it to the conversion.
					int dataASLFromAbsoluteData = (bdata[5] & 0xFF)
							| (bdata[6] & 0xFF) << 8 | (bdata[7] & 0xFF) << 16
							| (bdata[8] & 0xFF) << 24;
					if (dataASLFromAbsoluteData != 0) {
						asl = Utils
								.changeDataASLFromAbsoluteData(dataASLFromAbsoluteData);
					}
				}
				// 温度
				if ((mask & 0x02) == 0x02) {
					// Little-endian hundredths of a degree: bytes 0x2C 0x09 give 2348, which
					// becomes 23.48.
					int num = (bdata[9] & 0xFF) | (bdata[10] & 0xFF) << 8;
					temperature = num / 100.0f;
				}
				// 湿度
				if ((mask & 0x04) == 0x04) {
					int num = (bdata[11] & 0xFF) | (bdata[12] & 0xFF) << 8;
					// Integer division drops the fraction: 4567 becomes 45.
					humidity = num / 100;
				}
				onBatteryData(batteryData, batteryCharging, chargeDone, asl,
						temperature, humidity);
			}
			break;
		case 64:
			if (bdata.length >= 2) {
				int errorFlag = bdata[1] & 0xFF;
				onErrorFlag(errorFlag);
			}
			break;
		case 8:
			// Only an exact two-byte record is accepted.
			if (bdata.length == 2) {
				// 正确
				int correctkey = bdata[1] & 0xFF;
				onFlagCheckMode(correctkey, 0);
			}

			break;
		case 4:
			// A 2-byte record carries no id and is always delivered; a 6-byte record adds a
			// four-byte id that onRole uses to drop repeats.
			if (bdata.length == 2) {
				int role = bdata[1] & 0xFF;
				onRole(role, 0);

			} else if (bdata.length == 6) {
				int role = bdata[1] & 0xFF;
				int id = Utils.signedByteToInt(bdata[2], bdata[3], bdata[4],
						bdata[5]);
				ALog.i("-------------the original data is :" + role + "id :"
						+ id);
				onRole(role, id);
			}

			break;
		}
	}

	/**
	 * Returns null before the first connect() or after the auto-disconnect task has cleared the
	 * GATT object.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {

		if (mBluetoothGatt == null) {
			return null;
		}

		return mBluetoothGatt.getServices();
	}

	/**
	 * Checks every characteristic of every service by UUID string and keeps the last match of each
	 * kind. Notifications are enabled for major data and heart rate; both requests may come back
	 * to back, so their descriptor writes go through the queue.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			return;
		}

		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic.getUuid().toString()
						.equals(Constant.UUID_CHAR6)) // 得到修改名称的接口
				{
					gattCharacteristic_modifyName = gattCharacteristic;
					// This also arms setDeviceName, which writes through the same characteristic.
					setModifyDeviceNameCharacteric(gattCharacteristic_modifyName);
				}
				/**
				 * 下发的特征值
				 */
				else if (gattCharacteristic.getUuid().toString()
						.equals(Constant.UUID_COMMAND)) {
					gattCharacteristic_command = gattCharacteristic;
				} else if (gattCharacteristic.getUuid().toString()
						.equals(Constant.UUID_ACK_DATA)) {
					gattCharacteristic_ackData = gattCharacteristic;
				} else if (gattCharacteristic.getUuid().toString()
						.equals(Constant.UUID_MAJOR_DATA)) {
					gattCharacteristic_majorData = gattCharacteristic;
					setCharacteristicNotification(gattCharacteristic, true);
				} else {
					/**
					 * 上发的特征值
					 */
					if (gattCharacteristic.getUuid().toString()
							.equals(Constant.UUID_HERATRATE)) {
						gattCharacteristic_heartrate = gattCharacteristic;
						ALog.i("+++++++++UUID_HERATRATE");
						setCharacteristicNotification(gattCharacteristic, true);
					} else if (gattCharacteristic.getUuid().toString()
							.equals(Constant.UUID_BLOODPRESSURE)) {
						gattCharacteristic_bloodpressure = gattCharacteristic;
					}
				}
			}
		}
	}

	/**
	 * Unlike checkBSupportBLE it only logs failures, and it also fetches BleService.getInstance()
	 * for the write broadcasts.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				ALog.i("Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			ALog.i("Unable to obtain a BluetoothAdapter.");
			return false;
		}
		mbleService = BleService.getInstance();
		return true;
	}

	private BluetoothDevice mConnecteddevice;

	/**
	 * Reuses the GATT object when the address matches the last device; otherwise it closes the old
	 * object and opens a new one with autoConnect false. Either way a 5 s timer is armed, and if
	 * no connected state arrives before it fires, the auto-disconnect task closes the link. Always
	 * returns true.
	 */
	public synchronized boolean connect(final String address) {

		if (mBluetoothGatt != null && mConnecteddevice != null
				&& mConnecteddevice.getAddress().equals(address)) {

			mBluetoothGatt.connect();
		} else {
			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (mBluetoothGatt != null) {
				// Frees the previous client before opening a new one for the other address.
				mBluetoothGatt.close();
			}
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			mConnecteddevice = device;
		}
		mHandler.removeCallbacks(autoDisconnectRunnable);
		mHandler.postDelayed(autoDisconnectRunnable,
				CONNECT_NO_RESPONSE_DISCONNECT_TIME);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public boolean getConnectStatus() {
		return mBConnected;
	}

	public boolean getScanningStatus() {
		return mScanning;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			ALog.i("BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Descriptor writes waiting behind one in flight; mDescriptorWriting is true only while an
	 * accepted write awaits its onDescriptorWrite. Both are guarded by this list's lock.
	 */
	private final List<BluetoothGattDescriptor> mPendingDescriptors = new ArrayList<BluetoothGattDescriptor>();
	private boolean mDescriptorWriting = false;

	/**
	 * Writes at once when nothing is in flight, otherwise appends and reports true; only in the
	 * immediate case does the result reflect the GATT accept.
	 */
	private boolean writeDescriptorQueued(BluetoothGattDescriptor descriptor) {
		synchronized (mPendingDescriptors) {
			if (mDescriptorWriting) {
				mPendingDescriptors.add(descriptor);
				return true;
			}
			mDescriptorWriting = mBluetoothGatt.writeDescriptor(descriptor);
			return mDescriptorWriting;
		}
	}

	/**
	 * Pops entries until one write is accepted; a refused entry is dropped and the next one tried,
	 * and with no GATT object the queue drains without writing. Example: queue [A, B], A refused
	 * and B accepted leaves writing true and the queue empty.
	 */
	private void writeNextDescriptor() {
		synchronized (mPendingDescriptors) {
			mDescriptorWriting = false;
			while (!mDescriptorWriting && !mPendingDescriptors.isEmpty()) {
				BluetoothGattDescriptor next = mPendingDescriptors.remove(0);
				BluetoothGatt gatt = mBluetoothGatt;
				if (gatt != null) {
					mDescriptorWriting = gatt.writeDescriptor(next);
				}
			}
		}
	}

	/**
	 * Enabling sets the local flag, then writes the configuration descriptor through the queue; a
	 * characteristic without that descriptor gets only the local flag. Disabling writes the
	 * descriptor directly, bypassing the queue.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			ALog.i("BluetoothAdapter not initialized");
			return;
		}
		if (enabled) {
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			if (descriptor != null) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				boolean enable = writeDescriptorQueued(descriptor);
				ALog.i("-----------enable is :" + enable);
			}
		} else {
			mBluetoothGatt
					.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGattCharacteristic mModifyDeviceNameCharacteric = null;

	public void setModifyDeviceNameCharacteric(
			BluetoothGattCharacteristic characteric) {
		this.mModifyDeviceNameCharacteric = characteric;
	}

	/**
	 * Listeners hear the new name even when no name characteristic is known or the write is
	 * refused.
	 */
	public void setDeviceName(String deviceName) {
		if (mModifyDeviceNameCharacteric != null) {
			mModifyDeviceNameCharacteric.setValue(deviceName);
			writeCharacteristic(mModifyDeviceNameCharacteric);
			ALog.i("set devicde name :" + deviceName + " uuid is:"
					+ mModifyDeviceNameCharacteric.getUuid());
		}
		onDeviceNameChanged(deviceName);
	}

	/**
	 * finalstr must parse as a decimal integer, which Integer.parseInt enforces by throwing
	 * NumberFormatException; the value is stored as one unsigned byte at offset 0.
	 */
	public void sendCommandData(String finalstr) {
		ALog.i("gattCharacteristic_command = " + gattCharacteristic_command);
		if (gattCharacteristic_command != null) {
			boolean result = gattCharacteristic_command.setValue(
					Integer.parseInt(finalstr), BluetoothGattCharacteristic.FORMAT_UINT8,
					0);
			ALog.i("writeChar1 = " + gattCharacteristic_command.getUuid() + "," +
					"bRet:" + result);
			writeCharacteristic(gattCharacteristic_command);
		}
	}

	/**
	 * Does the same for the ACK characteristic on a new thread per call, so the caller returns at
	 * once; the write is still subject to the mBusy check.
	 */
	public void sendACKData(final String finalstr) {

		// 开启线程，发送相应的数据
		Thread sendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ALog.i("gattCharacteristic_ackData = " + gattCharacteristic_ackData);
				if (gattCharacteristic_ackData != null) {
					boolean result = gattCharacteristic_ackData.setValue(
							Integer.parseInt(finalstr), BluetoothGattCharacteristic.FORMAT_UINT8,
							0);
					ALog.i("sendACKData = " + gattCharacteristic_ackData.getUuid() + "," +
							"bRet:" + result);
					writeCharacteristic(gattCharacteristic_ackData);
				} 
			}
		});
		sendThread.start();
	}

	/**
	 * mBusy is set before the write and cleared in onCharacteristicWrite, or when the write is
	 * refused or the link drops. Until then checkGatt()
	 * refuses, so a second write returns false.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic){
		if (checkGatt() == false)
			return false;
		mBusy = true;
		boolean ok = mBluetoothGatt.writeCharacteristic(characteristic);
		if (!ok)
			mBusy = false;
		return ok;
	}

	/**
	 * Packs the characteristic UUID, value and write status into an Intent under the given action;
	 * nothing is sent when initialize() found no BleService.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra("ti.android.ble.common.EXTRA_UUID", characteristic.getUuid().toString());
		intent.putExtra("ti.android.ble.common.EXTRA_DATA", characteristic.getValue());
		intent.putExtra("ti.android.ble.common.EXTRA_STATUS", status);

		if (mbleService != null)
			mbleService.sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback;

	/**
	 * Logs and returns false for the first failing condition: no adapter, no GATT object, or a
	 * write still pending.
	 */
	public boolean checkGatt() {
		boolean result = false;
		if (mBluetoothAdapter == null) {
			ALog.i("BluetoothAdapter not initialized");
		} else if (mBluetoothGatt == null) {
			ALog.i("BluetoothGatt not initialized");
		} else if (mBusy) {
			ALog.i("LeService busy");
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Polls mBusy every 10 ms. Example: i = 50 becomes 5, so it sleeps at most 4 times (about 40
	 * ms) and returns true only if the flag cleared while the count was still above 0. Any i below
	 * 20 returns false without checking.
	 */
	public boolean waitIdle(int i) {
		i /= 10;
		while (--i > 0) {
			if (mBusy)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			else
				break;
		}
		return i > 0;
	}

	public iBeacon getmIbean() {
		return mIbean;
	}

	/**
	 * Created in the constructor on bleThread's looper; since handleMessage adds nothing, it
	 * serves only for posting runnables.
	 */
	private BleHandler mHandler;

	private final class BleHandler extends Handler {
		public BleHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	}

	/**
	 * Runs on bleThread. It disconnects and closes the GATT object and drops the references, so
	 * the next connect() takes the connectGatt branch and builds a fresh GATT object.
	 */
	private Runnable autoDisconnectRunnable = new Runnable() {

		@Override
		public void run() {
			// Copies the field so disconnect and close act on the same object even if the field
			// changes meanwhile.
			BluetoothGatt gatt = mBluetoothGatt;
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
			// Resets the state here instead of waiting for the disconnect callback.
			mBusy = false;
			mBConnected = false;
			mBluetoothGatt = null;
			mConnecteddevice = null;
		}
	};
}
