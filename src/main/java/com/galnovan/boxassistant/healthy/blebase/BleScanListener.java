/*
 * Callback pair that tells a listener when a BLE scan starts or stops.
 */
package com.galnovan.boxassistant.healthy.blebase;

public interface BleScanListener {
    public void onStartScan();
    public void onStopScan();
}
