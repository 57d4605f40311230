/*
 * Holds shared constants for the scale's Bluetooth LE code: broadcast action and extra key
 * strings, GATT UUID strings, single-bit flag values, directory names, and a small table that
 * turns a few standard UUIDs into readable names. The static initializer fills the table once,
 * when the class loads, and fromString reads it.
 */
package com.galnovan.boxassistant.healthy.scale.ble;

import java.util.HashMap;

public class Constant {
	public static boolean DEBUG = true;

	/**
	 * Keys are lowercase UUID strings, and HashMap matching is exact and case-sensitive, so the
	 * uppercase spelling used by ServiceUUID would find no entry.
	 */
	private static HashMap<String, String> uuidMap = new HashMap<String, String>();
	
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_SERVICES_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_CONNECTED";
	public final static String ACTION_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String MAIN_DATA = "com.example.bluetooth.le.MAIN_DATA";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    
	public static String ServiceUUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
	
	public static String CalculateUUID = "0000FFF6-0000-1000-8000-00805F9B34FB";
	
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	
	/**
	 * The FLAG_ values are the eight separate bits of one byte, 0x01 through 0x80, so any mix of
	 * them can be OR-ed together and tested with a mask.
	 */
	public static final int FLAG_FINAL_DATA = 0x01;
	
	public static final int FLAG_AIR_PRESSURE = 0x02;
	
	public static final int FLAG_ROLE = 0x04;
	
	public static final int FLAG_CHECK_DATA = 0x08;
	
	public static final int FLAG_UPDATA_DATA = 0x10;
	
	public static final int FLAG_BATTARY = 0x20;
	
	public static final int FLAG_ERROR_INFO = 0x40;
	
	public static final int FLAG_DEVICE_TYPE = 0x80;
	
	public static String secondaryServiceUUID = "23b4fec0-75b9-11e2-972a-0002a5d5c51b";
	
	public static final String MONITOR_DATA_DIRECTORY = "MonitorData";
	
	public static final String ALBUM_DIRECTORY = "scaleuserphoto";
	
	static {
		uuidMap.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
		uuidMap.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
		uuidMap.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
		uuidMap.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
	}

	/**
	 * Returns the table's readable name for uuid, or name when uuid is not a key; a null uuid also
	 * falls back to name, because no null key is ever stored.
	 */
	public static String fromString(String uuid,String name) {
		String result = uuidMap.get(uuid);
		return result==null?name:result;
	}
}
