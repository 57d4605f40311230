/*
 * Keeps one shared in-memory record of alarm length, status and DoorAlarm state, reached through
 * getInstance. getInstance creates the instance on its first call and returns it afterwards,
 * though the public constructor also allows separate instances.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean;

public class TXSafeMemoryChahe {
	private  String alarmLength;
	private  String status;
	private  DoorAlarm alarmStatus;
	private  static TXSafeMemoryChahe safe;
	 public TXSafeMemoryChahe() {
		
	}
	public static TXSafeMemoryChahe getInstance(){
		 if(safe==null){
			 safe=new TXSafeMemoryChahe();
		}
		return safe;
	}


	public String getAlarmLength() {
		return alarmLength;
	}
	public void setAlarmLength(String alarmLength) {
		this.alarmLength = alarmLength;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public DoorAlarm getAlarmStatus() {
		return alarmStatus;
	}


	public void setAlarmStatus(DoorAlarm alarmStatus) {
		this.alarmStatus = alarmStatus;
	}
	 
}
