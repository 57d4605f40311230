/*
 * Maps remote-control key names, held as string constants, to integer key codes. getKeyCode is the
 * only lookup that matches anything. getKeyName gives one fixed name whatever code it is passed.
 */
package com.galnovan.boxassistant.tv.live;

public class TxKeyEvent {
	public static final String KEY_UP = "up";
	public static final String KEY_DOWN = "down";
	public static final String KEY_LEFT = "left";
	public static final String KEY_RIGHT = "right";
	public static final String KEY_OK = "ok";
	public static final String KEY_DEL = "delete";
	public static final String KEY_MENU = "menu";
	public static final String KEY_STAND_BY = "stand_by";
	public static final String KEY_AB = "ab";
	public static final String KEY_BACK = "back";
	public static final String KEY_HOME = "home";
	public static final String KEY_EPG = "epg";
	public static final String KEY_VOLUME_UP = "volume_up";
	public static final String KEY_VOLUME_DOWN = "volume_down";
	public static final String KEY_HELP = "help";
	public static final String KEY_SHUT_DOWN = "shut_down";
	public static final String KEY_MUTE = "mute";
	public static final String KEY_RED = "red";
	public static final String KEY_GREEN = "green";
	public static final String KEY_BLUE = "blue";
	public static final String KEY_YELLOW = "yellow";
	public static final String KEY_DEFAULT = "default";
	public static final String KEY_RECORD = "record";
	public static final String kEY_FAVOR = "favor";
	
	/**
	 * Non-static inner class that pairs a key name with a code, so constructing it needs an
	 * enclosing TxKeyEvent instance.
	 */
	class Event{
		private String name;
		public int getKeyCode() {
			return code;
		}
		public String getKeyName() {
			return name;
		}
		private int code;
		public Event(String name, int code) {
			super();
			this.name = name;
			this.code = code;
		}
		
	}

	/**
	 * Tests keyName against the constants one by one and stops at the first match, so "menu" gives
	 * 82 and "back" gives 4. A null keyName throws NullPointerException because equals is called
	 * on it. Names from red onward through epg all yield 19, the same code as up, so those keys
	 * cannot be told apart by code.
	 */
	public static int getKeyCode(String keyName) {
		int keyValue = 0;
		if (keyName.equals(KEY_UP))
			keyValue = 19;
		else if (keyName.equals(KEY_DOWN))
			keyValue = 20;
		else if (keyName.equals(KEY_LEFT))
			keyValue = 21;
		else if (keyName.equals(KEY_RIGHT))
			keyValue = 22;
		else if (keyName.equals(KEY_OK))
			keyValue = 23;
		else if (keyName.equals(KEY_VOLUME_UP))
			keyValue = 24;
		else if (keyName.equals(KEY_VOLUME_DOWN))
			keyValue = 25;
		else if (keyName.equals(KEY_BACK))
			keyValue = 4;
		else if (keyName.equals(KEY_HOME))
			keyValue = 3;
		else if (keyName.equals(KEY_MENU))
			keyValue = 82;
		else if (keyName.equals(KEY_SHUT_DOWN))
			keyValue = 26;
		else if (keyName.equals(KEY_RED))
			keyValue = 19;
		else if (keyName.equals(KEY_GREEN))
			keyValue = 19;
		else if (keyName.equals(KEY_BLUE))
			keyValue = 19;
		else if (keyName.equals(KEY_YELLOW))
			keyValue = 19;
		else if (keyName.equals(KEY_HELP))
			keyValue = 19;
		else if(keyName.equals(kEY_FAVOR))
			keyValue = 19;
		else if(keyName.equals(KEY_MUTE))
			keyValue = 19;
		else if(keyName.equals(KEY_RECORD))
			keyValue = 19;
		else if(keyName.equals(KEY_STAND_BY))
			keyValue = 19;
		else if(keyName.equals(KEY_AB))
			keyValue = 19;
		else if(keyName.equals(KEY_EPG))
			keyValue = 19;
		// Stays 0 for any name not listed, including "delete", "default" and unknown strings.
		return keyValue;

	}

	/**
	 * Ignores keyCode and returns "default" for every input, so it does not reverse getKeyCode.
	 */
	public static String getKeyName(int keyCode) {
		return KEY_DEFAULT;
	}
}
