/*
 * Represents one door event and also serves as the store for door events in door_event_table
 * through SmartDoorDB, with every query, update and delete matched on door_mac. A caller sets the
 * mac (and, for date queries, the start and end times) and then calls a load method. Both load
 * methods clear the shared eventArrayList field, fill it with fresh DoorEvent objects and return
 * that same list, which GetCount then measures. Because the list is reused, a list returned
 * earlier changes on the next load. Database errors are printed and swallowed rather than thrown.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IDoorEventManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util.SmartDoorDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DoorEvent implements IDoorEventManager{
	private String eventId;
	private String name;
	private String mac;
	private String type;
	private String event;
	private String eventDate;
	private String AccountID;
	private Date startTime;
	private Date endTime;
	ArrayList<DoorEvent> eventArrayList = new ArrayList<DoorEvent>();
	

	public DoorEvent(){
		
	}
	public DoorEvent(String mac){
		this.mac = mac;
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}



	public String getMac() {
		return mac;
	}


	public void setMac(String mac) {
		this.mac = mac;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getEvent() {
		return event;
	}


	public void setEvent(String event) {
		this.event = event;
	}


	public String getEventId() {
		return eventId;
	}


	public void setEventId(String eventId) {
		this.eventId = eventId;
	}


	public String getEventDate() {
		return eventDate;
	}


	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}


	public String getAccountID() {
		return AccountID;
	}


	public void setAccountID(String accountID) {
		AccountID = accountID;
	}


	/**
	 * 要想实时更新事件的名字，必须在这里添加更新事件
	 */
	@Override
	public void Update(SmartDoorDB mDBH) {
		// Only door_name is written. Rows are matched on door_mac with this object's mac as the
		// argument. Errors are printed and swallowed.
		ContentValues mccontentValues = new ContentValues();
		mccontentValues.put("door_name", DoorEvent.this.getName());
		try {
			mDBH.updataData("door_event_table", mccontentValues, "door_mac = ?", new String[]{DoorEvent.this.getMac()});
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	public void setStartTime(Date startTime){
		this.startTime = startTime;
	}
	
	public void setEndTime(Date endTime){
		this.endTime = endTime;
	}

	@Override
	public ArrayList<DoorEvent> LoadByDate(SmartDoorDB mDBH) {
		try {
			// startTime and endTime must be set first. A null one makes format throw, which is
			// caught before the list is cleared, so the previous result is returned unchanged.
			String starTime = new SimpleDateFormat("yyyy-MM-dd").format(this.startTime);
			String endDate = new SimpleDateFormat("yyyy-MM-dd").format(this.endTime);
			// Both bounds are cut to the day and inlined into the SQL, the mac is the only bound
			// argument, and rows come newest first.
			String mScript = "select * from " + 
						 "door_event_table where door_mac = ? and door_event_date >= datetime('"+ starTime +"')" + " and door_event_date <= datetime('" + endDate + "')" + " order by door_event_date desc";
	          Cursor c = mDBH.queryData2Cursor(mScript, new String[]{String.valueOf(this.getMac())});
	          ALog.i(mScript);
	         eventArrayList.clear();
	          try {
	          while (c.moveToNext()) {
	        	  DoorEvent doorEvent = new DoorEvent();
					// The enent_id column is stored as the account id, not as eventId.
					String accountId = c.getString(c.getColumnIndex("enent_id"));
					doorEvent.setAccountID(accountId);
					String name = c.getString(c.getColumnIndex("door_name"));
					doorEvent.setName(name);
					String mac = c.getString(c.getColumnIndex("door_mac"));
					doorEvent.setMac(mac);
					String eventType = c.getString(c.getColumnIndex("door_detail_event"));
					doorEvent.setEvent(eventType);
					String event_date=c.getString(c.getColumnIndex("door_event_date"));
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
					Calendar calendar=Calendar.getInstance();
				    // The stored date is parsed by its leading day part and re-formatted, so each
				    // returned event carries only its day.
				    Date date = formatter.parse(event_date);
				    calendar.setTime(date);
					doorEvent.setEventDate(new SimpleDateFormat("yyyy-MM-dd").format(date));	
				    eventArrayList.add(doorEvent);
			}
	    } finally {
	    c.close();
	    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	          
		// If an exception occurs inside the loop, the cursor is still closed by finally, and the
		// rows read so far are returned.
		return eventArrayList;
	}
	
	
	@Override
	public void Delete(SmartDoorDB mDBH) {
		try {
			// Removes every row whose door_mac equals this object's mac.
			mDBH.deleteData("door_event_table", "door_mac = ?", new String[]{this.getMac()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Inster(SmartDoorDB mDBH) {
		ContentValues mccontentValues = null;
		try {
			mccontentValues = new ContentValues();
		if(this.getMac()!=null) {
			this.getMac().substring(this.getMac().length()-2, this.getMac().length());
		}
			// Only mac, name, event text and date are written; type, eventId and AccountID are not
			// stored.
			mccontentValues.put("door_mac", this.getMac());
			mccontentValues.put("door_name", this.getName());
			mccontentValues.put("door_detail_event", this.getEvent());
			mccontentValues.put("door_event_date", this.getEventDate());
			mDBH.insertData("door_event_table",	mccontentValues);
			ALog.i("#####################################################yes"+this.getMac());	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int GetCount() {
		return eventArrayList.size();
	}

	@Override
	public Object GetItem(int i) {
		return null;
	}
	@Override
	public String toString() {
		return "DoorEvent [eventId=" + eventId + ", name=" + name + ", mac="
				+ mac + ", type=" + type + ", event=" + event + ", eventDate="
				+ eventDate + ", AccountID=" + AccountID + ", eventArrayList="
				+ eventArrayList + "]";
	}
	@Override
	public ArrayList<DoorEvent> loadTopEvents(SmartDoorDB mDBH, int count) {
		try {
			String mScript = "select * from " + 
			 "door_event_table where door_mac = ? order by door_event_date desc limit 0,"+count;
          Cursor c = mDBH.queryData2Cursor(mScript, new String[]{String.valueOf(this.getMac())});
          // Unlike LoadByDate, a null cursor here returns null instead of the list, so callers
          // must check for null.
          if (null == c)
     	{
     		ALog.i("failed no cursor");
     		return null;
     	}
          ALog.i(mScript);
         eventArrayList.clear();
          try {
          while (c.moveToNext()) {
        	  DoorEvent doorEvent = new DoorEvent();
				String accountId = c.getString(c.getColumnIndex("enent_id"));
				doorEvent.setAccountID(accountId);
				String name = c.getString(c.getColumnIndex("door_name"));
				doorEvent.setName(name);
				String mac = c.getString(c.getColumnIndex("door_mac"));
				doorEvent.setMac(mac);
				String eventType = c.getString(c.getColumnIndex("door_detail_event"));
				doorEvent.setEvent(eventType);
				String event_date=c.getString(c.getColumnIndex("door_event_date"));
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
				Calendar calendar=Calendar.getInstance();
			    Date date = formatter.parse(event_date);
			    calendar.setTime(date);
				doorEvent.setEventDate(new SimpleDateFormat("yyyy-MM-dd").format(date));	
				ALog.i("moveToNext mac"+mac);
			    eventArrayList.add(doorEvent);
		}
    } finally {
    c.close();
    }
	} catch (Exception e) {
		e.printStackTrace();
	}
          
	return eventArrayList;
	}
	
}
