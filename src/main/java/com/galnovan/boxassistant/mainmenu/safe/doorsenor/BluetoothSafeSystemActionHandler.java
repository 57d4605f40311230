/*
 * Sends home-safety commands to the door module through HomeSafetyCommandHandler and turns the
 * module's replies into callbacks. requestDoorModuleRight asks for control. When the reply carries
 * action_success, parseRequestRight sets isGotRight and notifies the result callback. Until then
 * every action method returns false without sending, and releaseDoorModuleRight clears the flag
 * again. Action replies go to parseAction, which caches the alarm window, duration and state of a
 * status reply in TXSafeMemoryChahe, then passes each action and result code to every registered
 * status listener.
 */
package com.galnovan.boxassistant.mainmenu.safe.doorsenor;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorAlarm;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙操作handler
 * 
 */
public class BluetoothSafeSystemActionHandler implements
		HomeSafetyCommandHandler.HomeSafetyCommandParser {

	/**
	 * 安防系统状态改变回调，当安防系统被改变时就会触发该回调
	 */
	public interface SafeSystemStatusChangedCallback {
		/**
		 * 安防系统某项状态被改变触发回调方法
		 * @param actionContent action 关键字
		 * @param actionResult result 码
		 */
		void onSafeSystemStatusChanged(String actionContent, String actionResult);
	}

	/**
	 * 安防系统操作回调接口，当请求或者操作安防系统失败触发该回调结果
	 */
	public interface SafeActionResultCallback {
		/**
		 * 请求模块回调成功触发此方法
		 */
		void onRequestModuleSuccess();
		
		/**
		 * 执行某项操作失败
		 * @param action 操作关键字
		 * @param errorMsg 操作失败原因
		 */
		void onActionResultFail(String action, String errorMsg);
	}

	/**
	 * Status listeners keyed by the caller's key. Adding under a key that is already present is
	 * ignored, so the first listener for a key stays until it is removed.
	 */
	private Map<String, SafeSystemStatusChangedCallback> mCallbackmaps = new HashMap<String, SafeSystemStatusChangedCallback>();
	/**
	 * Receives onRequestModuleSuccess when control is granted. A later set replaces it, and null
	 * means no one is notified.
	 */
	private SafeActionResultCallback mResultCallback;
	/**
	 * Set by parseRequestRight, cleared by releaseDoorModuleRight; every action method checks it
	 * before sending.
	 */
	private AtomicBoolean isGotRight = new AtomicBoolean(false);

	public BluetoothSafeSystemActionHandler() {
		// Both reply commands are routed to onCommandCome from construction on, so replies are
		// parsed even before any request is made here.
		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"request_home_safety_module_result", this);
		HomeSafetyCommandHandler.getInstance().registerCmdParser(
				"execute_safe_system_action_result", this);
	}

	private static BluetoothSafeSystemActionHandler mBluetootActionHandler;

	/**
	 * Creates the shared handler on the first call and returns that same instance afterwards.
	 */
	public static BluetoothSafeSystemActionHandler getInstance() {
		if (mBluetootActionHandler == null) {
			mBluetootActionHandler = new BluetoothSafeSystemActionHandler();
		}
		return mBluetootActionHandler;
	}

	/**
	 * 添加系统改变回调接口
	 * 
	 * @param Key
	 * @param callback
	 */
	public void addSafeSystemStatusChangedCallback(String Key,
			SafeSystemStatusChangedCallback callback) {
		if (!mCallbackmaps.containsKey(Key)) {
			mCallbackmaps.put(Key, callback);
		}
	}

	/**
	 * 移除系统改变回调接口
	 */
	public void removeSafeSystemChangedCallback(String key,
			SafeSystemStatusChangedCallback callback) {
		// Removal goes by key alone; the passed callback is not compared with the stored one.
		if (mCallbackmaps.size() > 0 && mCallbackmaps.containsKey(key)) {
			mCallbackmaps.remove(key);
		}

	}

	/**
	 * 设置系统操作回调接口
	 * 
	 * @param callback
	 */
	public void setSafeActionResultCallback(SafeActionResultCallback callback) {
		this.mResultCallback = callback;
	}

	/**
	 * 执行蓝牙操作
	 * 
	 * @param action
	 * @param extraData
	 * @return
	 */
	private boolean excuteSafeSystemAction(String action, String extraData) {
		ALog.i("isGotRight.get()" + (isGotRight.get() == true ? "yes" : "no"));
		// Without control nothing is sent and false is returned. A true result only means the
		// command was sent, and its outcome arrives later through parseAction.
		if (!isGotRight.get()) {
			return false;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("action_content", action);
		// Open, close and status requests pass null, so the extra-data key is left out of their
		// message.
		if (extraData != null) {
			data.put("action_extra_data", extraData);
		}
		HomeSafetyCommandHandler.getInstance().send(
				"execute_safe_system_action", data);
		return true;
	}

	/**
	 * 设置开启智能报警时间段
	 * @return
	 */
	public boolean setAlarmTimeSegment(String action, String extraData) {
		// The caller supplies both the action keyword and the extra data, and both are sent
		// unchanged.
		return excuteSafeSystemAction(action, extraData);
	}
	
	/**
	 * 设置智能防盗警报持续时间
	 * @param alarmDuration
	 * @return
	 */
	public boolean setAlarmDuration(String alarmDuration){
		return excuteSafeSystemAction("action_set_door_alarm_duration", alarmDuration);
	}

	/**
	 * 关闭安防系统
	 * 
	 * @return
	 */
	public boolean turnOffSafeSystem() {
		return excuteSafeSystemAction("action_home_safety_system_close",
				null);
	}

	/**
	 * 开启安防系统
	 * 
	 * @return
	 */
	public boolean turnOnSafeSystem() {
		return excuteSafeSystemAction("action_home_safety_system_open",
				null);
	}

	/**
	 * 释放控制权
	 */
	public void releaseDoorModuleRight() {
		// The flag is cleared before the release is sent, so the action methods refuse to send
		// from this point on.
		isGotRight.set(false);
		HashMap<String, String> datas = new HashMap<String, String>();
		datas.put("release_module",
				"home_safety_module_safe");
		HomeSafetyCommandHandler.getInstance().send(
				"release_home_safety_module", datas);

	}

	/**
	 * 请求操作门锁模块控制权
	 */
	public void requestDoorModuleRight() {
		// Control is already held, so no new request goes out.
		if (isGotRight.get())
			return;
		// The lamp and temperature handlers share this reply; the last requester takes it.
		HomeSafetyCommandHandler.getInstance().registerCmdParser("request_home_safety_module_result", this);
		HashMap<String, String> datas = new HashMap<String, String>();
		datas.put("request_module",
				"home_safety_module_safe");
		HomeSafetyCommandHandler.getInstance().send(
				"request_home_safety_module", datas);
	}

	/**
	 * 获取安防系统蓝牙工作状态
	 * 
	 * @return
	 */
	public boolean requestSystemWorkingStatus() {
		return excuteSafeSystemAction("action_home_safety_system_GET_STATUS", null);
	}

	@Override
	public boolean onCommandCome(String cmd, String data) {
		ALog.i("onCommandCome cmd##" + cmd + "data" + data);
		// Other commands are ignored, and true is returned in every case.
		if (cmd.equals("request_home_safety_module_result")) {
			ALog.i(cmd + "cmdparseRequestRight" + data);
			parseRequestRight(data);
		} else if (cmd.equals("execute_safe_system_action_result")) {
			parseAction(data);
		}
		return true;
	}

	private void parseAction(String data) {
		// Null or empty replies are dropped without notifying anyone.
		if (data == null || data.equals(""))
			return;
		try {
			JSONObject jsonObject = new JSONObject(data);
			String actionContent = jsonObject
					.optString("action_content");
			ALog.i("actionContent" + actionContent);
			String actionResult = jsonObject
					.optString("action_result");
			// Only the status reply carries the alarm window and duration. These are cached before
			// the listeners run, so a listener that reads the cache sees the new values.
			if (actionContent.equals("action_home_safety_system_GET_STATUS")) {
				String segment = jsonObject
						.optString("action_set_safe_alarmtime_segment");
				String timeLen = jsonObject
						.optString("action_set_safe_alarmtime_length");
				ALog.i("segment" + segment + "timeLine" + timeLen);
				TXSafeMemoryChahe mmeoryChahe = TXSafeMemoryChahe.getInstance();
				// parse returns null for a malformed window, and that null is stored.
				if(segment != null && !segment.equals(""))
				mmeoryChahe.setAlarmStatus(parse(segment));
				if(timeLen != null && !timeLen.equals("")){
					String realen = null;
					int len = 10;
					realen = len+"秒";
					// Seconds become text. "90" gives 90 / 60 = 1, shown as "1分" with the
					// remainder dropped, while "45" stays "45秒".
					if(Integer.valueOf(timeLen) >= 60){
						len =  (Integer.valueOf(timeLen) / 60);
						realen = len+"分";
					}else{
						realen = timeLen+"秒";
					}
					mmeoryChahe.setAlarmLength(realen);
				}
				// The reply's action_result is stored as the system status.
				mmeoryChahe.setStatus(actionResult);
			}

			// Each reply with a non-empty action keyword, status replies included, goes to every
			// registered listener along with its result code.
			if (actionContent != null && !actionContent.equals("")) {
				Iterator<Map.Entry<String, SafeSystemStatusChangedCallback>> iterator = mCallbackmaps
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, SafeSystemStatusChangedCallback> entry = iterator
							.next();
					entry.getValue()
							.onSafeSystemStatusChanged(actionContent,
									actionResult);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged, and no cache update or listener call follows.
			e.printStackTrace();
		}
	}
	
	/**
	 * All five keys must be present with the right types. If any is missing or has the wrong type,
	 * the whole result is null rather than a partly filled DoorAlarm.
	 */
	private DoorAlarm parse(String segment){
		DoorAlarm alarm = new DoorAlarm();
		try {
			JSONObject extraParms = new JSONObject(segment);
			alarm.setOpen(extraParms.getBoolean("isOpen"));
			alarm.setStartHour(extraParms.getInt("startHour"));
			alarm.setStartMinutes(extraParms.getInt("startMinutes"));
			alarm.setEndHour(extraParms.getInt("endHour"));
			alarm.setEndMinutes(extraParms.getInt("endMinutes"));
		} catch (JSONException e) {
			alarm = null;
		}
		return alarm;
	}

	private void parseRequestRight(String data) {
		ALog.i("parseRequestRight" + data);
		if (data == null || data.equals(""))
			return;
		try {
			JSONObject jsonObject = new JSONObject(data);
			String result = jsonObject.optString("action_result");
			// Any other result leaves the flag as it was and calls no one.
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
}
