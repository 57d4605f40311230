/*
 * Fetches app lists and app details from a remote open API over HTTP and passes the parsed results
 * to listener callbacks. Each request method stores its URL, item window and listener in instance
 * fields and then starts a worker thread. That thread runs httpGet, then readResponseContent, then
 * a parse method, then calls the listener, and finally shuts the client down. Because the worker
 * reads these shared fields, starting another request on the same instance overwrites the settings
 * of one that is still running.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.utils.SimpleJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class DBOpenApi{
	final static String API_BASE_URL = "http://down.znds.com/openapi/";
	/**
	 * These are endpoint names appended to the base URL; the constants below are query strings
	 * passed in as subType.
	 */
	public final static String API_HOT = "hot.php";
	public final static String API_LIST = "list.php";
	public final static String API_TJ = "tjlist.php";
	public final static String API_SOU = "sou.php";
	
	public final static String RANDING_HOT = "modid=1";
	public final static String RANDING_NEWEST = "modid=2";
	public final static String RANDING_ADMIRED = "modid=3";
	
	public final static String TJID_NECESSARY = "id=3";
	public final static String TJID_MONTHPICK = "id=4";
	
	public final static String MODID_VOD = "modid=9";
	public final static String MODID_TOOL = "modid=6";
	public final static String MODID_ENTMNT = "modid=3";
	public final static String MODID_LIFE = "modid=4";
	public final static String MODID_EDU = "modid=5";
	public final static String MODID_LIVE = "modid=8";
	
	public final static String MODID_GAME_LEISURE = "modid=14";
	public final static String MODID_GAME_CHESS = "modid=15";
	public final static String MODID_GAME_ADVENTURE = "modid=16";
	public final static String MODID_GAME_SPORTS = "modid=17";
	public final static String MODID_GAME_RC = "modid=18";
	public final static String MODID_GAME_MOUSE = "modid=19";
	public final static String MODID_GAME_HANDHELD = "modid=20";
	
	final int http_connect_timeout = 15000;
	int request_cnt = 10;
	boolean canceled = false;
	
	HttpClient client;
	
	/**
	 * This is the number of items per server page; requestAppList uses it to map absolute item
	 * positions onto a single page.
	 */
	final int count_pre_page = 20;
	int start;
	int end;
	String url;
	AppBriefListener briefListener;
	AppDetailListener detailListener;
	
	public DBOpenApi()
	{}
	
	public void requestAppList(String apiType,String subType, int start, int end, AppBriefListener listener)
	{
		// request_cnt also sizes the response buffer, and a zero or negative range starts no
		// request at all.
		request_cnt = end - start;
		if(request_cnt > 0)
		{
			briefListener = listener;
			// Only one page is fetched, the one that contains start. For example, start 25 and end
			// 40 give page 2, this.start 5, and this.end 40 % 20 = 0, which is raised to 20, so
			// items 5 to 19 of page 2 are kept. A range that crosses a page boundary is cut at the
			// end of that page.
			int page = start / count_pre_page + 1;
			this.start = start % count_pre_page;
			this.end = end % count_pre_page;
			if(this.end <= this.start)
				this.end = count_pre_page;
			url = API_BASE_URL + apiType + "?" + subType + "&page=" + page;
			Thread th = new Thread(requestBriefRun);
			th.setName("DBOpenApiHttpGet Brief");
			th.start();
		}	
	}
	
	public void requestAppListByKeyword(String kw,int page,AppBriefListener listener)
	{
		if(kw != null)
		{
			start = 0;
			end = count_pre_page;
			briefListener = listener;
			url = API_BASE_URL + API_SOU + "?kw="+ kw + "&page="+page;
			Thread th = new Thread(requestBriefRun);
			th.setName("DBOpenApiHttpGet Brief(sou)");
			th.start();
		}	
	}
	
	public void requestAppDetail(AppBrief brief, AppDetailListener listener)
	{
		detailListener = listener;
		// The detail URL is taken unchanged from the brief's view field.
		url = brief.view;
		Thread th = new Thread(requestDetailRun);
		th.setName("DBOpenApiHttpGet Detail");
		th.start();
	}
	
	public void closeRequest()
	{
		// Nothing in this class clears the flag, so after closing, httpGet on this instance makes
		// no attempts and returns null.
		canceled = true;
		httpClose();
	}
	
	Runnable requestBriefRun = new Runnable(){

		@Override
		public void run() {
			ArrayList<AppBrief> briefs = null;
			HttpResponse httpResponse = httpGet();
			if(httpResponse != null){
				StringBuffer response = readResponseContent(httpResponse);
				if(response != null){
					briefs = parseAppBrief(response);
				}
			}
			// The listener runs on this worker thread and receives null when the request or the
			// read failed.
			if(briefListener != null)
				briefListener.OnBriefRequestFinished(briefs);
			httpClose();
		}
		
	};
	
	Runnable requestDetailRun = new Runnable(){

		@Override
		public void run() {
			AppDetail detail = null;	
			HttpResponse httpResponse = httpGet();
			if(httpResponse != null){
				StringBuffer response = readResponseContent(httpResponse);
				if(response != null){
					detail = parseAppDetail(response);
				}
			}
			if(detailListener != null)
				detailListener.OnDetailRequestFinished(detail);
			httpClose();
		}
		
	};
	
	HttpResponse httpGet()
	{
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		int try_cnt = 0;
		// There are up to 10 attempts. A non-200 status, a timeout, an I/O error or a state error
		// makes the attempt fail, and it is retried. Every attempt, including a successful one, is
		// followed by a 700 ms pause.
		while(httpResponse == null && canceled == false && try_cnt < 10)
		{
			try{
				if(httpClient != null)
					httpClient.getConnectionManager().shutdown();
				httpClient = new DefaultHttpClient();
				// The client is kept in the shared field so that httpClose, called by closeRequest
				// from another thread, can shut down the call in progress.
				client = httpClient;
				httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,http_connect_timeout);  
				httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, http_connect_timeout);
				HttpGet httpGet = new HttpGet(url);
				httpResponse = httpClient.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode()!= HttpStatus.SC_OK){
					ALog.i("DBOpenApi","http response status != SC_OK, status="+httpResponse.getStatusLine().getStatusCode());
					httpResponse = null;		
				}
			}catch(ConnectTimeoutException e){
				httpResponse = null;		
				ALog.i("DBOpenApi","http get: "+e);
			}catch(IOException e){
				httpResponse = null;		
				ALog.i("DBOpenApi","http get: "+e);
			}catch(IllegalStateException e){
				httpResponse = null;		
				ALog.i("DBOpenApi","http get: "+e);
			}
			try {
				Thread.sleep(700);
			} catch (Exception e) {}
			try_cnt++;
		}
		return httpResponse;	
	}
	
	StringBuffer readResponseContent(HttpResponse response)
	{
		StringBuffer sb = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String strLine;
			// The capacity is only a size hint of about 250 characters per requested item. Lines
			// are joined with no separator between them.
			sb = new StringBuffer(request_cnt * 250);
			while((strLine = reader.readLine()) != null){
				sb.append(strLine);
			}

		} catch (IllegalStateException e) {
			sb = null;
			ALog.i("DBOpenApi","readResponse: "+e);
		} catch (IOException e) {
			sb = null;
			ALog.i("DBOpenApi","readResponse: "+e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {				
			}
		}
		return sb;
	}
	
	/**
	 * Synchronized so that the worker's final close and closeRequest do not both shut down the
	 * same client.
	 */
	synchronized void httpClose()
	{
		if(client != null){
			client.getConnectionManager().shutdown();
			client = null;
		}
	}
	
	ArrayList<AppBrief> parseAppBrief(StringBuffer jsonStr)
	{
		ArrayList<AppBrief> briefs = new ArrayList<AppBrief>();
		SimpleJson json = new SimpleJson(jsonStr);
		SimpleJson.JsonKeyValue kv;
		AppBrief b;
		int current = 0;
		// Only numeric top-level keys count as items. current indexes those keys, and only items
		// in [start, end) are copied.
		while((kv = json.getNextKeyValue())!=null){
			if(isDecimalInt(kv.key)){
				if(start <= current && current < end)
				{
					SimpleJson briefjson = new SimpleJson(kv.val);
					SimpleJson.JsonKeyValue bk;
					b = new AppBrief();
					while((bk = briefjson.getNextKeyValue())!=null){
						try{
							// Each nested key is copied by reflection into the AppBrief field of
							// the same name. A key with no matching field throws, the error is
							// logged, and only that key is skipped.
							Field f = AppBrief.class.getDeclaredField(bk.key);
							if(f!=null){
								f.set(b, bk.val);
							}
						}catch(Exception e){
							ALog.i("DBOpenApi","SimpleJson ParseBrief: "+e);
						}
					}
					briefs.add(b);
				}
				current++;
				if(current >= end)
					return briefs;
			}
		}
		return briefs;
	}
	
	AppDetail parseAppDetail(StringBuffer jsonStr)
	{
		AppDetail detail = new AppDetail();
		SimpleJson json = new SimpleJson(jsonStr);
		SimpleJson.JsonKeyValue kv;
		while((kv = json.getNextKeyValue())!=null){
			try{
				// This is the same reflective copy as for briefs: each top-level key fills the
				// AppDetail field of that name when one exists.
				Field f = AppDetail.class.getDeclaredField(kv.key);
				if(f!=null){
					f.set(detail, kv.val);
				}
			}catch(Exception e){
				ALog.i("DBOpenApi","SimpleJson ParseDetail: "+e);
			}
		}
		return detail;
	}
		
	boolean isDecimalInt(String str)
	{
		boolean rslt = true;
		try{
			// Any string that Integer.parseInt accepts counts, including one with a leading minus
			// sign such as "-1".
			Integer.parseInt(str);
		}catch(Exception e){
			rslt = false;
		}
		return rslt;
	}

}
