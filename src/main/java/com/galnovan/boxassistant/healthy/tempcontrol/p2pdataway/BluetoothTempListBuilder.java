/*
 * Turns device-list replies from the shared HomeSafetyCommandHandler channel into DeviceInfo lists
 * for a single listener. Requests go out as bare commands, and onCommandCome routes the replies. A
 * found_temps reply builds a fresh scan list. A linked-list reply first updates the DeviceInfo
 * singleton's details and then builds a connected list. A temp_device_info reply only updates the
 * singleton. Any status other than temp_status_disconnect counts as connecting.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothTempListBuilder implements  HomeSafetyCommandHandler.HomeSafetyCommandParser{
	
	private static final String TAG = "BluetoothTempListBuilder";
	
	/**
	 * Created lazily by getInstance; the constructor is public and registers four command names
	 * each time it runs.
	 */
	private static BluetoothTempListBuilder mBluetoothTempListBuilder = null;
	
	/**
	 * Holds only one listener, and setting another replaces it. While none is set, parsed lists
	 * are discarded.
	 */
	private BluetoothTempGetListener mBluetoothTempGetListener;
	
	
	public BluetoothTempListBuilder() {
		HomeSafetyCommandHandler.getInstance().registerCmdParser("found_temps", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("get_linked_temp", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("get_linked_temp_list", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("temp_device_info", this);
	}

	public static BluetoothTempListBuilder getInstance() {
		if( mBluetoothTempListBuilder == null) {
			mBluetoothTempListBuilder = new BluetoothTempListBuilder();
		}
		return mBluetoothTempListBuilder;
	}
	
	/**
	 * onBluetoothTempGet receives found_temps results, and onBluetoothTempConnectedGet receives
	 * get_linked_temp and get_linked_temp_list results. Each call gets a newly built list.
	 */
	public  interface BluetoothTempGetListener {
		void onBluetoothTempGet(ArrayList<DeviceInfo> deviceList);
		void onBluetoothTempConnectedGet(ArrayList<DeviceInfo> deviceList);
	}
	
	public void setTempGetListener(BluetoothTempGetListener listener) {
		mBluetoothTempGetListener = listener;
	}
	
	
	/**
	 * 发送获取已连接蓝牙热控的命令
	 */
	public void getBluetootTempConnectList() {
		// Sent with no payload. A reply under this name also refreshes the DeviceInfo singleton
		// before the connected list is built.
		HomeSafetyCommandHandler.getInstance().send("get_linked_temp");
	}
	
	/**
	 * The reply, under this name, is parsed as get_linked_temp's.
	 */
	public void getTempConnectList() {
		HomeSafetyCommandHandler.getInstance().send("get_linked_temp_list");
	}
	
	/**
	 * 解析蓝牙热控列表
	 * @param tempListJson
	 */
	private void parseBlueTempList(final String tempListJson) {
		// A null or empty payload is ignored and the listener is not called. A JSON array with
		// zero entries still calls it, with an empty list.
		if(tempListJson != null && !tempListJson.equals("")) {
			try {
				HashMap<String, DeviceInfo> mDevicesMap = new HashMap<String,DeviceInfo>();
				ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
				JSONArray blueArray = new JSONArray(tempListJson);
				for(int i = 0; i < blueArray.length(); i++) {
					// A non-object entry throws JSONException, which abandons the whole list so
					// the listener is not called.
					JSONObject blueObject = blueArray.getJSONObject(i);
					if( blueObject != null ) {
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setmDeviceName(blueObject.optString("device_name"));
						deviceInfo.setmMacAddress(blueObject.optString("device_mac"));
						String status = blueObject.optString("device_status");
						// optInt yields 0 when temp_remote_rssi_value is missing or not numeric.
						deviceInfo.setmRssi(blueObject.optInt("temp_remote_rssi_value"));
						// Any value other than the exact disconnect status marks the device as
						// connecting, including an empty or missing status.
						if( "temp_status_disconnect".equals(status)) {
							deviceInfo.setConnecting(false);
						} else {
							deviceInfo.setConnecting(true);
						}
						ALog.i(TAG, "deviceInfo get addr:" + deviceInfo.getmMacAddress() + ",status:" + deviceInfo.isConnecting());
						mDevicesMap.put(deviceInfo.getmMacAddress(), deviceInfo);
						// The list keeps array order and every entry, including duplicate MACs.
						deviceInfoList.add(deviceInfo);
					} 
				}
				if(mBluetoothTempGetListener != null) {
					mBluetoothTempGetListener.onBluetoothTempGet(deviceInfoList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
		/**
		 * 解析蓝牙热控连接列表
		 * @param tempListJson
		 */
		private void parseBlueTempConnectedList(final String tempListJson) {
			// Parses entries like the scan list, except that connected entries are also marked
			// online. Disconnected entries keep the online value a new DeviceInfo starts with.
			if(tempListJson != null && !tempListJson.equals("")) {
				try {
					HashMap<String, DeviceInfo> mDevicesMap = new HashMap<String,DeviceInfo>();
					ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
					JSONArray blueArray = new JSONArray(tempListJson);
					for(int i = 0; i < blueArray.length(); i++) {
						JSONObject blueObject = blueArray.getJSONObject(i);
						if( blueObject != null ) {
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.setmDeviceName(blueObject.optString("device_name"));
							deviceInfo.setmMacAddress(blueObject.optString("device_mac"));
							String status = blueObject.optString("device_status");
							deviceInfo.setmRssi(blueObject.optInt("temp_remote_rssi_value"));
							if( "temp_status_disconnect".equals(status)) {
								deviceInfo.setConnecting(false);
							} else {
								deviceInfo.setConnecting(true);
								deviceInfo.setmIsOnline(true);
							}
							ALog.i(TAG, "deviceInfo get addr:" + deviceInfo.getmMacAddress() + ",status:" + deviceInfo.isConnecting());
							mDevicesMap.put(deviceInfo.getmMacAddress(), deviceInfo);
							deviceInfoList.add(deviceInfo);
						} 
					}
					if(mBluetoothTempGetListener != null) {
						mBluetoothTempGetListener.onBluetoothTempConnectedGet(deviceInfoList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		}
	
	/**
	 * Copies name, serial number, hardware and software versions and connection state onto the
	 * DeviceInfo singleton from each entry whose device_mac equals its MAC. Other entries are
	 * skipped, and no listener is called.
	 */
	private void parseTempDeviceInfo(final String tempListJson) {
		ALog.i(TAG, "device info:" + tempListJson);
		if(tempListJson != null && !tempListJson.equals("")) {
			try {
				JSONArray blueArray = new JSONArray(tempListJson);
				for(int i = 0; i < blueArray.length(); i++) {
					JSONObject blueObject = blueArray.getJSONObject(i);
					if( blueObject != null ) {
						DeviceInfo device = DeviceInfo.getInstance();
						String mac = blueObject.optString("device_mac");
						ALog.i(TAG, "save mac:" + mac + "rece mac:" + device.getmMacAddress());
						if( mac.equals(device.getmMacAddress())) {
							// Missing fields come back from optString as empty strings and
							// overwrite the earlier values.
							device.setmDeviceName(blueObject.optString("device_name"));
							device.setmSerialNumber(blueObject.optString("device_serial_number"));
							device.setmHardVersion(blueObject.optString("device_hardware_version"));
							device.setmSoftVersion(blueObject.optString("device_sofware_version"));
							String status = blueObject.optString("device_status");
							if( "temp_status_disconnect".equals(status)) {
								device.setConnecting(false);
							} else {
								device.setConnecting(true);
							}
						}
					} 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always returns false. For linked-list replies the singleton is updated before the connected
	 * list is built, so a listener that reads DeviceInfo.getInstance() inside its callback sees
	 * the new details.
	 */
	@Override
	public boolean onCommandCome(String cmd, String data) {
		if( cmd.equals("found_temps"))
		{
			ALog.i(TAG, "FOUND_TEMPS");
			parseBlueTempList(data);
		}
		else if(cmd.equals("get_linked_temp") || cmd.equals("get_linked_temp_list")) {
			parseTempDeviceInfo(data);
			parseBlueTempConnectedList(data);
		}
		else if(cmd.equals("temp_device_info")) {
			ALog.i(TAG, "TEMP_DEVICE_INFO");
			parseTempDeviceInfo(data);
		}
		return false;
	}
}
