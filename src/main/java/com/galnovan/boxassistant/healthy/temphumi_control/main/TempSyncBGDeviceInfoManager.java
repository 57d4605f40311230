/*
 * Keeps an in-memory map of temperature sensors keyed by MAC and runs add, rename, remove and
 * query requests for them against a cloud memberAction endpoint. operateDevice starts a worker
 * thread that locks the instance and stores the command, device and listener in fields. It then
 * calls one of the orginze builders to put the request URL in the inherited message field, and
 * calls uploadMessage, whose callback passes the open connection to parseResponseData. The whole
 * exchange runs under that lock because actionCmd, message, currentDevice and mListener are shared
 * fields. Results reach the listener on the worker thread.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempSyncBGDeviceInfoManager extends TempSyncBGInfoManager {
	private static TempSyncBGDeviceInfoManager mUploadManager;
	/**
	 * Keyed by MAC; a successful query replaces its contents with IDs taken from each returned
	 * stamp.
	 */
	private Map<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>();
	private DeviceInfo currentDevice;
	private IDeviceTempOperateManagerListener mListener;
	/**
	 * Set true by an add and false by an update or remove; a query leaves it unchanged.
	 */
	private boolean needLoad = false;
	
	public static TempSyncBGDeviceInfoManager getInstance(){
		if(mUploadManager == null){
			mUploadManager = new TempSyncBGDeviceInfoManager();
		}
		return mUploadManager;
	}
	
	public boolean isNeedLoad() {
		return needLoad;
	}

	public void setNeedLoad(boolean needLoad) {
		this.needLoad = needLoad;
	}
	
	public Map<String, DeviceInfo> getDevices() {
		// Returns the live map, so changes made through it affect this manager.
		return devices;
	}
	
	/**
	 * 删除传感器信息
	 * @param mCurrentDeviceInfo
	 */
	public void deleteDeviceInfo(DeviceInfo mCurrentDeviceInfo){
		// No-op for null or for a MAC that is not stored.
		if(mCurrentDeviceInfo != null && devices.containsKey(mCurrentDeviceInfo.getmMacAddress())){
			devices.remove(mCurrentDeviceInfo.getmMacAddress());
		}
	}
	
	/**
	 * 装载传感器信息
	 * @param mCurrentDeviceInfo
	 */
	public void insertDeviceInfo(DeviceInfo mCurrentDeviceInfo){
		// Does not overwrite an entry that is already stored; updateDeviceInfo is the way to
		// replace one.
		if(mCurrentDeviceInfo != null && !devices.containsKey(mCurrentDeviceInfo.getmMacAddress())){
			devices.put(mCurrentDeviceInfo.getmMacAddress(), mCurrentDeviceInfo);
		}
	}
	
	/**
	 * 获取单个传感器信息
	 * @param mac
	 * @return
	 */
	public DeviceInfo getDeviceInfo(String mac){
		// Returns null for an unknown MAC.
		return devices.containsKey(mac)?devices.get(mac):null;
	}
	
	/**
	 * 更新单个传感器信息
	 * @param mCurrentDeviceInfo
	 */
	public boolean updateDeviceInfo(DeviceInfo mCurrentDeviceInfo) {
		boolean result = false;
		// Only replaces an existing entry; returns false for null or an unknown MAC and never
		// inserts.
		if (mCurrentDeviceInfo != null && devices.containsKey(mCurrentDeviceInfo.getmMacAddress())) {
			devices.put(mCurrentDeviceInfo.getmMacAddress(), mCurrentDeviceInfo);
			result = true;
		}
		return result;
	}
	
	/**
	 * 获取传感器数量
	 * @return
	 */
	public int getDevicesCount(){
		return devices.size() <= 0 ? 0:devices.size();
	}

	
	private String getDeviceName(){
		// URL-encodes the sensor name for the query string, falling back to the raw MAC when the
		// name is null; needs currentDevice set.
		return currentDevice.getmDeviceName()!=null ? convertDataEncode(currentDevice.getmDeviceName()) : currentDevice.getmMacAddress();
	}
	
	/**
	 * Builds an addEqpt URL with kind=2 and masterStamp. The stamp is eqptType, "-", then the MAC
	 * converted by tempMacToStamp, so eqptType "A" and converted MAC "B" give "A-B".
	 */
	private String orginzeAddData() throws Exception{
		message = new String();
		actionCmd = ACTION_ADD_TEMPSENOR;
		message = "http://cloud.example:9999/memberAction.do?" + "method=addEqpt" + "&uname=" + getUnioAccount() + "&stampf=" + AssistantApplication.getStampf() + "&token=" +
				getUnioToken() + "&" + "kind=2" + "&toID=" + getHid() + "&" + "eqptType=" + currentDevice.getEqptType() + "&stamp="+ currentDevice.getEqptType() + "-" + TempSyncManager.getInstance().tempMacToStamp(currentDevice.getmMacAddress()) +
				"&name=" + getDeviceName()+"&masterStamp="+getmaskStamp();
		return message;
	}
	
	/**
	 * Builds a renameEqpt URL; unlike add, it sends no eqptType or masterStamp.
	 */
	private String orginzeUpdateData() throws Exception{
		actionCmd = ACTION_UPDATE_TEMPSENOR;
		message = new String();
		message = "http://cloud.example:9999/memberAction.do?" + "method=renameEqpt" + "&uname=" + getUnioAccount() + "&stampf=" + AssistantApplication.getStampf() + "&token=" +
				getUnioToken() + "&" + "kind=2" + "&toID=" + getHid() + "&" + "stamp=" + currentDevice.getEqptType() + "-" + TempSyncManager.getInstance().tempMacToStamp(currentDevice.getmMacAddress()) +
				"&name=" + getDeviceName();
		return message;
	}
	
	/**
	 * Builds a removeEqpt URL with the same stamp form as add, without masterStamp.
	 */
	private String orginzeDeleteData(){
		message = new String();
		actionCmd = ACTION_REMOVE_TEMPSENOR;
		message = "http://cloud.example:9999/memberAction.do?" +"method=removeEqpt"+ "&uname="+getUnioAccount() + "&stampf=" + AssistantApplication.getStampf() + "&token=" + getUnioToken() +"&" +
				  "kind=2" + "&toID=" + getHid() + "&" + "eqptType=" + currentDevice.getEqptType()+"&stamp="+ currentDevice.getEqptType()+ "-" + TempSyncManager.getInstance().tempMacToStamp(currentDevice.getmMacAddress());
		return message;
	}
	
	/**
	 * Builds a queryEqpt URL with kind=1, the account role as selfMemberID, and masterStamp; it
	 * still reads currentDevice for eqptType.
	 */
	private String orginzeQueryData(){
		actionCmd = ACTION_QUERY_ALL_TEMPSENORS;
		message = new String();
		//http://ip:port/memberAction.do?method=queryEqpt&uname=帐号名/maskStamp&stampf=应用标识stampF&token=密码token&
		//kind=1&toID=当前家庭ID&eqptType=eqptType&selfMemberID=role&masterStamp=masterStamp
		message = "http://cloud.example:9999/memberAction.do?" + "method=queryEqpt" + "&uname=" + getUnioAccount() + "&stampf=" + AssistantApplication.getStampf() + "&token=" + 
				  getUnioToken() + "&kind=1" + "&toID=" + getHid() + "&" + "eqptType=" + currentDevice.getEqptType() + "&selfMemberID="+getRole()+"&masterStamp="+getmaskStamp();
		return message;
	}
	
    /**
     * 外界与管理客户的入口类，分发去哪一个命令
     * @param actionComd
     * @param sDevice
     * @param listener
     */
	public int operateDevice(final String actionComd,final DeviceInfo sDevice,final IDeviceTempOperateManagerListener listener) {
		// Returns 0 at once; the real outcome arrives only through listener.onSendStatus.
		new Thread(new Runnable() {
			public void run() {
				synchronized (TempSyncBGDeviceInfoManager.this) {
					actionCmd = actionComd;
					currentDevice = sDevice;
					mListener = listener;
					// Cleared so that a URL left from an earlier call is not resent; an
					// unrecognised command leaves it null, so uploadMessage sends nothing and the
					// listener is not called.
					message = null;
					try {
						if (actionComd.equals(ACTION_QUERY_ALL_TEMPSENORS)) {
							orginzeQueryData();
						} else if (actionComd.equals(ACTION_ADD_TEMPSENOR)) {
							needLoad = true;
							orginzeAddData();
						} else if (actionComd.equals(ACTION_UPDATE_TEMPSENOR)) {
							needLoad = false;
							orginzeUpdateData();
						} else if (actionComd.equals(ACTION_REMOVE_TEMPSENOR)) {
							needLoad = false;
							orginzeDeleteData();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					uploadMessage(new IBuildTempResponseListener() {
						public void buildResponseData(HttpURLConnection conn) {
							ALog.i("#####conn---");
							// null: the request or its parsing failed
							if (conn == null) {
								mListener.onSendStatus(actionCmd, RESPONSE_FAILED, null, null);
								return;
							}
							// These headers are only logged here; parseResponseData reads them
							// again.
							String status = conn.getHeaderField(STATUS);
							String auth = conn.getHeaderField(AUTH);
							ALog.i("returnStatus" + status + "returnAytg"+ auth);
							parseResponseData(actionCmd, conn);
						}
					});
				}
			}
		}).start();
		return 0;
	}
	
	public void parseResponseData(String cmd,HttpURLConnection conn) {
		try {
			String auth = conn.getHeaderField(AUTH);
			ALog.i("auth" + auth);
			// An auth header equal to 0 is reported as a failure for any command; a missing auth
			// header lets the command-specific handling run.
			if (auth!=null && Integer.valueOf(auth) == 0) {
				ALog.i("ssauth" + auth);
				mListener.onSendStatus(cmd, RESPONSE_FAILED, "授权失败", null);
			} else if (cmd.equals(ACTION_QUERY_ALL_TEMPSENORS)) {
				InputStream reponse = conn.getInputStream();
				// Lines are joined without separators, which JSON parsing does not need.
				BufferedReader reader = new BufferedReader(new InputStreamReader(reponse, "utf-8"));
				StringBuilder content = new StringBuilder();
				String temp = "";
				while (true) {
					temp = reader.readLine();
					if (temp != null)
						content.append(temp);
					else {
						break;
					}
				}
				reader.close();
				ALog.i("content.toString()" + content.toString());
				String rcvMsg = content.toString();
				if(rcvMsg != null)
				{
					JSONArray array = new JSONArray(rcvMsg);
					
					// The map is cleared only after the array parses, so a missing field in a
					// later element throws JSONException and leaves only the entries read so far.
					devices.clear();
					for(int i = 0; i < array.length(); i++)
					{
						JSONObject o = array.getJSONObject(i);
						DeviceInfo device = new DeviceInfo();
						String dtype = o.getString("eqptType");
						String dname = o.getString("name");
						String dID;
						// A stamp such as "tctb-X1" yields the ID "X1"; a stamp without that
						// prefix is used whole as the key.
						if(o.getString("stamp").contains(DEVICE_TYPE)){
							dID = o.getString("stamp").split("-")[1];	
						}else{
							dID = o.getString("stamp");
						}
						
						if(dtype != null)
						{
							device.eqptType = dtype;
						}
						device.stamp = o.getString("stamp");
						device.setmDeviceName(dname);
						device.setmMacAddress(dID);
						devices.put(dID, device);
					}
					// Passes the map itself, not a copy.
					mListener.onSendStatus(actionCmd, RESPONSE_SUCCESS, null, devices);
				}
			} else if (cmd.equals(ACTION_ADD_TEMPSENOR)) {
				String returnStatus = conn.getHeaderField(STATUS);
				ALog.i("returnStatus##" + returnStatus);
				// The status header carries the result code, and RESPONSE_SUCCESS is 1.
				int status = Integer.parseInt(returnStatus);
				InputStream reponse = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(reponse, "utf-8"));
				StringBuilder content = new StringBuilder();
				String temp = "";
				while (true) {
					temp = reader.readLine();
					if (temp != null)
						content.append(temp);
					else {
						break;
					}
				}
				reader.close();
				String rcvMsg = content.toString();
				ALog.i("content.toString()" + rcvMsg);
				if (rcvMsg != null) {
					// The body must parse as a JSON object even on success, or the parse-error
					// failure is reported instead.
					JSONObject object = new JSONObject(rcvMsg);
					String reason = "";
					// For codes 10 to 14 the reason is a named field of the body; for example,
					// status 11 reports its memberName. Any other code leaves the reason empty.
					switch (status) {
					case RESPONSE_SUCCESS:
						break;
					case 10:
						String uname = object.getString("uname");
						reason =uname;
						break;
					case 11:
						String memberName = object.getString("memberName");
						reason =memberName;
						break;
					case 12:
						String masterStamp = object.getString("masterStamp");
						reason = masterStamp;
						break;
					case 13:
						String houseName = object.getString("houseName");
						reason =houseName;
						break;
					case 14:
							masterStamp = object.getString("masterStamp");
						reason = masterStamp;
						break;
					}
					mListener.onSendStatus(actionCmd, status, reason, null);
			    }
			} else if (cmd.equals(ACTION_REMOVE_TEMPSENOR) || cmd.equals(ACTION_UPDATE_TEMPSENOR)) {
				String returnStatus = conn.getHeaderField(STATUS);
				ALog.i("returnStatus##" + returnStatus);
				int status = Integer.parseInt(returnStatus);
				// Only a successful remove changes the local map; a rename leaves it as it was, so
				// callers update it themselves.
				if(cmd.equals(ACTION_REMOVE_TEMPSENOR) && status == RESPONSE_SUCCESS){
					this.deleteDeviceInfo(currentDevice);
				}
				mListener.onSendStatus(actionCmd, status, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.onSendStatus(actionCmd, RESPONSE_FAILED, "解析出错", null);
		} catch (IOException e) {
			e.printStackTrace();
			mListener.onSendStatus(actionCmd, RESPONSE_FAILED, "文件下载读取失败", null);
		} finally {
			// The connection is closed on every path, including after the listener has been
			// called.
			conn.disconnect();
		}
    }
}
