/*
 * Holds one shared list of SafeAlarmEvent entries and fills it from the cloud.
 * tryRequestSafeALarmEvents downloads a device's data through CloudCommunicateManager. String
 * results go through parseInfo, which rebuilds the list, and the listener then gets the list
 * itself, the device or the failure result. addEvent puts a single event at the front of the same
 * list.
 */
package com.galnovan.boxassistant.mainmenu.safe.doorsenor;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能安全事件管理器
 * 
 */
public class SmartSafetyEventsManager extends UploadDoorInfoManager {

	public interface RequestSmartSafetyEventsListener{
		void onSafetyEventPrepared(int count,ArrayList<SafeAlarmEvent> groupInfo);
	}
	
	private static SmartSafetyEventsManager smartEventsManager;

	/**
	 * Creates the shared manager on the first call and returns it afterwards.
	 */
	public static SmartSafetyEventsManager getInstance() {
		if (smartEventsManager == null) {
			smartEventsManager = new SmartSafetyEventsManager();
		}
		return smartEventsManager;
	}
	
	/**
	 * Listeners receive this very list, not a copy, so a later parseInfo, addEvent or clearMemory
	 * changes what they hold.
	 */
	private ArrayList<SafeAlarmEvent> groupInfo = new ArrayList<SafeAlarmEvent>();
	public SmartSafetyEventsManager() {
		
	}
	
	public void tryRequestSafeALarmEvents(final DoorDevice device,final RemoteProcessListener listener) {
		CloudCommunicateManager.getInstance().downLoadDeviceDataByMessageNum(
				UserAccountManager.getInstance().getAccount(), device,new RemoteProcessListener() {
					@Override
					public void onProcessStatus(int type, int auth, int status, Object result) {
						// Success is auth 1 or status 1. A String result is parsed into groupInfo
						// and the list replaces the text. If parsing fails, a status 1 is reported as
						// an error (-1) with a text, and any other status with the text received.
						// Any other successful result delivers the device.
						if(auth==1||status==1){
							if (result instanceof String) {
								String info = (String) result;
								boolean parseResult = parseInfo(info);
								if (listener!=null) {
									if (parseResult)
										listener.onProcessStatus(type, auth, status, groupInfo);
									else
										listener.onProcessStatus(type, auth, status == 1 ? -1 : status, status == 1 ? "解析出错" : result);
								}
							} else {
								listener.onProcessStatus(type, auth, status, device);
							}
						}else{
							listener.onProcessStatus(type, auth, status, result);
						}
					}
				});
	}
	
	public ArrayList<SafeAlarmEvent> getGroupInfo(){
		return groupInfo;
	}
	
	public void clearMemory() {
		groupInfo.clear();
	}
	
	public void addEvent(SafeAlarmEvent event) {
		// Newest first and capped at 30, so the 31st add drops the entry at the end.
		groupInfo.add(0,event);
		if (groupInfo.size() > 30) {
			groupInfo.remove(groupInfo.size() - 1);
		}
	}

	/**
	 * Because the list is emptied before parsing, a failure leaves it empty or partly filled. The
	 * loop runs "results" times rather than the array length: results 3 with two rows throws on
	 * the third, returns false and keeps two events. A results value of 0 or an absent one returns
	 * true with an empty list.
	 */
	public boolean parseInfo(String info) {
		JSONObject json;
		try {
			// 清除原有数据
			clearMemory();

			json = new JSONObject(info);
			int resultNO = json.optInt("results");
			if (resultNO > 0) {
				String result = json.optString("rows");// 获取数据数组
				JSONArray array = new JSONArray(result);
				ALog.i("no resultNO" +"resultNO"+resultNO);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				for (int i = 0; i < resultNO; i++) {
					JSONObject object = array.getJSONObject(i);
					SafeAlarmEvent event = new SafeAlarmEvent();
					// The cloud stamp is the default name, and it is replaced by the local device
					// name when the MAC is known here.
					event.setName(object.optString("eqptStamp"));
					String eventTime = object.optString("genTime");
					event.setEventDate(eventTime);
					if(object!=null){
						// infos arrives as a JSON string inside each row, so it is parsed a second
						// time.
						JSONObject infos = new JSONObject(object.optString("infos"));
						event.setMac(infos.optString("mac"));
						if(UploadDoorDeviceInfoManager.getInstance().getDoorDevice(event.getMac())!=null){
							event.setName(UploadDoorDeviceInfoManager.getInstance().getDoorDevice(event.getMac()).getName());
						}
						// A missing abNormal flag reads as false.
						boolean isAbNormal = infos.optBoolean("abNormal");
						event.setAbNormal(isAbNormal);
						String eventInfo = infos.optString("eventInfo");
						event.setEvent(eventInfo);
						groupInfo.add(event);
					}
				}
				return true;
			}

		} catch (Exception e) {
			// Any parse error, from JSON or otherwise, ends the loop and reports false.
			ALog.i("parseInfo failed: " + e);
			return false;
		}
		return true;
	}

}
