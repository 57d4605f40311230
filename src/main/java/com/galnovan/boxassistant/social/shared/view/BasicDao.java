/*
 * Posts one URL-encoded form to the shared server URL and reports the outcome to a single
 * listener. HttpPostData builds the action and value pair from the type and runs the request on
 * the calling thread. It then parses a JSON status from a 200 reply and passes type, status and
 * message to the listener. On a success status, it reads a picture URL from that reply and hands
 * it to the image downloader.
 */
package com.galnovan.boxassistant.social.shared.view;

import com.galnovan.boxassistant.ALog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicDao {
	private String sharedUrl;
	private ResponseResultListener listener;

	public BasicDao() {

	}

	/**
	 * Reads the URL constant again on every call and caches it in the field.
	 */
	public String getSharedUrl() {
		sharedUrl = SharedConst.SHARED_URL;
		ALog.i(sharedUrl);
		return sharedUrl;
	}

	/**
	 * Returns the reply body after a 200, or "error" on any failure. That includes a 200 whose
	 * body is not JSON or lacks an int status, which lands in the generic catch.
	 */
	public String HttpPostData(int type, String obj) {
		int responseStatus = 0;
		String strResult = "";
		// 创建HttpPost对象
		HttpPost httpRequest = new HttpPost(getSharedUrl());
		// 创建NameValuePair对象存放请求参数
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Type LOGIN with obj "abc" sends action=q&vcode=abc. Any other type sends
		// action=r&data=abc.
		String key = type == SharedConst.LOGIN ? "q" : "r";
		String valueKey = type == SharedConst.LOGIN ? "vcode" : "data";
		list.add(new BasicNameValuePair("action", key));
		list.add(new BasicNameValuePair(valueKey, obj));
		// A new client is made for each call, and the finally block shuts its connection manager
		// down whether the request succeeds or throws.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			// 发送请求并获得返回码
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				ALog.i("HttpPostData--strResult:" + strResult);
				JSONObject object = new JSONObject(strResult);
				responseStatus= object.getInt("status");
				// The listener always hears the status before any picture download starts. Only
				// LOGIN_SUCCESS and REGIST_SUCCESS start a download.
				listener.Result(type,responseStatus, strResult);
				if(responseStatus ==SharedConst.LOGIN_SUCCESS||responseStatus==SharedConst.REGIST_SUCCESS){
					loadImage(strResult);
				}
			} else {
				ALog.i("Error Response:" + httpResponse.getStatusLine().toString());
				// The status passed here is still 0, because no reply was parsed.
				listener.Result(type, responseStatus, "httpResponse params error");
				strResult = "error";
			}
		} catch (ConnectTimeoutException e) {
			// Every failure to reach or read from the server reports status OTHER.
			listener.Result(type, SharedConst.OTHER, "connect time out");
			e.printStackTrace();
			strResult = "error";
		} catch (ClientProtocolException e) {
			listener.Result(type,SharedConst.OTHER, "ClientProtocol params error");
			e.printStackTrace();
			strResult = "error";
		}catch (IOException e) {
			listener.Result(type,SharedConst.OTHER, "IO params error");
			e.printStackTrace();
			strResult = "error";
		}
		catch (Exception e) {
			listener.Result(type,SharedConst.OTHER, "params error");
			strResult = "error";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;

	}
	/**
	 * Parses the reply a second time for picurl. A missing key is caught here, so the listener has
	 * already heard of success but no download starts.
	 */
	private void loadImage(String context){
		ALog.i("showShare--context" + context);
		try {
			JSONObject jsonObjectTemp = new JSONObject(context);
			String picurl = jsonObjectTemp.getString("picurl");
			UpdateImage.getInstance().downloadImage(picurl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void setListener(ResponseResultListener listener) {
		this.listener = listener;
	}

	public interface ResponseResultListener {
		public void Result(int type, int status, String message);
	}

}
