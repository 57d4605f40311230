/*
 * Fetches the list of found door sensors and turns the reply into a map keyed by normalized MAC.
 * The constructor registers for found_doors, and tryGetBluetootDoorList sends get_found_doors with
 * no payload. The reply arrives asynchronously through onCommandCome, is parsed from a JSON array,
 * and is handed whole to the single listener.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDoorListBuilder implements HomeSafetyCommandHandler.HomeSafetyCommandParser {

	public interface BluetoothDoorGetListener {

		public void onBluetoothDoorGet(Map<String, DoorDevice> doors);
	}

	private BluetoothDoorGetListener mBluetoothDoorGetListener;

	public BluetoothDoorListBuilder() {

		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"found_doors", this);
	}

	public void setDoorGetListener(BluetoothDoorGetListener doorGetListener) {

		mBluetoothDoorGetListener = doorGetListener;
	}

	public void tryGetBluetootDoorList() {

		HomeSafetyCommandHandler.getInstance().send(
				"get_found_doors", null);
	}

	/**
	 * Status mapping: door_status_unbound means not bonded and not connected;
	 * door_status_disconnect means bonded but not connected; anything else, including a missing
	 * status, means bonded and connected, with the on flag set only for
	 * door_inner_status_alarm_on.
	 */
	private void parseBlueDoorList(String doorListJson) {

		if (doorListJson == null || doorListJson.equals("")) {
			return;
		}

		try {

			HashMap<String, DoorDevice> doors = new HashMap<String, DoorDevice>();
			JSONArray blueArray = new JSONArray(doorListJson);
			for (int i = 0; i < blueArray.length(); i++) {
				JSONObject blueObject = blueArray.getJSONObject(i);
				if (blueObject == null)
					continue;
				DoorDevice door = new DoorDevice();
				door.setName(blueObject
						.optString("device_name"));
				door.setMac(Utils.getStringMac(blueObject
						.optString("device_mac")));

				String status = blueObject
						.optString("device_status");

				if ("door_status_unbound".equals(status)) {
					door.setBonded(false);
					door.setConnected(false);
				} else {
					door.setBonded(true);

					if ("door_status_disconnect".equals(status)) {
						door.setConnected(false);
					} else {
						String alarm_status = blueObject
								.optString("door_alarm_status");
						if ("door_inner_status_alarm_on"
								.equals(alarm_status)) {
							door.setOn(true);
						} else {
							door.setOn(false);
						}
						door.setConnected(true);
					}
				}

				ALog.i("########## door got addr:" + door.getMac());
				// Keyed by normalized MAC, so a later entry with the same MAC replaces the earlier
				// one.
				doors.put(door.getMac(), door);
			}

			// Without a listener the parsed map is discarded; a reply that is empty or not a JSON
			// array produces no call at all.
			if (mBluetoothDoorGetListener != null) {
				mBluetoothDoorGetListener.onBluetoothDoorGet(doors);
			} else {
				ALog.i("");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only found_doors is handled; the method returns false for every command.
	 */
	@Override
	public boolean onCommandCome(String cmd, String data) {
		if (cmd.equals("found_doors")) {
			System.out.println("#################### FOUND_DOORS doors");
			parseBlueDoorList(data);
		}
		return false;

	}
}
