package com.galnovan.boxassistant.healthy.bracelet.ble;

/**
 * Event callbacks for one bracelet connection. FAILED and SUCCESS are the int constants declared
 * alongside the int state parameters.
 */
public interface BleListener {
    public static final int FAILED = 0;
    public static final int SUCCESS = 1;

    /**
     * Callback on gatt connected
     */
    void onGattConnected();

    /**
     * Callback on gatt disconnected
     */
    void onGattDisconnected();

    /**
     * Callback on service discovered
     */
    void onDiscoverService();

    /**
     * Callback on device Bluetooth to read the Bluetooth match password
     */
    void onReadBTMatchPassword(int state, byte[] result);

    /**
     * Callback on device Bluetooth to set personal information
     */
    void onSetPersonalInfo(int state);

    /**
     * Callback on device Bluetooth to set date & time
     */
    void onSetSystemTime(int state);

    /**
     * Callback on device Bluetooth to read date & time
     */
    void onReadSystemTime(String time);

    /**
     * Callback on device Bluetooth to clear data
     */
    void onClearData(int state);

    /**
     * Callback on device Bluetooth to read steps
     */
    void onReadSteps(int steps, int calories);
    
    /**
     * Callback on device Bluetooth to read steps by week
     */
    void onReadStepsByWeek(int result);

    /**
     * Callback on device Bluetooth to read steps by hour
     */
    void onReadStepsByHour(int year, byte month, byte day,byte beginHour);

    /**
     * The level arrives as a signed byte. Values above 127 read as negative unless masked with
     * 0xFF.
     */
    void onBattery(byte batteryRemaining);
}
