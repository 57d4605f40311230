/*
 * Holds a serializable reminder, made of text, a time value and an enabled flag, so it can be
 * passed in a Bundle. The no-arg constructor sets default prompt text and enables the reminder.
 * The two-argument constructor leaves bEnable false.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import java.io.Serializable;

public class ScaleReminderInfo implements Serializable {	
	private static final long serialVersionUID = 1L;		
	private String reminderStr;
	private long mReminderTime;

	public ScaleReminderInfo() {
		this.reminderStr = "记得按时测量，关注身体变化";
		this.bEnable = true;
	}

	/**
	 * bEnable is not set here and keeps its default of false.
	 */
	public ScaleReminderInfo(String remindStr, long reminderTime) {
		this.reminderStr = remindStr;
		this.mReminderTime = reminderTime;
	}
	/**
	 * Enabled state; SettingFragment reads it to choose between the "on" and "off" status text.
	 */
	private boolean bEnable;

	public boolean isbEnable() {
		return bEnable;
	}

	public void setbEnable(boolean bEnable) {
		this.bEnable = bEnable;
	}

	public void setReminderStr(String str) {
		this.reminderStr = str;
	}

	public String getReminderStr() {
		return this.reminderStr;
	}
	

	public long getmReminderTime() {
		return mReminderTime;
	}

	public void setmReminderTime(long mReminderTime) {
		this.mReminderTime = mReminderTime;
	}

	@Override
	public String toString() {
		return "ReminderInfo [reminderStr=" + reminderStr + ", mReminderTime="
				+ mReminderTime + ", bEnable=" + bEnable + "]";
	}	
}
