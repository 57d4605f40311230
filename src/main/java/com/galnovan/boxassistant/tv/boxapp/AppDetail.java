/*
 * Holds one app's detail fields as strings, with two cached conversions: a readable last-update
 * date and an integer version code.
 */
package com.galnovan.boxassistant.tv.boxapp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppDetail {
	public String appid;
	public String downurl;
	public String appsize;
	public String appver;
	public String score;
	public String lastapp;
	
	public String apptitle;
	public String packname;
	public String appico;
	public String piclist;
	public String appcode;
	public String summary;
	public String downnum;

	@Override
	public String toString() {
		return 
				"AppDetail:{\n" +
				"\tappid:" + appid +"\n"+
				"\tdownurl:" + downurl +"\n"+
				"\tappsize" + appsize +"\n"+
				"\tappver:" + appver +"\n"+
				"\tscore:" + score +"\n"+
				"\tlastapp:" + lastapp +"\n"+
				"\tsummary:" + summary +"\n"+
				"}";
	}
	
	private String lastappReadable;
	/**
	 * Returns "" for a missing value and the raw string if it has any non-digit. An all-digit
	 * value is read as seconds since the epoch, multiplied by 1000 to milliseconds and formatted
	 * as yyyy-MM-dd in the default time zone. The result is cached.
	 */
	String getReadableLastDate() {
		if (lastapp == null || lastapp.length() == 0)
			return "";
		
		if (lastappReadable != null)
			return lastappReadable;
		
		char cs[] = lastapp.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] < '0' || cs[i] > '9') {
				lastappReadable = lastapp;
				return lastappReadable;
			}
		}
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(Long.parseLong(lastapp) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		lastappReadable = sdf.format(cal.getTime());
		return lastappReadable;
	}
	
	private int versionCode;
	/**
	 * 0 also means "not yet parsed", so a null or non-numeric appcode leaves 0 and is parsed again
	 * on every call.
	 */
	int getVersionCode() {
		if (versionCode != 0)
			return versionCode;
		
		try {
			versionCode =Integer.parseInt(appcode);
		} catch (Exception e) {}
		
		return versionCode;
	}
}
