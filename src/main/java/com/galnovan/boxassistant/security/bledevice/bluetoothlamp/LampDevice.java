package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

/**
 * A BLE lamp bonded to the box, as its home_safty lamp list reports it.
 */
public class LampDevice {
	private String mac;
	private String name;
	private boolean connected;
	private boolean on;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
}
