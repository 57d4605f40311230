/*
 * Keeps the one shared scale entry and spreads discovery events to registered listeners. listen()
 * attaches deviceFoundListener to a BluetoothDiscoveryManager, which then matches found devices by
 * name. The first match creates the BTScaleDevice and later matches reuse it. The current scale
 * set by BTScaleDevice.connect is persisted through SaveInstance and reloaded from there when
 * memory holds none.
 */
package com.galnovan.boxassistant.healthy.scale.ble;

import android.bluetooth.BluetoothDevice;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.blebase.BleDeviceDiscoveredListener;
import com.galnovan.boxassistant.healthy.blebase.BluetoothDiscoveryManager;
import com.galnovan.boxassistant.mainmenu.Device;

import java.util.ArrayList;

public class BTScaleManager {
	public static String SCALE_NAME = "FSRK-FRK-001";
	private   BTScaleDevice mCurrentScale;
	private static  BTScaleManager scaleManager;
	private BluetoothDiscoveryManager mBluetoothDiscoveryManager;
	private ArrayList<BleDeviceDiscoveredListener> deviceListenerList  = new ArrayList<BleDeviceDiscoveredListener>();
	private BluetoothDiscoveryManager.DeviceFoundListener deviceFoundListener = new BluetoothDiscoveryManager.DeviceFoundListener() {
		@Override
		public boolean onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
			boolean ret = false;
			String deviceName = device.getName();
			// Only an exact match on the advertised name counts; unnamed devices are skipped.
			if (deviceName != null && device.getName().equals(SCALE_NAME)) {

				// Later sightings keep the first device object, so its stored address and stamp
				// stay unchanged.
				if(mCurrentScale == null){
					mCurrentScale = new BTScaleDevice();
					mCurrentScale.setmBluetoothDevice(device);
					mCurrentScale.setMac(device.getAddress());
					String _mac = device.getAddress().replace(":", "");
					// The stamp is the prefix plus the address with colons removed.
					mCurrentScale.stamp = "fatscale-" + _mac;
					mCurrentScale.name = device.getName();
				}
				onAllDeviceDiscoverListener(mCurrentScale);
				ret = true;
			}
			return ret;
		}
	};
	
	/**
	 * Created lazily on first call with no locking.
	 */
	public static BTScaleManager getInstance()
	{
		if (null == scaleManager) 
		{
			scaleManager = new BTScaleManager();
		}
		return scaleManager;
	}
	
	private BTScaleManager(){}
	
	public void setmCurrentScale(BTScaleDevice mCurrentScale) 
	{
		this.mCurrentScale = mCurrentScale;
		SaveInstance.getInstance().putObjectToShare(SCALE_NAME, this.mCurrentScale);
	}

	public BTScaleDevice getmCurrentScale() 
	{
		if (null == mCurrentScale) 
		{
			// Falls back to the persisted copy, which may still be null.
			mCurrentScale = SaveInstance.getInstance().getObjectFromShare(SCALE_NAME, BTScaleDevice.class);
		}
		if(mCurrentScale != null){
			ALog.i("getmCurrentScale###" + mCurrentScale.getMac());
		}else{
			ALog.i("getmCurrentScale is null###");
		}
		
		return mCurrentScale;
	}
	
	public void listen(BluetoothDiscoveryManager manager){
		mBluetoothDiscoveryManager = manager;
		mBluetoothDiscoveryManager.registeDeviceFoundListener(deviceFoundListener );
	}
	
	public void stopListen(){
		if(mBluetoothDiscoveryManager != null){
			mBluetoothDiscoveryManager.removeDeviceFoundListener(deviceFoundListener);
		}
	}
	
	public void onAllDeviceDiscoverListener(Device  device ){
		
		// Listeners are copied under the lock, so callbacks run outside it and may add or remove
		// listeners meanwhile.
		ArrayList<BleDeviceDiscoveredListener> snapshot;
		synchronized (deviceListenerList) {
			snapshot = new ArrayList<BleDeviceDiscoveredListener>(deviceListenerList);
		}
		for(BleDeviceDiscoveredListener referListener: snapshot){
			referListener.onDeviceDiscovered(device);
		}
	}
	
	public void  addOnDeviceDiscoverListener(BleDeviceDiscoveredListener listener){
		if(listener  != null){
			synchronized (deviceListenerList) {
				// Adding an already registered listener has no effect, so each gets one call per
				// discovery.
				if(!deviceListenerList.contains(listener)){
					deviceListenerList.add(listener);
				}
			}
		}
	}
	
	public void removeDeviceDisconverListener(BleDeviceDiscoveredListener listener){
		if(listener  != null){
			synchronized (deviceListenerList) {
				if(deviceListenerList.contains(listener)){
					deviceListenerList.remove(listener);
				}
			}
		}
	}
}
