/*
 * Sends lamp commands through the HomeSafetyCommandHandler singleton and turns its replies into
 * callbacks. The constructor registers this object for four incoming commands, and onCommandCome
 * routes three of them to JSON parsers that fire the status and result callbacks. Turn on, turn
 * off and connect all go out as "execute_lamp_action" messages built by one shared helper. That
 * helper sends only after a request made by requestLampModuleRight has been answered with
 * "action_success", and releaseLampModuleRight drops that right again.
 */
package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在的手机端，处理蓝牙灯的行为。
 *
 */
public class BluetoothLampActionHandler implements HomeSafetyCommandHandler.HomeSafetyCommandParser{
	
	/**
	 * Set by a successful "request_home_safety_module_result", cleared by releaseLampModuleRight.
	 * Until then excuteLampAction sends nothing and returns false.
	 */
	private AtomicBoolean isGotRight = new AtomicBoolean(false);
	/**
	 * Receives the device_status and device_mac strings from a "lamp_status_changed" message, and
	 * is called only when the status is non-empty.
	 */
	public static interface LampStatusChangedCallback{
		void onLampStatusChanged(String status, String mac);
	}

	/**
	 * Reports module requests that succeed and lamp actions that fail, with the failing result
	 * code and its action_result_data; a successful action is not reported.
	 */
	public static interface LampActionResultCallback{
		void onRequestModuleSuccess();
		void onActionResultFail(String actionResult, String extraData);
	}

	/**
	 * Both callbacks may stay null, since each parser checks before calling.
	 */
	private LampStatusChangedCallback mCallback;
	private LampActionResultCallback mResultCallback;
	public void setLampStatusChangedCallback(LampStatusChangedCallback callback){
		mCallback = callback;
	}
	public void setLampActionResultCallback(LampActionResultCallback callback){
		mResultCallback = callback;
	}
	/**
	 * Each new instance registers itself with the singleton for every command it listens to.
	 */
	public BluetoothLampActionHandler() {
		HomeSafetyCommandHandler.getInstance().registerCmdParser("lamp_status_changed", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("request_home_safety_module_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("execute_lamp_action_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser("lamp_deleted", this);
	}
	
	/**
	 * Builds a map with device_mac, action_content and, when given, action_extra_data, and sends
	 * it as "execute_lamp_action". It returns false without sending while no module right is held,
	 * for example before parseRequestRight has seen "action_success" or after
	 * releaseLampModuleRight.
	 */
	private boolean excuteLampAction(LampDevice device, String actionContent, String actionExtraData){
		if (device != null) {
			ALog.i("excuteLampAction"+device.getMac());
		}
		if(!isGotRight.get()){
			return false;
		}
		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("device_mac", device.getMac());
		mData.put("action_content", actionContent);
		// A null extra value is left out of the map instead of being sent under its key.
		if (actionExtraData != null) {
			mData.put("action_extra_data", actionExtraData);
		}
		HomeSafetyCommandHandler.getInstance().send("execute_lamp_action", mData);
		// True only means the message was handed to send; a failed action comes back later as
		// "execute_lamp_action_result" and reaches onActionResultFail.
		return true;
	}
	
	/**
	 * 关闭蓝牙灯
	 */
	public boolean turnOffLamp(LampDevice device){
		return excuteLampAction(device, "action_turn_off_lamp", null);
	}
	
	/**
	 * 打开蓝牙灯
	 */
	public boolean turnOnLamp(LampDevice device){
		return excuteLampAction(device, "action_turn_on_lamp", null);
	}
	
	/**
	 * 连接蓝牙灯
	 */
	public boolean connectLamp(LampDevice device){
		return excuteLampAction(device, "action_try_connect_lamp", null);
	}
	
	/**
	 * 删除蓝牙灯
	 */
	public void deleteLamp(LampDevice device){
		// Deletion is sent without checking isGotRight, and carries both the name and the MAC.
		HashMap<String, String> mData = new HashMap<String, String>();
		mData.put("device_name", device.getName());
		mData.put("device_mac", device.getMac());
		HomeSafetyCommandHandler.getInstance().send("delete_lamp", mData);
	}
	/**
	 * 释放蓝牙灯模块。
	 */
	public void releaseLampModuleRight(){
		// The flag is cleared before the release message goes out, so no action can be sent after
		// this call.
		isGotRight.set(false);
		HashMap<String, String> data = new HashMap<String,String>();
		data.put("release_module", "home_safety_module_lamp");
		HomeSafetyCommandHandler.getInstance().send("release_home_safety_module", data);
	}
	
	/**
	 * 请求蓝牙灯模块。请求成功之后，才能够向蓝牙灯发送调试指令。
	 */
	public void requestLampModuleRight(){
		// The answer arrives through onCommandCome and parseRequestRight, which sets isGotRight on
		// success.
		HomeSafetyCommandHandler.getInstance().registerCmdParser("request_home_safety_module_result", this);
		HashMap<String, String> data = new HashMap<String,String>();
		data.put("request_module", "home_safety_module_lamp");
		HomeSafetyCommandHandler.getInstance().send("request_home_safety_module", data);
	}

	/**
	 * Dispatches by exact command name, so any other command, "lamp_deleted" included, matches no
	 * branch here; every path returns false.
	 */
	@Override
	public boolean onCommandCome(String command, String data) {
		if (command.equals("lamp_status_changed")) {
			parseLampStatusChanged(data);
		}
		else if(command.equals("request_home_safety_module_result")){
			parseRequestRight(data);
		}
		else if(command.equals("execute_lamp_action_result")){
			parseExecuteActionResult(data);
		}
		return false;
	}

	/**
	 * 解析请求蓝牙灯模块的权限结果。
	 */
	private void parseRequestRight(String requestRightResultJson) {
		// A null or empty payload is ignored and leaves the right unchanged.
		if (requestRightResultJson == null || requestRightResultJson.equals("")) {
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(requestRightResultJson);
			String action_result = obj.optString("action_result");

			// optString gives "" for a missing key, so a reply without action_result counts as not
			// granted; a refused request leaves isGotRight as it was and raises no callback.
			if ("action_success".equals(action_result)) {
				isGotRight.set(true);
				if(mResultCallback != null){
					mResultCallback.onRequestModuleSuccess();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged, and no callback fires.
			e.printStackTrace();
		}
	}
	
	private void parseExecuteActionResult(String executeActionResultJson) {
		if (executeActionResultJson == null || executeActionResultJson.equals("")) {
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(executeActionResultJson);
			String action_result = obj.optString("action_result");
			String action_result_data = obj.optString("action_result_data");
			// For example, {"action_result":"action_fail","action_result_data":"x"} calls
			// onActionResultFail("action_fail","x"), and a reply with neither key gives ("", "").
			if (!"action_success".equals(action_result)) {
				if (mResultCallback != null) {
					mResultCallback.onActionResultFail(action_result, action_result_data);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析蓝牙灯状态改变事件。
	 */
	private void parseLampStatusChanged(String lampStatusChangedJson) {
		if (lampStatusChangedJson == null || lampStatusChangedJson.equals("")) {
			return;
		}
		JSONObject oobj;
		try {
			oobj = new JSONObject(lampStatusChangedJson);
			String mac = oobj.optString("device_mac");
			String status = oobj.optString("device_status");
			// An empty status drops the event, but a missing device_mac is not checked and is
			// passed on as "".
			if (status == null || status.equals(""))
				return;
			if(mCallback != null){
				mCallback.onLampStatusChanged(status, mac);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
