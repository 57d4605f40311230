/*
 * Holds what the door-sensor managers share: the RESPONSE_ result codes and ACTION_ command
 * strings that operateDevice and its listeners compare, account and box lookups from the account
 * and connection singletons, URL encoding, and a POST sender. uploadMessage sends whatever message
 * holds, so a subclass must set message, and the actionCmd it logs, before calling it. Some
 * getters also store what they read in public fields, and getUnioToken looks up the password for
 * the value that getUnioAccount last stored.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * @todo BlueToothDevice 接口管理操作类
 */

public abstract class UploadDoorInfoManager {

	/**
	 * Result codes passed to listeners: 1 is success, and each other value is a kind of failure.
	 */
	public static final int RESPONSE_FAILED = 0;
	public static final int RESPONSE_SUCCESS = 1;
	public static final int RESPONSE_FAILED_CONNECT_STB = 2;
	public static final int RESPONSE_FAILED_NET_ERROR = 3;
	public static final int RESPONSE_FAILED_AUTH = 4;
	public static final int RESPONSE_FAILED_PARSE_ERROR = 5;
	public static final int ACTION_QUERY_AUTH_FAILD = 0;

	public static final String STATUS = "status";
	public static final String AUTH = "auth";

	public static final String ACTION_REMOVE_DOORSENOR = "action_remove_doorsenor";
	public static final String ACTION_UPDATE_DOORSENOR = "action_update_doorsenor";
	public static final String ACTION_ADD_DOORSENOR = "action_add_doorsenor";
	public static final String ACTION_QUERY_ALL_DOORSENORS = "action_query_all_doorsenors";

	public static final String ACTION_QUERY_ALL_SHOPINFOS = "action_query_all_shopinfos";
	public static final String ACTION_QUERY_DEVICE_DATA = "action_query_device_data";

	public static final String ACTION_UPLOAD_DEVICE_DATA = "action_upload_device_data";
	public static final String ACTION_QUERY_ALLALARM_NOTIFY_USERS = "action_query_all_alarm_notify_user";
	public static final String ACTION_UPDATE_ALARM_NOTIFY_USER = "action_update_alarm_notify_user";
	public static final String ACTION_ADD_ALARM_NOTIFY_USERS = "action_add_alarm_notify_user";
	public static final String ACTION_DEL_ALARM_NOTIFY_USER = "action_del_alarm_nofity_user";

	public static final String DEVICE_TYPE = "doors-";

	public String unioAccount;
	public String unioToken;
	public int role;

	public String actionCmd;
	public String message;
	public String sendMessageStream;

	/**
	 * Stores the raw account in unioAccount but returns it URL-encoded; call it before
	 * getUnioToken, which reads that field.
	 */
	public String getUnioAccount() {
		unioAccount = CloudCommunicateManager.getInstance().currentLoginAccount();
		return convertDataEncode(unioAccount);
	}

	public String getUnioToken() {
		unioToken = UserAccountManager.getInstance().password(unioAccount);
		return unioToken;
	}

	public int getRole() {
		// 查询用户当前的权限
		role = UserAccountManager.getInstance().getAccount().role;
		return role;
	}
	public int getHid(){
		//获取当前房子Id
		return UserAccountManager.getInstance().getAccount().getCurrentHouse().id;
	}

	/**
	 * Drops the first three characters of the last connected box id; a null or empty id gives
	 * null, which operateDevice treats as not connected.
	 */
	public String getmaskStamp() {
		String boxId = ConnectionManager.getInstance().getLastConnectedBoxId();
		String boxNum = null;
		if (boxId != null && !boxId.equals("")) {
			boxNum = boxId.substring(3, boxId.length());

		}
		return boxNum;
	}

	public void uploadMessage(IBuildDoorResponseListener mResponseListener) {

		try {
			if (this.message != null) {
				// message is used as the full URL, with only spaces escaped to %20.
				String urlStr = message.replaceAll(" ", "%20");
				URL url = new URL(urlStr);
				ALog.i("uploadMessage urlStr##" + urlStr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(6000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Content-Type", "text/plain");
				conn.setRequestProperty("Charset", "utf-8");
				conn.connect();
				ALog.i("actionCmd" + actionCmd);
				// The listener gets the opened connection to read the reply; any exception,
				// including a connect that exceeds the 6000 ms timeout, hands it null instead.
				mResponseListener.buildResponseData(conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mResponseListener.buildResponseData(null);
		}

	}

	/**
	 * Returns "" for null input or when UTF-8 encoding fails; e.g. "a b" encodes to "a+b".
	 */
	public String convertDataEncode(String name) {
		String newContentInfo = "";
		if (name != null) {
			try {
				newContentInfo = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return newContentInfo;
	}

}
