/*
 * Picks the text to show for a door device.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util;

import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;

public class NameMappingUtil {


	/**
	 * Returns "" for a null device or a null MAC, and the MAC when the name is null or only
	 * whitespace. Otherwise it returns the name untrimmed; e.g. name "  " with MAC "AA" gives
	 * "AA".
	 */
	public static String mapDoorName(DoorDevice door) {
		if(door==null){
			return "";
		}else{
			if(door.getMac()==null){
				return "";
			}else{
				if(door.getName()==null||door.getName().trim().equals("")){
					return door.getMac();
				}else{
					return door.getName();
				}
			}
		}
	}

}
