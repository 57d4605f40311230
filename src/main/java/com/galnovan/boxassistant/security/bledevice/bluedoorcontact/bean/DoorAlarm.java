/*
 * Holder for the on flag and the start and end hour and minute of the armed window, made empty or
 * with all five values. Setters accept any int, and toJson writes the values as stored.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Armed time window of the door alarm. toJson writes the keys that
 * BluetoothSafeSystemActionHandler.parse reads back.
 */
public class DoorAlarm {
	private boolean isOpen;
	private int startHour;
	private int startMinutes;
	private int endHour;
	private int endMinutes;

	public DoorAlarm() {
	}

	public DoorAlarm(boolean isOpen, int startHour, int startMinutes, int endHour, int endMinutes) {
		this.isOpen = isOpen;
		this.startHour = startHour;
		this.startMinutes = startMinutes;
		this.endHour = endHour;
		this.endMinutes = endMinutes;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinutes() {
		return startMinutes;
	}

	public void setStartMinutes(int startMinutes) {
		this.startMinutes = startMinutes;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinutes() {
		return endMinutes;
	}

	public void setEndMinutes(int endMinutes) {
		this.endMinutes = endMinutes;
	}

	public String toJson() throws JSONException {
		JSONObject o = new JSONObject();
		// Keys match the field names. Renaming one here breaks the reading side unless it changes
		// as well.
		o.put("isOpen", isOpen);
		o.put("startHour", startHour);
		o.put("startMinutes", startMinutes);
		o.put("endHour", endHour);
		o.put("endMinutes", endMinutes);
		// For new DoorAlarm(true, 22, 0, 6, 30) the text holds isOpen true, startHour 22,
		// startMinutes 0, endHour 6 and endMinutes 30.
		return o.toString();
	}
}
