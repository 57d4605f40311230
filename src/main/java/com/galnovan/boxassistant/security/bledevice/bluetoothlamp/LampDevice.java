package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

/**
 * A BLE lamp bonded to the box, as its home_safty lamp list reports it. connecting is the
 * connected flag.
 */
public class LampDevice {
	private String mac;
	private String name;
	private boolean connecting;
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

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
}
