/*
 * Process-wide holder for blood pressure BLE state: the currently selected BloodDevice, an
 * auto-jump flag, and a scan listener that listen attaches to a BluetoothDiscoveryManager. Callers
 * reach it only through getInstance, which also reloads the static account on every call.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.bluetooth.BluetoothDevice;

import com.galnovan.boxassistant.healthy.blebase.BluetoothDiscoveryManager;
import com.galnovan.boxassistant.healthy.bpm.ble.BloodDevice;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.smartdevice.bpm.BPMDevice;

import java.util.HashMap;

public class BPMDeviceManager {
	private HashMap<String, BPMDevice> mBPMDevices = new HashMap<String, BPMDevice>();
	private static Account account;
	private BluetoothDiscoveryManager mBluetoothDiscoveryManager;
	private BloodDevice mCurDevice;
	private boolean mBAutoJump;

	private BluetoothDiscoveryManager.DeviceFoundListener mDeviceFoundListener = new BluetoothDiscoveryManager.DeviceFoundListener() {
		@Override
		public boolean onDeviceFound(BluetoothDevice device, int rssi,
				byte[] scanrecord) {
			// Reads bytes 5 and 6 of the advertisement, so the scan record must hold at least
			// seven bytes or the array access throws ArrayIndexOutOfBoundsException.
			int company = scanrecord[5];
			int major = scanrecord[6];
			if (company == 0x0D && major == 0x18) {
				String address = device.getAddress();
			}
			return false;
		}
	};

	private static volatile BPMDeviceManager manager;

	public void setCurrentDevice(BloodDevice bleDevice) {
		mCurDevice = bleDevice;
	}

	public BloodDevice getCurrentDevice() {
		return mCurDevice;
	}

	public void setBAutoJump(boolean balreadyJump) {
		mBAutoJump = balreadyJump;
	}

	public boolean getBAutoJump() {
		return mBAutoJump;
	}

	/**
	 * Double-checked locking on the class; the volatile field makes an instance built by one
	 * thread fully visible to the others. The account is refreshed outside the lock on every call,
	 * not only on the first.
	 */
	public static BPMDeviceManager getInstance() {
		if (manager == null) {
			synchronized (BPMDeviceManager.class) {
				if (manager == null) {
					manager = new BPMDeviceManager();
				}
			}
		}
		account = UserAccountManager.getInstance().getAccount();
		return manager;
	}
	

	public boolean checkIfConnected(iBeaconClass.iBeacon device) {
		
		return true;
	}
	public void listen(BluetoothDiscoveryManager bluetoothDiscoveryManager){
		// 监听device
		mBluetoothDiscoveryManager=bluetoothDiscoveryManager;
		// Keeps a reference to the discovery manager and registers the single shared
		// mDeviceFoundListener with it.
		mBluetoothDiscoveryManager.registeDeviceFoundListener(mDeviceFoundListener);
	}

}
