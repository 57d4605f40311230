package com.galnovan.boxassistant.mainmenu.safe.doorsenor;

/**
 * One door sensor event as the Safe tab, the door history and the alarm service show it.
 * eventDate is "yyyy-MM-dd HH:mm:ss".
 */
public class SafeAlarmEvent {
	private String name;
	private String mac;
	private String type;
	private String event;
	private String eventDate;
	private boolean abNormal;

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

	public void setType(String type) {
		this.type = type;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	public boolean isAbNormal() {
		return abNormal;
	}

	public void setAbNormal(boolean abNormal) {
		this.abNormal = abNormal;
	}
}
