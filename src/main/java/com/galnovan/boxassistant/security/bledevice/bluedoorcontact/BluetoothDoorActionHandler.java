/*
 * Sends door-sensor commands through HomeSafetyCommandHandler and parses three kinds of reply that
 * it registers for. Action requests leave only while isGotRight is set. A caller first calls
 * requestDoorModuleRight, then waits for onRequestModuleSuccess, and only then calls the action
 * methods. releaseDoorModuleRight clears the flag, after which those methods return false. Status
 * changes reported by the door are passed to every listener in mCallbackmaps, while failed action
 * results go to the single DoorActionResultCallback. deleteDoor and the module request and release
 * messages are sent whatever the flag holds.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDoorActionHandler implements HomeSafetyCommandHandler.HomeSafetyCommandParser {

	/**
	 * Lazily created shared instance; the constructor is public too, and every construction
	 * registers the three command parsers again.
	 */
	private static BluetoothDoorActionHandler mBluetootActionHandler;
	/**
	 * Listeners keyed by a caller-chosen string; every status notification iterates all entries,
	 * and ConcurrentHashMap lets registration change while a notification loop is running.
	 */
	private ConcurrentHashMap<String, DoorStatusChangedCallback> mCallbackmaps = new ConcurrentHashMap<String, BluetoothDoorActionHandler.DoorStatusChangedCallback>();
	/**
	 * Single receiver for module-grant and action-failure results; a later set replaces the
	 * earlier one, and null silences both.
	 */
	private DoorActionResultCallback mResultCallback;
	/**
	 * Set by parseRequestRight, cleared by releaseDoorModuleRight.
	 */
	private AtomicBoolean isGotRight = new AtomicBoolean(false);

	/**
	 * First call creates the instance, which also registers it with HomeSafetyCommandHandler;
	 * later calls return the same object.
	 */
	public static BluetoothDoorActionHandler getInstance() {
		if (mBluetootActionHandler == null) {
			ALog.i("BluetoothDoorActionHandler is null----------init");
			mBluetootActionHandler = new BluetoothDoorActionHandler();
		}
		return mBluetootActionHandler;
	}

	/**
	 * Registration routes these three command names to onCommandCome; without it no replies reach
	 * this handler and isGotRight is never set.
	 */
	public BluetoothDoorActionHandler() {

		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"door_status_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"request_home_door_module_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"execute_door_action_result", this);
	}

	/**
	 * The first callback stored under a key wins; a second add with the same key is ignored, so
	 * replacing a listener needs a remove first.
	 */
	public void addDoorStatusChangedCallback(String Key,
			DoorStatusChangedCallback callback) {
		if (!mCallbackmaps.containsKey(Key)) {
			mCallbackmaps.put(Key, callback);
		}
	}

	/**
	 * Removal is by key only; the callback argument is not compared, so whatever listener holds
	 * that key is dropped.
	 */
	public void removeDoorStatusChangedCallback(String key,
			DoorStatusChangedCallback callback) {
		if (mCallbackmaps.size() > 0) {
			if (mCallbackmaps.containsKey(key)) {
				mCallbackmaps.remove(key);
			}
		}
	}

	public void setDoorActionResultCallback(DoorActionResultCallback callback) {
		this.mResultCallback = callback;
	}

	/**
	 * Returns false without sending when the module right is not held; true only means the request
	 * was handed to send, not that the door acted.
	 */
	private boolean excuteDoorAction(DoorDevice device, String action,
			String extraData) {
		ALog.i("isGotRight.get()" + (isGotRight.get() ? "yes" : "no"));
		if (!isGotRight.get()) {
			return false;
		}
		// Payload sent as execute_door_action: the normalized MAC, the action name, and the extra
		// data only when it is non-null.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device_mac",
				Utils.getStringMac(device.getMac()));
		data.put("action_content", action);
		if (extraData != null) {
			data.put("action_extra_data", extraData);
		}
		HomeSafetyCommandHandler.getInstance().send(
				"execute_door_action", data);

		return true;
	}

	/**
	 * Same payload as excuteDoorAction but from a raw MAC string; the right check comes first,
	 * then a null MAC is rejected, and both cases return false.
	 */
	private boolean excuteDoorWithMacAction(String mac, String action,
			String extraData) {
		if (!isGotRight.get()) {
			return false;
		}

		if (mac == null) {
			ALog.i("mac=null");
			return false;
		}

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device_mac",
				Utils.getStringMac(mac));
		data.put("action_content", action);
		if (extraData != null) {
			data.put("action_extra_data", extraData);
		}
		HomeSafetyCommandHandler.getInstance().send(
				"execute_door_action", data);

		return true;
	}

	/**
	 * Carries no extra data; the answer comes back later as a door_status_changed message, not as
	 * this return value.
	 */
	public boolean tryGetBluetootConnectStatus(String mac) {
		return excuteDoorWithMacAction(mac,
				"action_get_connect_status", null);
	}

	/**
	 * The cmd argument travels as action_extra_data.
	 */
	public boolean requestDoorAPPVersion(DoorDevice device, String cmd) {
		return excuteDoorAction(device,
				"action_get_door_app_version", cmd);
	}

	public boolean requestBattery(DoorDevice device) {
		return excuteDoorAction(device,
				"action_get_door_battery", null);
	}
	
	public boolean requestDoorStatus(DoorDevice device){
		return excuteDoorAction(device, "action_get_door_status", null);
	}
	
	
	/**
	 * Rejects null or empty MAC before the right check; newName goes out as action_extra_data.
	 */
	public boolean renameDoorName(String mac, String newName) {
		if (mac == null || mac.equals("")) {
			return false;
		} else {
			return excuteDoorWithMacAction(mac,
					"action_change_door_name", newName);
		}
	}

	public boolean setDoorItemsCheckedStatus(String mac, String status) {
		return excuteDoorWithMacAction(mac,
				"action_set_door_checked_status", status);
	}

	public boolean turnOffDoorAlarm(String mac, String status) {
		return excuteDoorWithMacAction(mac,
				"action_close_alarm", status);
	}

	public boolean turnOnDoorAlarm(String mac,String Status){
		return excuteDoorWithMacAction(mac, "action_open_alarm", Status);
	}
	
	public boolean connectDoor(DoorDevice device, String extraData) {
		return excuteDoorAction(device,
				"action_try_connect_door", extraData);
	}

	/**
	 * No right check here; unlike the action methods it also sends the device name.
	 */
	public void deleteDoor(DoorDevice device) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device_name", device.getName());
		data.put("device_mac",
				Utils.getStringMac(device.getMac()));
		HomeSafetyCommandHandler.getInstance().send(
				"delete_door", data);
	}

	/**
	 * The flag is cleared before the message goes out, so action methods already return false
	 * while the release is still in flight.
	 */
	public void releaseDoorModuleRight() {
		isGotRight.set(false);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("release_module",
				"home_safety_module_door");
		HomeSafetyCommandHandler.getInstance().send(
				"release_home_door_module", data);
	}

	/**
	 * Does not touch isGotRight; only a later reply whose action_result is action_success sets it
	 * in parseRequestRight.
	 */
	public void requestDoorModuleRight() {

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("request_module",
				"home_safety_module_door");
		HomeSafetyCommandHandler.getInstance().send(
				"request_home_door_module", data);
	}

	/**
	 * Dispatches by exact command name and ignores any other name; the return value is false in
	 * every case.
	 */
	@Override
	public boolean onCommandCome(String cmd, String data) {
		ALog.i("cmd" + cmd);
		if (cmd.equals("door_status_changed")) {
			parseDoorStatusChanged(cmd, data);
		} else if (cmd.equals("request_home_door_module_result")) {
			parseRequestRight(data);
		} else if (cmd.equals("execute_door_action_result")) {
			parseExecuteActionResult(data);
		}
		return false;
	}

	/**
	 * Only action_success grants the right and fires onRequestModuleSuccess; any other result, a
	 * missing key (optString gives ""), or malformed JSON leaves the flag as it was and notifies
	 * no one.
	 */
	private void parseRequestRight(String data) {

		if (data == null || data.equals("")) {
			return;
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			String result = jsonObject.optString("action_result");
			if ("action_success".equals(result)) {
				isGotRight.set(true);
				if (mResultCallback != null) {
					mResultCallback.onRequestModuleSuccess();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only failures are reported: onActionResultFail receives the action, the failing result and
	 * action_result_data ("" when absent), and success triggers nothing.
	 */
	private void parseExecuteActionResult(String data) {
		if (data == null || data.equals("")) {
			return;
		}
		try {

			JSONObject jsonObject = new JSONObject(data);
			String action = jsonObject
					.optString("action_content");
			String result = jsonObject
					.optString("action_result");
			String mac = jsonObject
					.optString("device_mac");
			mac = Utils.getStringMac(mac);
			String extraData = jsonObject.optString("action_result_data");
			if (!"action_success".equals(result)) {
				if (mResultCallback != null) {
					mResultCallback.onActionResultFail(action, result, extraData);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a DoorDevice from the MAC and name, with the name falling back to the MAC when empty,
	 * then branches on device_status; e.g. battery_changed with device_battery "80" and
	 * device_battery_status "1" reaches every listener as onBattery(mac, "80", 1).
	 */
	private void parseDoorStatusChanged(String cmd, String data) {

		if (data == null || data.equals("")) {
			return;
		}

		DoorDevice device = new DoorDevice();

		try {
			JSONObject jsonObject = new JSONObject(data);

			String mac = jsonObject
					.optString("device_mac");
			mac = Utils.getStringMac(mac);

			String name = jsonObject
					.optString("device_name");
			String status = jsonObject
					.optString("device_status");

			device.setMac(mac);
			device.setName(name == null || name.equals("") ? mac : name);

			// With no status nothing is notified, even though the device was already filled in.
			if (status == null || status.equals("")) {
				return;
			}

			ALog.i("parseDoorStatusChanged status" + status);
			if (status.equals("battery_changed")) {
				String battery = jsonObject
						.optString("device_battery");
				String batteryStatus = jsonObject
						.optString("device_battery_status");
				// Charging status stays 0 when the field is missing or empty; otherwise the text
				// is parsed as an integer.
				int charingStaus = 0;
				if (batteryStatus != null && !batteryStatus.equals("")) {
					ALog.i("batteryStatus" + batteryStatus);
					charingStaus = Integer.valueOf(batteryStatus);
				}

				notifyBatteryChanged(battery, mac, charingStaus);
			} else if (status.equals("version_changed")) {
				String hardVersion = jsonObject
						.optString("device_hardware_version");
				String softVersion = jsonObject
						.optString("device_sofware_version");

				// Skips notification only when both versions are empty; if one is present,
				// listeners get the other as "".
				if ((hardVersion == null || hardVersion.equals(""))
						&& (softVersion == null || softVersion.equals(""))) {
					return;
				}
				for (Map.Entry<String, DoorStatusChangedCallback> entry : mCallbackmaps
						.entrySet()) {
					entry.getValue().onVersion(mac, hardVersion, softVersion);
				}
			} else if (status
					.equals("door_response_app_door_status")) {

				// Each flag is parsed as an integer and stored as a boolean, where any positive
				// value means on: "1" gives true and "0" gives false.
				String isalarmChecked = jsonObject
						.optString("door_alarm_ischecked");
				String isLEDOn = jsonObject
						.optString("door_led_ischecked");
				String isMoved = jsonObject
						.optString("door_moved_ischecked");
				String isVoice = jsonObject
						.optString("door_voice_ischecked");
				String alarmDalay = jsonObject.optString("door_alarm_dalay");
				// Settings are persisted through SaveInstance before listeners are told, so a
				// listener reading SaveInstance sees the new values.
				SaveInstance.getInstance().putString("alarmDalay", alarmDalay);
				
				SaveInstance.getInstance().putBoolean("doorAlarmStatus",
						Integer.valueOf(isalarmChecked) > 0);
				SaveInstance.getInstance().putBoolean("doorLEDStatus",
						Integer.valueOf(isLEDOn) > 0);
				SaveInstance.getInstance().putBoolean("doorPeopleMoved",
						Integer.valueOf(isMoved) > 0);
				SaveInstance.getInstance().putBoolean("doorVoice",
						Integer.valueOf(isVoice) > 0);
				
				if (Integer.valueOf(isalarmChecked) > 0
						&& Integer.valueOf(isLEDOn) > 0
						&& Integer.valueOf(isMoved) > 0
						&& Integer.valueOf(isVoice) > 0) {

				}

				// Connected only when the value is exactly door_status_connect; a missing field
				// gives "" and therefore false.
				String currentDoorStatus = jsonObject.optString("device_connect_status");   
				ALog.i("currentDoorStatus" + currentDoorStatus);

				int charingStaus = 0;
				String batteryStatus = jsonObject.optString("device_battery_status");

				if (batteryStatus != null && !batteryStatus.equals("")) {
					ALog.i("batteryStatus" + batteryStatus);
					charingStaus = Integer.valueOf(batteryStatus);
				}
				String battery = jsonObject.optString("device_battery");

				// The device now carries MAC, name, charging status, battery level and connection
				// state, and every listener receives it together with the status string.
				device.setCharingStatus(charingStaus);
				device.setBatteryLevel(battery);
				device.setConnected(currentDoorStatus.equals("door_status_connect"));

				for (Map.Entry<String, DoorStatusChangedCallback> entry : mCallbackmaps
						.entrySet()) {
					entry.getValue().onResponseCmd(status, device);
				}

			} else if (status.equals("door_response_cmd")) {

				String currentResponse = jsonObject.optString("door_response_item");

				if (currentResponse == null || currentResponse.equals("")) {
					return;
				}
			} else {
				// Any other status is passed on as-is, with the raw device_name, which can be "",
				// rather than the MAC fallback used for the DoorDevice.
				notifyDoorStatusChanged(status, mac, name);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Listeners are skipped when no battery level was sent, even if a charging status was.
	 */
	private void notifyBatteryChanged(String battery, String mac, int charingStaus) {

		if (battery == null || battery.equals("")) {
			return;
		}

		for (Map.Entry<String, DoorStatusChangedCallback> entry : mCallbackmaps
				.entrySet()) {
			entry.getValue().onBattery(mac, battery, charingStaus);
		}
	}
	
	/**
	 * Forwards one status change to all registered listeners in map iteration order, which is
	 * unspecified.
	 */
	private void notifyDoorStatusChanged(String status, String mac, String name) {

		if (status == null || status.equals("")) {
			return;
		}

		for (Map.Entry<String, DoorStatusChangedCallback> entry : mCallbackmaps.entrySet()) {
			entry.getValue().onDoorStatusChanged(status, mac, name);
		}

	}

	/**
	 * Single-receiver callback: failure details for actions, and the moment the module right is
	 * granted.
	 */
	public interface DoorActionResultCallback {
		public void onActionResultFail(String action, String resultFail, String extraData);

		public void onRequestModuleSuccess();
	}

	/**
	 * Per-listener callback for everything parseDoorStatusChanged extracts; MACs arrive already
	 * normalized by Utils.getStringMac.
	 */
	public interface DoorStatusChangedCallback {

		public void onDoorStatusChanged(String status, String mac, String name);

		public void onVersion(String mac, String hardVersion,
				String softwareVersion);

		public void onBattery(String mac, String battery, int charingStaus);

		public void onResponseCmd(String status, DoorDevice device);
	}
}
