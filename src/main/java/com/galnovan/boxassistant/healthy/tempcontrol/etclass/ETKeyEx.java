package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

/** An extended key of a device: its code and value (none yet for the TV and IPTV ones). */
public class ETKeyEx {
	int mKey;
	byte[] mValue;

	public void SetKey(int key) {
		mKey = key;
	}

	public void SetValue(byte[] value) {
		mValue = value;
	}
}
