/*
 * One reminder, made of an image path, a text, a time string and an enabled flag. Instances sort
 * by their time strings, compared through the values Utils.getAllInSecond returns for each.
 */
package com.galnovan.boxassistant.healthy.bpm;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.utils.Utils;

public class ReminderInfo  implements Comparable {
	private String albumPath;
	private String reminderStr;
	private String reminderTime;
	private boolean bEnable;

	/**
	 * Defaults to a text asking the user to measure blood pressure on time, 08:00 and enabled.
	 */
	public ReminderInfo(){
		reminderStr = "请按时测量血压";
		reminderTime = "08:00";
		bEnable = true;
	}
	
	/**
	 * bEnable is not set here, so it stays false.
	 */
	public ReminderInfo(String album_path,String reminder_info,String reminder_time){
		this.albumPath = album_path;
		this.reminderStr = reminder_info;
		this.reminderTime = reminder_time;
	}	
	
	public void setEnable(boolean enable) {
		ALog.i("set enable is :" + enable);
		this.bEnable = enable;
	}
	
	public boolean getEnable() {
		return this.bEnable;
	}
	public void setAlbumPath(String path) {
		this.albumPath = path;
	}
	
	public String getAlbumPath() {
		return this.albumPath;
	}
	
	public void setReminderStr(String str) {
		this.reminderStr = str;
	}
	
	public String getReminderStr() {
		return this.reminderStr;
	}
	
	public void setReminderTime(String time) {
		this.reminderTime = time;
	}
	
	public String getReminderTime() {
		return this.reminderTime;
	}
	public void description() {
		ALog.i("albumPath :" + albumPath +"reminer info:" + reminderStr + "time:" + reminderTime);
	}
	@Override
	public int compareTo(Object another) {
		int ret = -1;
		if(another instanceof ReminderInfo) {
			int selfTime = 0,anotherTime = 0;
			ReminderInfo reminder =  (ReminderInfo) another;
			selfTime = Utils.getAllInSecond(this.getReminderTime());
			anotherTime = Utils.getAllInSecond(reminder.getReminderTime());
			if(selfTime > anotherTime) {
				ret = 1;
			} else if(selfTime == anotherTime) {
				ret = 0;
			}
		}
		return ret;
	}
}
