/*
 * Connects the temp device to the shared HomeSafetyCommandHandler channel in both directions.
 * Outgoing requests are sent as named commands with string key/value maps. Incoming commands go
 * through onCommandCome to JSON parsers, which fire whichever callbacks are set. One shared
 * instance comes from getInstance. Action methods built on excuteTempAction send nothing and
 * return false until a request_home_safety_module_result reporting action_success has arrived, so
 * callers first call requestTempModuleRight and wait for onRequestModuleSuccess. Three parsers act
 * only when the reported MAC equals that of the DeviceInfo singleton captured at construction.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.healthy.temphumi_control.main.TempHumiControlP2PIo;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothTempActionHandler implements HomeSafetyCommandHandler.HomeSafetyCommandParser {
	
	private static final String TAG = "BluetoothTempActionHandler";

	/**
	 * Created lazily by getInstance. The constructor is public, so other instances can still be
	 * built, and each of them calls registerCmdParser again.
	 */
	private static BluetoothTempActionHandler  mBluetoothTempActionHandler = null;
	
	/**
	 * Temp actions are gated on this flag. Only a successful module-request result sets it, and
	 * releaseTempModuleRight clears it.
	 */
	private AtomicBoolean isGotRight = new AtomicBoolean(false);
	/**
	 * Receives status, battery, remote-key ack and RSSI events. While it is null, those events are
	 * still parsed and then dropped.
	 */
	private TempStatusChangedCallback mCallback;
	private ConnectStatusChangedCallback mConnectCallback;
	/**
	 * Told only about module-request success and about action results other than action_success.
	 */
	private TempActionResultCallback mResultCallback;
	private TempHumiChangedCallBack mTempHumiCallback;
	/**
	 * DeviceInfo singleton captured once in the constructor. Link-failure, rename and RSSI
	 * messages are acted on only when their device_mac equals its MAC.
	 */
	private DeviceInfo        mDeviceInfo;
	
	
	/**
	 * Registers this object as the parser for eleven incoming command names.
	 */
	public BluetoothTempActionHandler() {
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_status_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_linked_failed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("request_home_safety_module_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("execute_temp_action_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_deleted", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_batt_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_battery_status_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_humi_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_remote_key_study", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_remote_key_ack", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_remote_rssi", this);
		mDeviceInfo = DeviceInfo.getInstance();
	}
	
	
	/**
	 * Creates the shared instance on the first call and returns the same object afterwards. The
	 * first creation also runs the registrations in the constructor.
	 */
	public static BluetoothTempActionHandler getInstance() {
		if( mBluetoothTempActionHandler == null) {
			mBluetoothTempActionHandler = new BluetoothTempActionHandler();
		}
		return mBluetoothTempActionHandler;
	}
	/**
	 * Each method receives the value string from the JSON message plus its device_mac. optString
	 * yields an empty string when the MAC key is missing.
	 */
	public interface TempStatusChangedCallback {
		void onTempStatusChanged(String status, String mac);
		void onBattChanged(String batt, String mac);
		void onBatteryStatusChanged(String status, String mac);
		void onRemoteKeyAckSign(String sign, String mac);
		void onRemoteRssi(String rssi, String mac);
	}
	
	public void setTempStatusChangedCallback(TempStatusChangedCallback callback) {
		mCallback = callback;
	}
	
	
	/**
	 * onRequestModuleSuccess fires after isGotRight has been set. onActionResultFail receives the
	 * raw action_result and action_result_data strings, and either may be empty.
	 */
	public interface TempActionResultCallback {
		void onRequestModuleSuccess();
		void onActionResultFail(String result,String resultData);
	}
	
	public void setTempActionResultCallback(TempActionResultCallback callback) {
		mResultCallback = callback;
	}
	
	/**
	 * Status changes reach this callback as well as TempStatusChangedCallback. Failures are
	 * reported only for the DeviceInfo singleton's MAC.
	 */
	public interface ConnectStatusChangedCallback {
		void onConnectStatusChanged(String status, String mac);
		void onConnectFailed(String mac);
	}
	
	public void setmConnectCallback(ConnectStatusChangedCallback callback) {
		mConnectCallback = callback;
	}
	
	public interface TempHumiChangedCallBack {
		void onTempHumiChanged(String tempHumi, String mac);
	}
	
	
	public void setmTempHumiCallback(TempHumiChangedCallBack callback) {
		mTempHumiCallback = callback;
	}
	
	
	/**
	 * Builds an execute_temp_action command holding device_mac from the given DeviceInfo and
	 * action_content naming the action. Returns false without sending when the module right is not
	 * held. A true result means only that the command was handed to send; failures come back later
	 * through execute_temp_action_result.
	 */
	private boolean excuteTempAction(DeviceInfo deviceInfo,String action,String data) {
		if( !isGotRight.get() ) {
			return false;
		}
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("device_mac", deviceInfo.getmMacAddress());
		keyValueMap.put("action_content", action);
		// When data is null the action_extra_data key is left out entirely rather than sent as an
		// empty value.
		if (data != null) {
			keyValueMap.put("action_extra_data", data);
		}
		HomeSafetyCommandHandler.getInstance().send("execute_temp_action", keyValueMap);
		return true;
	}
	
	/**
	 * The result only says whether the request was sent; any outcome arrives later as an incoming
	 * command.
	 */
	public boolean connectTemp(DeviceInfo deviceInfo) {
		return excuteTempAction(deviceInfo, "action_try_connect_temp", null);
	}
	
	/**
	 * Null or empty names are rejected before the right check, so false can mean either case. The
	 * new name is applied locally only when a temp_change_device_name message for the current
	 * device's MAC is handled.
	 */
	public boolean changeTempName(DeviceInfo deviceInfo, String name) {
		if( name == null || name.equals("")) {
			return false;
		}
		return excuteTempAction(deviceInfo, "temp_change_device_name", name);
	}

	
	public boolean getBattStatus(DeviceInfo deviceInfo) {
		return excuteTempAction(deviceInfo, "temp_battery_status_get", null);
	}
	
	/**
	 * Uses the same string as the incoming temp_remote_rssi command, whose payload parseDeviceRssi
	 * passes to onRemoteRssi.
	 */
	public boolean getDeviceRssi(DeviceInfo deviceInfo) {
		return excuteTempAction(deviceInfo, "temp_remote_rssi", null);
	}
	
	public boolean getBattValue(DeviceInfo deviceInfo) {
		return excuteTempAction(deviceInfo, "temp_battery_value_get", null);
	}	
	
	/**
	 * Unlike the action methods, deletion is sent without checking isGotRight and returns no
	 * status.
	 */
	public void deleteTemp(DeviceInfo deviceInfo) {
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("device_name", deviceInfo.getmDeviceName());	
		keyValueMap.put("device_mac", deviceInfo.getmMacAddress());	
		HomeSafetyCommandHandler.getInstance().send("delete_temp", keyValueMap);
	}
	
	/**
	 * Sends the same delete_temp command built from raw strings; the values go into the map as
	 * given.
	 */
	public void deleteTemp(String  name,String mac) {
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("device_name", name);	
		keyValueMap.put("device_mac", mac);	
		HomeSafetyCommandHandler.getInstance().send("delete_temp", keyValueMap);
	}
	
	/**
	 * The flag is cleared before sending, so action methods return false at once, even while the
	 * release is in flight. Acting again needs a new requestTempModuleRight and a success reply.
	 */
	public void releaseTempModuleRight() {
		isGotRight.set(false);
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("release_module", "home_safety_module_temp");	
		HomeSafetyCommandHandler.getInstance().send("release_home_safety_module", keyValueMap);
	}
	
	/**
	 * The reply arrives as request_home_safety_module_result and is handled by parseRequestRight;
	 * this handler takes that command back from the other home-safety handlers that share it.
	 */
	public void requestTempModuleRight() {
		HomeSafetyCommandHandler.getInstance().registerCmdParser("request_home_safety_module_result", this);
		HashMap<String, String> keyValueMap = new HashMap<String, String>();
		keyValueMap.put("request_module", "home_safety_module_temp");	
		HomeSafetyCommandHandler.getInstance().send("request_home_safety_module", keyValueMap);
	}
	
	
	/**
	 * Dispatches by exact command name, with at most one parser per command; unmatched names are
	 * ignored. Always returns false to HomeSafetyCommandHandler, whether or not a parser ran.
	 */
	@Override
	public boolean onCommandCome(String cmd, String data) {
		ALog.i(TAG, "shouji-cmd:" + cmd);
		if( cmd.equals("temp_status_changed") ) {
			parseTempStatusChanged(data);
		} else if(cmd.equals("temp_linked_failed")) {
			parseTempLinkFailed(data);
		} else if(cmd.equals("request_home_safety_module_result")) {
			parseRequestRight(data);
		} else if(cmd.equals("execute_temp_action_result")) {
			parseExecuteActionResult(data);
		} else if(cmd.equals("temp_batt_changed")) {
			parseBattChanged(data);
		} else if(cmd.equals("temp_battery_status_changed")) {
			parseBatteryStatusChanged(data);
		} else if(cmd.equals("temp_humi_changed")) {
			parseTempHumiChanged(data);
		}
		else if( cmd.equals("temp_remote_key_study")) {
			parseTempStudyKey(data);
		} else if( cmd.equals("temp_remote_key_ack")) {
			parseRemoteKeyAckSign(data);
		} else if( cmd.equals("temp_change_device_name")) {
			parseDeviceNameChanged(data);
		} else if( cmd.equals("temp_remote_rssi")) {
			parseDeviceRssi(data);
		}
		return false;
	}

	/**
	 * Forwards a non-empty temp_remote_study_data string to the TempHumiControlP2PIo singleton and
	 * then to the TempP2PIo singleton. Malformed JSON is only printed.
	 */
	private void parseTempStudyKey(String data) {
		if( data != null && !data.equals("")) {
			TempHumiControlP2PIo mTempIo = TempHumiControlP2PIo.getInstance();
			try {
				JSONObject object = new JSONObject(data);
				String studyData = object.optString("temp_remote_study_data");
				if( studyData != null && !studyData.equals("")) {
					mTempIo.setStudyKey(studyData);
					TempP2PIo.getInstance().setStudyKey(studyData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only an action_result of exactly action_success grants the right. Any other result, empty
	 * data or bad JSON leaves isGotRight as it was, so a failure reply does not revoke an earlier
	 * grant.
	 */
	private void parseRequestRight(String data) {
		if( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String result = object.optString("action_result");
				if ("action_success".equals(result)) {
					// The flag is set before the callback, so actions issued from inside
					// onRequestModuleSuccess pass the check in excuteTempAction.
					isGotRight.set(true);
					if( mResultCallback != null) {
						mResultCallback.onRequestModuleSuccess();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Success results are dropped without notice, and only non-success results reach
	 * onActionResultFail. A missing action_result arrives as an empty string, which counts as a
	 * failure.
	 */
	private void parseExecuteActionResult(String data) {
		if ( data != null && !data.equals("") ) {
			try {
				JSONObject object = new JSONObject(data);
				String result = object.optString("action_result");
				String resultData = object.optString("action_result_data");
				if( !"action_success".equals(result)) {
					if( mResultCallback != null ) {
						mResultCallback.onActionResultFail(result, resultData);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An empty device_status is dropped. Otherwise both the status callback and the connect
	 * callback get the same status and MAC, with no MAC filtering here.
	 */
	private void parseTempStatusChanged(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String status = object.optString("device_status");
				if( status != null && !status.equals("")) {
					if( mCallback != null) {
						mCallback.onTempStatusChanged(status,deviceMac);
					}
					if (mConnectCallback != null) {
						mConnectCallback.onConnectStatusChanged(status, deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports only when device_mac equals the DeviceInfo singleton's MAC; failures for other
	 * devices are dropped.
	 */
	private void parseTempLinkFailed(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				if( deviceMac.equals(mDeviceInfo.getmMacAddress())) {
					if (mConnectCallback != null) {
						mConnectCallback.onConnectFailed(deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * device_battery is passed on as the raw string without numeric parsing, and empty values are
	 * dropped.
	 */
	private void parseBattChanged(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String battery = object.optString("device_battery");
				if( battery != null && !battery.equals("")) {
					if( mCallback != null) {
						mCallback.onBattChanged(battery,deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * temp_battery_status is forwarded as a string only when it is non-empty, for any MAC.
	 */
	private void parseBatteryStatusChanged(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String batteryStatus = object.optString("temp_battery_status");
				if( batteryStatus != null && !batteryStatus.equals("")) {
					if( mCallback != null) {
						mCallback.onBatteryStatusChanged(batteryStatus,deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The humidity value is passed in the callback's tempHumi argument. Empty values are dropped,
	 * and the MAC is not filtered.
	 */
	private void parseTempHumiChanged(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String humiNumber = object.optString("temp_device_humi_value");
				if( humiNumber != null && !humiNumber.equals("")) {
					if( mTempHumiCallback != null) {
						mTempHumiCallback.onTempHumiChanged(humiNumber,deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * temp_remote_ack_sign is forwarded through onRemoteKeyAckSign only when it is non-empty, with
	 * no MAC filtering.
	 */
	private void parseRemoteKeyAckSign(String data) {
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String ackSign = object.optString("temp_remote_ack_sign");
				if( ackSign != null && !ackSign.equals("")) {
					if( mCallback != null) {
						mCallback.onRemoteKeyAckSign(ackSign,deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renames the DeviceInfo singleton only for its own MAC and appends -TEMP. For example, a
	 * reported name Kitchen is stored as Kitchen-TEMP, and an empty device_name is stored as
	 * -TEMP.
	 */
	private void parseDeviceNameChanged(String data) {
		ALog.i(TAG, "parseDeviceNameChanged:" + data);
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String newName = object.optString("device_name");
				if(deviceMac.equals(mDeviceInfo.getmMacAddress())) {
					String name = newName + "-TEMP";
					mDeviceInfo.setmDeviceName(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the other parsers, an empty RSSI value is still forwarded, but only for the
	 * singleton's MAC. The value stays a string.
	 */
	private void parseDeviceRssi(String data) {
		ALog.i(TAG, "parseDeviceRssi:" + data);
		if ( data != null && !data.equals("")) {
			try {
				JSONObject object = new JSONObject(data);
				String deviceMac = object.optString("device_mac");
				String rssi = object.optString("temp_remote_rssi_value");
				if(deviceMac.equals(mDeviceInfo.getmMacAddress())) {
					if(mCallback != null) {
						mCallback.onRemoteRssi(rssi,deviceMac);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	
}
