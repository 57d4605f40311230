/*
 * Models a door-contact device and keeps its recent alarm events both as a flat list and grouped
 * by day. Connection, pairing, firmware and charging fields are plain getters and setters.
 * parseInfo rebuilds both collections from a server JSON reply, while addAnRecord prepends live
 * events to the flat list only. As a result, groupInfo reflects just the last parse.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoorDevice extends Device{
public DoorDevice(){
	// Every instance is tagged with the equipment type doors, which getEqptType reports.
	eqptType="doors";
}
	private String mac;
	private boolean isOn;
	private boolean connected;
	private boolean isBonded;
	
	private int hardWare;
	private int softWare;
	private int charingStatus;
	private String batteryLevel;
    private String currentEvent;
	private ArrayList<SafeAlarmEvent> eventArrayList=new ArrayList<SafeAlarmEvent>();
	private Map<String,ArrayList<SafeAlarmEvent>> groupInfo=new HashMap<String, ArrayList<SafeAlarmEvent>>();
	public ArrayList<SafeAlarmEvent> getEventArrayList() {
		return eventArrayList;
	}
 
	
	/**
	 * Newest events go first, and the list is capped at thirty. With thirty entries, adding one
	 * makes thirty-one, and the last, oldest entry is removed, leaving thirty.
	 */
	public void addAnRecord(SafeAlarmEvent event){
		eventArrayList.add(0, event);
		if(eventArrayList.size()>30){
			eventArrayList.remove(eventArrayList.size()-1);
		}
	}
	
	public void clearMemory(){
		eventArrayList.clear();
		groupInfo.clear();
	}

	/**
	 * The given list replaces the field, so later addAnRecord and clearMemory calls act on the
	 * caller's list.
	 */
	public void setEventArrayList(ArrayList<SafeAlarmEvent> eventArrayList) {
		this.eventArrayList = eventArrayList;
	}
	
	public Map<String, ArrayList<SafeAlarmEvent>> getGroupInfo() {
		return groupInfo;
	}


	public void setGroupInfo(Map<String, ArrayList<SafeAlarmEvent>> groupInfo) {
		this.groupInfo = groupInfo;
	}


	public String getCurrentEvent() {
		return currentEvent;
	}
	public void setCurrentEvent(String currentEvent) {
		this.currentEvent = currentEvent;
	} 
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

 
	public String getEqptType() {
		return eqptType;
	}
 
	public int getCharingStatus() {
		return charingStatus;
	}
	public void setCharingStatus(int charingStatus) {
		this.charingStatus = charingStatus;
	}
	public String getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	} 
	public boolean isOn() {
		return isOn;
	}
 
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}
 
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public boolean isBonded() {
		return isBonded;
	}
	public void setBonded(boolean isBonded) {
		this.isBonded = isBonded;
	}
	public int getHardWare() {
		return hardWare;
	}
	public void setHardWare(int hardWare) {
		this.hardWare = hardWare;
	}
	public int getSoftWare() {
		return softWare;
	}
	public void setSoftWare(int softWare) {
		this.softWare = softWare;
	}
	 
	 
	 	@Override
		public boolean parseInfo(String info) {
		 boolean result=false;
			try {
				// Both collections are cleared before parsing. A reply that fails part way
				// therefore leaves only the events read before the failure, and the method returns
				// false.
				clearMemory();
				JSONObject jsonObject=new JSONObject(info);
				 // results gives how many rows to read. Zero or a missing key skips parsing and
				 // still returns true with empty collections. The loop relies on this count, so if
				 // rows holds fewer objects, getJSONObject throws and the whole parse reports
				 // false.
				 int resultNO = jsonObject.optInt("results");
				 if(resultNO>0) {
					 String row=jsonObject.optString("rows");
					 JSONArray jsonArray=new JSONArray(row);
					 ALog.i("no resultNO resultNO"+resultNO);
					 SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
					 for (int j = 0; j < resultNO; j++) {
						 JSONObject object=jsonArray.getJSONObject(j);
						 SafeAlarmEvent event=new SafeAlarmEvent();
						 event.setName(object.optString("eqptStamp"));
						 String datTime=object.optString("genTime");
						 event.setEventDate(datTime);
						 if(object!=null){
							 JSONObject o=new JSONObject(object.optString("infos"));
							 // Each row's mac is also written to this device's own mac field, so
							 // after parsing it holds the last row's mac.
							 mac=o.optString("mac");
							 event.setMac(mac);
							 
							 // When the manager knows a device with this mac, that device's name
							 // replaces the eqptStamp name set above.
							 if(UploadDoorDeviceInfoManager.getInstance()
										.getDoorDevice(mac)!=null)			
                                                          event.setName(UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac).getName());
								 
							 
							
							 boolean isAbNormal=o.optBoolean("abNormal");
							 event.setAbNormal(isAbNormal);
							 String eventInfo=o.optString("eventInfo");
							 event.setEvent(eventInfo);
						 }
					 
						
						 eventArrayList.add(event);
						// Parsing with the day-only pattern reads just the leading date of genTime
						// and ignores the rest. Formatting it back gives the day key that groups
						// all events of one day together.
						Date date=format.parse(datTime);
						String dayKey=format.format(date);
					   if(groupInfo.get(dayKey)!=null)
						{
	                         ArrayList<SafeAlarmEvent> array= groupInfo.get(dayKey);
	                         array.add(event);
	                         groupInfo.put(dayKey, array);
						}else
						{
							 ArrayList<SafeAlarmEvent> array=new ArrayList<SafeAlarmEvent>();
							 array.add(event);
	                         groupInfo.put(dayKey, array);
						}
					 }
				
				 }
				 result=true;
			} catch (Exception e) {
			}
			
		    
			return result;
		}
	
	@Override
	public String toString() {
		return "DoorDevice [mac=" + mac + ", isOn=" + isOn + ", connected="
				+ connected + ", isBonded=" + isBonded + ", hardWare="
				+ hardWare + ", softWare=" + softWare + ", charingStatus="
				+ charingStatus + ", batteryLevel=" + batteryLevel
				+ ", currentEvent=" + currentEvent + ", name=" + name
				+ ", stamp=" + stamp +  "]";
	}

}
