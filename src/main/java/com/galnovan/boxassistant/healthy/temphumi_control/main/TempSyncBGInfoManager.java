/*
 * Base for the cloud sync managers: it defines the command names, header names and result codes,
 * and it holds the mutable request fields (actionCmd, message) that subclasses set before sending.
 * Helpers read the login account, token, role, current house and target box from the app's
 * managers for use in query strings. uploadMessage POSTs to the URL in message and passes the
 * connection, or null on failure, to a callback.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public abstract class TempSyncBGInfoManager {
	/**
	 * Prefix that a subclass looks for in returned stamps before splitting off the ID.
	 */
	public static final String DEVICE_TYPE = "tctb-";
	public static final String ACTION_ADD_TEMPSENOR = "action_add_tempsenor";
	public static final String ACTION_REMOVE_TEMPSENOR = "action_remove_tempsenor";
	public static final String ACTION_UPDATE_TEMPSENOR = "action_update_tempsenor";
	public static final String ACTION_QUERY_ALL_TEMPSENORS = "action_query_all_tempsenors";
	public static final String ACTION_QUERY_ALL_SHOPINFOS = "action_query_all_shopinfos";
	public static final String ACTION_UPLOAD_DEVICE_DATA = "action_upload_device_data";
	public static final String ACTION_QUERY_DEVICE_DATA = "action_query_device_data";
	
	//添加
	public static final String ACTION_ADD_ALARM_NOTIFY_USERS = "action_add_alarm_notify_user";
	public static final String ACTION_UPDATE_ALARM_NOTIFY_USER = "action_update_alarm_notify_user";
	public static final String ACTION_DEL_ALARM_NOTIFY_USER = "action_del_alarm_nofity_user";
	//查询所有通知用户
	public static final String ACTION_QUERY_ALLALARM_NOTIFY_USERS = "action_query_all_alarm_notify_user";
	
	public static final int RESPONSE_SUCCESS = 1;
	public static final int RESPONSE_FAILED = 0;
	/**
	 * Same value as RESPONSE_FAILED.
	 */
	public static final int ACTION_QUERY_AUTH_FAILD = 0;
	public static final String STATUS = "status";
	public static final String AUTH = "auth";
	//post message cmd 
	public String  actionCmd;
	public int role ;
	public String unioAccount;
	public String unioToken;
	public String message;
	public String sendMessageStream;
	
	public String getUnioAccount() {
		unioAccount = CloudCommunicateManager.getInstance().currentLoginAccount();
		// Encoded because it goes into a query string; a null account becomes an empty string.
		unioAccount = this.convertDataEncode(unioAccount);
		return unioAccount;
	}
	
	public String getUnioToken() {
		// Unlike the account, the token is returned without URL encoding.
		unioToken = UserAccountManager.getInstance().password(CloudCommunicateManager.getInstance().currentLoginAccount());
		return unioToken;
	}
	
	public int getRole(){
		role = UserAccountManager.getInstance().getAccount().role;
		return role;
	}
	
	public int getHid(){
		return UserAccountManager.getInstance().getAccount().getCurrentHouse().id;
	}
	
	public String getmaskStamp(){
		BoxInfo box = ConnectionManager.getInstance().getTarget();
		// Returns null when no target box is connected.
		return box == null ? null:"stb-"+ConnectionManager.getInstance().getTarget().boxNum;
	}
	
	/**   
	 * 以POST方式发送请求
	 */ 
	public void uploadMessage(IBuildTempResponseListener mResponseListener) {
			try {
				// A null message sends nothing and never calls the listener.
				if(message != null){
					// Only raw spaces are escaped; text already passed through convertDataEncode
					// carries "+" instead of spaces.
					String urlStr = message.replaceAll(" ", "%20");
					URL url = new URL(urlStr);
					// The token value is masked in the log.
					ALog.i("uploadMessage urlStr##"+urlStr.replaceAll("token=[^&]*", "token=***"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(false);
					// Only a connect timeout of 6000 ms is set; reads have none.
					conn.setConnectTimeout(6000);
					// All parameters travel in the query string; no request body is written.
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setRequestProperty("Content-Type","text/plain");
		            conn.setRequestProperty("Charset", "utf-8");
					conn.connect();
					ALog.i("actionCmd" + actionCmd);
					mResponseListener.buildResponseData(conn);
				}
			} catch (Exception e) {
				// Exceptions thrown by the listener itself also land here, so buildResponseData
				// can be called a second time, with null.
				e.printStackTrace();
				ALog.i("手机端连接失败了" + e.getMessage());
				mResponseListener.buildResponseData(null);
			}
	} 
	
	/**
	 * Applies UTF-8 form encoding, so "a b" becomes "a+b"; null input gives an empty string.
	 */
	public  String convertDataEncode(String name){
	    String newContentInfo = "";
        if(name != null){
	    	try {
				newContentInfo= URLEncoder.encode(name,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        return newContentInfo;
	}
}
