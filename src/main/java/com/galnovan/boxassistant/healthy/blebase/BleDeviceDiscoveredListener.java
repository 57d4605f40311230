/*
 * Callback receiving each Device reported as discovered over BLE.
 */
package com.galnovan.boxassistant.healthy.blebase;

import com.galnovan.boxassistant.mainmenu.Device;

public interface BleDeviceDiscoveredListener {
	public void onDeviceDiscovered(Device device);
}
