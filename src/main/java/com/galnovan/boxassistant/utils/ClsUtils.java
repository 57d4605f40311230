package com.galnovan.boxassistant.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth pairing calls made by reflection on the device's class, as the bracelet code passes
 * it in. Each throws if the platform lacks the method.
 */
public class ClsUtils {
	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method m = btClass.getMethod("createBond");
		return (Boolean) m.invoke(device);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		Method m = btClass.getMethod("setPin", byte[].class);
		return (Boolean) m.invoke(device, new Object[] { pin.getBytes("UTF-8") });
	}

	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method m = btClass.getMethod("cancelPairingUserInput");
		return (Boolean) m.invoke(device);
	}
}
