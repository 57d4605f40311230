package com.galnovan.boxassistant.healthy.bpm.ble;

public interface OnBleListener {

    void onDeviceNameChanged(String name);

    void onCollectData(byte[] buffer, int size);

    void onFinalData(int highVoltage, int lowVoltage, int pulse);

    void onAirPressure(int pressure);

    void onFlagCheckMode(int flag);

    void onRoleChanged(int roleValue);

    void onErrorInfo(int errorInfo);

    void onBatteryData(int batteryLevel,
            boolean sign, boolean chargeing, int runningState, float batteryPercentage,
            int chargingState);

    void onVersion(int hw , int sw);

    void onConnect();

    void onDisconnect();
}
