/*
 * Fetches the lamps found at the other end of the HomeSafetyCommandHandler channel and hands them
 * to a listener as a map keyed by MAC. tryGetBluetootLampList sends "get_found_lamps" with no
 * data. The reply arrives as "found_lamps", which the constructor registered for, and is parsed
 * from a JSON array into LampDevice objects.
 */
package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建蓝牙灯列表
 *
 */
public class BluetoothLampListBuilder implements HomeSafetyCommandHandler.HomeSafetyCommandParser{

	/**
	 * Receives a newly built map for each reply, even when the array is empty.
	 */
	public static interface BluetoothLampGetListener{
		void onBluetoothLampGet(Map<String, LampDevice> lampMap);
	}
	
	private BluetoothLampGetListener mBluetoothLampGetListener;
	
	public BluetoothLampListBuilder() {
		HomeSafetyCommandHandler.getInstance().registerCmdParser("found_lamps", this);
	}
	
	public void setLampGetListener(BluetoothLampGetListener lampGetListener){
		mBluetoothLampGetListener = lampGetListener;
	}
	
	/**
	 * 尝试去获取蓝牙灯列表。
	 */
	public void tryGetBluetootLampList(){
		// The list is not returned here; it arrives later through onCommandCome.
		HomeSafetyCommandHandler.getInstance().send("get_found_lamps", null);
	}
	
	/**
	 * 解析蓝牙灯列表，然后回调给监听者。
	 */
	private void parseBlueLampList(String lampListJson) {
		if (lampListJson == null || lampListJson.equals("")) {
			return;
		}
		JSONArray blueArray;
		try {
			HashMap<String,LampDevice> lamps = new HashMap<String, LampDevice>();
			blueArray = new JSONArray(lampListJson);
			for(int i=0;i<blueArray.length();i++){
				// getJSONObject throws for an element that is not an object, which ends the whole
				// parse in the catch without notifying the listener.
				JSONObject blueObject = blueArray.getJSONObject(i);
				if(blueObject != null){
					LampDevice lamp = new LampDevice();
					lamp.setName(blueObject.optString("device_name"));
					lamp.setMac(blueObject.optString("device_mac"));
					String status = blueObject.optString("device_status");
					// "lamp_status_disconnect" marks the lamp disconnected and leaves on/off
					// unset; any other value counts as connected. Of those, only the turn_on and
					// turn_off strings set the on flag, so "lamp_status_turn_on" gives connected
					// and on, while an unknown status gives connected with on unset.
					if("lamp_status_disconnect".equals(status)){
						lamp.setConnected(false);
					}else{
						lamp.setConnected(true);
						if("lamp_status_turn_off".equals(status)){
							lamp.setOn(false);
						}else if("lamp_status_turn_on".equals(status)){
							lamp.setOn(true);
						}
					}
					System.out.println("########## lamp got addr:"+ lamp.getMac());
					// A later entry with the same MAC replaces an earlier one, and a missing MAC
					// is keyed by "".
					lamps.put(lamp.getMac(), lamp);
				}
			}
			if(mBluetoothLampGetListener != null){
				mBluetoothLampGetListener.onBluetoothLampGet(lamps);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCommandCome(String command, String data) {
		if (command.equals("found_lamps")) {
			System.out.println("#################### connected lamps");
			parseBlueLampList(data);
		}
		return false;
	}

}
