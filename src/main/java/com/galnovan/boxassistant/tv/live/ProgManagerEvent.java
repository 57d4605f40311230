/*
 * Value object for a program-manager notification: an event code, a payload object and an optional
 * Bundle. The constructor and setBundle are protected, so only code in this package or a subclass
 * can build and fill one. ProgManagerNotify matches getEvent against listener masks.
 */
package com.galnovan.boxassistant.tv.live;

import android.os.Bundle;

public class ProgManagerEvent {
	private int event;
	private Object obj;
	private Bundle bundle;
	
	protected ProgManagerEvent(int what, Object obj) {
		this.event = what;
		this.obj = obj;
	}
	
	protected void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * 获取当前事件的数据类型.
	 */
	public int getType() {
		return 0;
	}
	
	public Bundle getBundle() {
		return bundle;
	}
	
	public int getEvent() {
		return event;
	}
	
	/**
	 * 数据.
	 */
	public Object getObj() {
		return obj;
	}
}
