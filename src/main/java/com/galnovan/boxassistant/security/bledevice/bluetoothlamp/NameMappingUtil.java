/*
 * Stores a display name for each lamp in SaveInstance under "lamp_" plus its MAC, and resolves a
 * name for display. mapLampName prefers the stored value, then the device's own non-blank name,
 * then the MAC.
 */
package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

import com.galnovan.boxassistant.SaveInstance;

/**
 * 建立macAddr与Name之间的对应关系，以便后续获取蓝牙灯的名字。
 * 1.保存蓝牙灯的信息。
 * 2.获取蓝牙灯的信息。
 */
public class NameMappingUtil {
	
	/**
	 * 返回蓝牙灯的名字，如果不存在名字，则返回蓝牙灯的mac地址。
	 */
	public static String mapLampName(LampDevice device){
		// Without a MAC there is no key to look up, so null is returned.
		if (device.getMac() == null) {
			return null;
		}
		else {
			String name = SaveInstance.getInstance().getString("lamp_"+device.getMac(), null);
			if (name == null) {
				if (device.getName() == null || device.getName().trim().equals("")) {
					return device.getMac();
				}else
					return device.getName();
			}
			else
				return name;
		}
	}
	
	public static void saveLampName(LampDevice device){
		if (device.getMac() != null) {
			SaveInstance.getInstance().putString("lamp_"+device.getMac(), device.getName());
		}
	}
	
}
