/*
 * Fetches weather for a city name. getRequest builds query parameters, net sends them over HTTP
 * and returns the response body as one string, and parseResultJson walks result.data into
 * realtime, pm25 and forecast parts. Each part parser catches JSONException and yields null for
 * its own part, so a failure in one part does not stop the others. The nested static classes only
 * hold the parsed strings.
 */
package com.galnovan.boxassistant.utils;

import com.galnovan.boxassistant.ALog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtil{
	//配置您申请的KEY
	public static final String APPKEY ="YOUR_APP_KEY";
	//1.实时天气
	/**
	 * 实时天气结构
	 */
	public static class RealTimeWeather {
		/**
		 * Filled from the realtime object's date, week and moon keys.
		 */
		public DateInfo dateInfo;
		public String city;
		public String time;
		public Weather weather;
	}
	
	/**
	 * 天气详细结构
	 */
	public static class Weather {
		public String temperature;
		public String humidity;
		public String info;
		public Wind wind;
	}
	
	/**
	 * 天气预报，包括一天的天气日前、日夜间概要情况、气温、风向、风力等情况
	 */
	public static class WeatherForecast{
		public DateInfo dateInfo;
		public Weather nightWeather;
		public Weather dayWeather;
		public Weather dawnWeather;
	}
	
	/**
	 * 天气里: 风向风力
	 */
	public static class Wind {
		public String windDirect;
		public String windPower;
	}
	
	/**
	 * 天气日期
	 */
	public static class DateInfo {
		public String date;
		public String week;
		public String lunar;
	}
	
	public static class PM25 {
		public String dateTime;
		public String curPm;
		public String pm25;
		public String pm10;
		public String level;
		public String quality;
		public String desc;
	}
	
	
	public static class WeatherDataInfo {
		public RealTimeWeather realTimeWeather;
		public PM25 pm25;
		public ArrayList<Weather> weatherForecast;
		public Wind wind;
	}
	

	
	/**
	 * realtime实时天气json解析
	 * 
	 * @param jsonfObject
	 * @return 解析失败时返回 null
	 */
	private static Weather parseRealTimeWeatherJson(JSONObject jsonfObject) {
		// Any missing key throws JSONException, so the caller gets null rather than a partly
		// filled Weather.
		if (jsonfObject != null) {
			try {
				Weather weatherDt = new Weather();
				weatherDt.temperature = jsonfObject.getString("temperature");
				weatherDt.humidity = jsonfObject.getString("humidity");
				weatherDt.info = jsonfObject.getString("info");
				return weatherDt;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * realtime实时风向风力json解析
	 * 
	 * @param jsonfObject
	 * @return 解析失败时返回 null
	 */
	private static Wind parseRealTimeWindJson(JSONObject jsonfObject) {
		if (jsonfObject != null) {
			try {
				Wind wind = new Wind();
				wind.windDirect = jsonfObject.getString("direct");
				wind.windPower = jsonfObject.getString("power");
				return wind;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * realtime实时天气json解析
	 * 
	 * @param jsonfObject
	 * @return 解析失败时返回 null
	 */
	private static RealTimeWeather parseRealTimeJson(JSONObject jsonfObject) {
		if (jsonfObject != null) {
			try {
				RealTimeWeather realWeatherDt = new RealTimeWeather();
				realWeatherDt.dateInfo = new DateInfo();
				realWeatherDt.city = jsonfObject.getString("city_name");
				realWeatherDt.time = jsonfObject.getString("time");
				realWeatherDt.dateInfo.date = jsonfObject.getString("date");
				realWeatherDt.dateInfo.week = jsonfObject.getString("week");
				realWeatherDt.dateInfo.lunar = jsonfObject.getString("moon");
				// Weather must be parsed first because the wind is stored inside it.
				realWeatherDt.weather = parseRealTimeWeatherJson(jsonfObject.getJSONObject("weather"));
				/**
				 * 不要直接调用realWeatherDt.weather.wind会抛 NullPointerException
				 * 异常
				 */
				if (realWeatherDt.weather != null) {
					// The wind data is read from the "wind" object next to "weather" in realtime,
					// not from inside it.
					realWeatherDt.weather.wind = parseRealTimeWindJson(jsonfObject.getJSONObject("wind"));
				}
				return realWeatherDt;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static PM25 parsePM25Json(JSONObject pm25JsonObject) {
		if (pm25JsonObject != null) {
			try {
				PM25 pm25 = new PM25();
				pm25.dateTime = pm25JsonObject.getString("dateTime");
				// With org.json, getJSONObject throws when the key is absent, so a missing "pm25"
				// sub-object makes this whole method return null.
				JSONObject pm25Obj = pm25JsonObject.getJSONObject("pm25");
				if(pm25Obj != null){
					pm25.curPm = pm25Obj.getString("curPm");
					pm25.pm25 = pm25Obj.getString("pm25");
					pm25.pm10 = pm25Obj.getString("pm10");
					pm25.level = pm25Obj.getString("level");
					pm25.quality = pm25Obj.getString("quality");
					// The source key is "des", not "desc".
					pm25.desc = pm25Obj.getString("des");
				}
				return pm25;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 解析天气预报
	 * 
	 * @param weatherJsonArray
	 * @return
	 */
	private static ArrayList<Weather>  parseWeatherForecast(JSONArray weatherJsonArray) {
		return null;
	}
	
	/**
	 * dataInfo is created before its fields are parsed. If "weather" is missing, the exception
	 * comes after realtime and pm25 are set, so a partly filled object is still returned.
	 */
	private static WeatherDataInfo parseResultJson(JSONObject resultJsonObj) {
		WeatherDataInfo dataInfo = null;
		try {
			JSONObject result = resultJsonObj.getJSONObject("result");
			if (result != null) {
				JSONObject data = result.getJSONObject("data");
				if (data != null) {
					dataInfo = new WeatherDataInfo();
					dataInfo.realTimeWeather = parseRealTimeJson(data.getJSONObject("realtime"));
					dataInfo.pm25 = parsePM25Json(data.getJSONObject("pm25"));
					dataInfo.weatherForecast = parseWeatherForecast(data.getJSONArray("weather"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return dataInfo;
	}

	public static WeatherDataInfo getRequest(String cityName) {
		WeatherDataInfo dataInfo = null;
		String result =null;
		String url ="http://op.juhe.cn/onebox/weather/query";//实时天气请求地址
		Map<String, Object> params = new HashMap<String, Object>();//请求参数
		params.put("cityname",cityName);//要查询的城市，如：温州、上海、北京
		params.put("key",APPKEY);//应用APPKEY(应用详细页查询)
		
		try {
			result =net(url, params, "GET");
			if(result != null){
			JSONObject object = new JSONObject(result);
			// getInt throws when error_code is absent or not numeric; the catch below then leaves
			// the result null.
			if(object.getInt("error_code")==0){
				dataInfo = parseResultJson(object);
			}else{
				ALog.e(object.get("error_code")+":"+object.get("reason"));
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataInfo;
	}
	
	//聚合数据公共接口请求类
	public static final String DEF_CHATSET = "UTF-8";
	/**
	 * Both timeouts are in milliseconds, so each is 30 seconds.
	 */
	public static final int DEF_CONN_TIMEOUT = 30000;
	public static final int DEF_READ_TIMEOUT = 30000;
	
	/**
	 * A null or "GET" method puts the encoded parameters in the query string; any other method
	 * sends a POST. Returns null when an IOException occurs while connecting or reading.
	 */
	public static String net(String strUrl, Map<String, Object> params, String method) throws Exception {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		String rs = null;
		try {
			StringBuffer sb = new StringBuffer();
			String _url = null;
			if (method == null || method.equals("GET"))
				_url = strUrl + "?" + urlencode(params);
			else
				_url = strUrl;
			URL url = new URL(_url);
			conn = (HttpURLConnection) url.openConnection();
			if (method == null || method.equals("GET"))
				conn.setRequestMethod("GET");
			else {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
			}
			conn.setUseCaches(false);
			conn.setConnectTimeout(DEF_CONN_TIMEOUT);
			conn.setReadTimeout(DEF_READ_TIMEOUT);
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			// The body is written only when method is exactly "POST"; any other non-GET value
			// still sends a POST but with no body.
			if (params != null && "POST".equals(method)) {
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(urlencode(params));
			}
			InputStream is = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is, DEF_CHATSET));
			String strRead = null;
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// newlines.
			while ((strRead = reader.readLine()) != null) {
				sb.append(strRead);
			}
			rs = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing happens in finally, and an IOException from close propagates because the
			// method declares Exception.
			if (reader != null)
				reader.close();
			if (conn != null)
				conn.disconnect();
		}
		return rs;
	}

	/**
	 * Keys are appended as they are, while values are turned into strings and URL-encoded; every
	 * pair, including the last, ends with '&'. For example, {a="b c"} gives "a=b+c&". Pair order
	 * follows the map's iteration order.
	 */
	public static String urlencode(Map<String,?> data) {
		if(data==null) return null;
		StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, ?> i : data.entrySet()) {
			try {
				sb.append(i.getKey()).append("=").append(URLEncoder.encode(i.getValue()+"","UTF-8")).append("&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
