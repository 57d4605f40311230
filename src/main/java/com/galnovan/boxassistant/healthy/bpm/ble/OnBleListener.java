/*
 * Defines the callbacks for the monitor link: an implementer receives the device name, raw
 * collected bytes, final systolic, diastolic and pulse results, pressure, mode, role, error,
 * battery and version data, and connect and disconnect events.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

public interface OnBleListener {

    void onDeviceNameChanged(String name);

    void onCollectData(byte[] buffer, int size);

    void onFinalData(int systolic, int diastolic, int pulse);

    void onAirPressure(int pressure);

    void onFlagCheckMode(int flag);

    void onRoleChanged(int roleValue);

    void onErrorInfo(int errorInfo);

    void onBatteryData(int battery,
            boolean charging, boolean chargeDone, int asl, float temperature,
            int humidity);

    void onVersion(int hw , int sw);

    void onConnect();

    void onDisconnect();
}
