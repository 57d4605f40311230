/*
 * Receives LE scan results from the Bluetooth adapter and passes each found device to every
 * registered DeviceFoundListener. Registration and removal lock the listener set, which may be
 * changed from other threads while results are being delivered.
 */
package com.galnovan.boxassistant.healthy.blebase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galnovan.boxassistant.ALog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BluetoothDiscoveryManager implements BluetoothAdapter.LeScanCallback{
	/**
	 * A HashSet, so registering the same listener twice keeps a single entry.
	 */
	private Set<DeviceFoundListener> mDeviceFoundListeners;
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothDiscoveryManager(BluetoothAdapter bluetoothAdapter){
    	this.mBluetoothAdapter = bluetoothAdapter;
    	this.mDeviceFoundListeners = new HashSet<DeviceFoundListener>();
    }
    
	@Override
	public void onLeScan(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		// Copies the listeners under the lock and calls them outside it, so a listener may
		// register or remove listeners during its callback without affecting this delivery.
		ArrayList<DeviceFoundListener> list= new ArrayList<DeviceFoundListener>();
		synchronized (mDeviceFoundListeners) {
			list.addAll(mDeviceFoundListeners);
		}
		ALog.i("########## device name:"+device.getName()+" addr:"+device.getAddress());
		for (DeviceFoundListener foundListener : list) {
			foundListener.onDeviceFound(device, rssi,scanRecord);
		}
	}
	
	public void registeDeviceFoundListener(DeviceFoundListener devicefoundlistener){
		synchronized (mDeviceFoundListeners) {
			mDeviceFoundListeners.add(devicefoundlistener);
		}
	}
	
	public void removeDeviceFoundListener(DeviceFoundListener devicefoundlistener){
		synchronized (mDeviceFoundListeners) {
			mDeviceFoundListeners.remove(devicefoundlistener);
		}
	}
	
	public interface DeviceFoundListener{
		/**
		 * The returned boolean is not read by onLeScan.
		 */
		public boolean onDeviceFound(BluetoothDevice device, int rssi,byte[] scanRecord);
	}
}
