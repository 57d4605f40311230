/*
 * Callbacks for a device scan: one when it starts, one for each iBeacon record found, and one when
 * it stops.
 */
package com.galnovan.boxassistant.healthy.bpm;

public interface OnDeviceDiscoverListener {
    void onDeviceDiscovered(iBeaconClass.iBeacon device);
    void onStartScanDevice();
    void onStopScanDevice();
}
