package com.galnovan.boxassistant.tv.live.bean;

/**
 * One EPG event as the schedule, booking and recording lists show it. date is "yyyy-MM-dd",
 * time "HH:mm:ss" and show_time "HH:mm"; duration and pvr_duration are seconds. recordStatus is
 * 0 (none), 2 (recording) or 3 (ordered).
 */
public class EpgService {
	public String serviceName;
	public int tsID;
	public int serviceID;
	public int eventID;
	public String eventName_zh;
	public String date;
	public String time;
	public String show_time;
	public int duration;
	public int pvr_duration;
	public int recordStatus;
	public long fileLength;
	public String httpPath;
	public String localPath;
	public boolean bChecked;

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public int getTSID() {
		return tsID;
	}

	public int getServiceID() {
		return serviceID;
	}

	public int getEventID() {
		return eventID;
	}

	public int getDuration() {
		return duration;
	}

	public String getZHEventName() {
		return eventName_zh;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getHttpPath() {
		return httpPath;
	}

	public void setHttpPath(String httpPath) {
		this.httpPath = httpPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setRecordStatus(int recordStatus) {
		this.recordStatus = recordStatus;
	}

	@Override
	public String toString() {
		return tsID + "/" + serviceID + "/" + eventID + " " + date + " " + time + " " + eventName_zh + " status=" + recordStatus;
	}
}
