/*
 * Holds one caption's text and display settings. Its type can be set, and that value serves as the
 * caption's direction.
 */
package com.galnovan.boxassistant.tv.advertising.ads;

/**
 * Caption (roll message). The type is the NotifyType direction (0-3), which also keys its queue
 * and view; -1 values mean SubtitleView's defaults.
 */
public class ADRollMessage implements AD {
	private String msg;
	private int x = -1;
	private int y = -1;
	private int rate = -1;
	/**
	 * type starts at -1, outside the range 0-3, until setType is called.
	 */
	private int type = -1;
	private int rollTimes = -1;
	private int textSize = -1;
	/**
	 * The colours are ARGB ints. The text defaults to opaque black. The background is white with
	 * alpha 0xb0, which is 176 of 255, so it is partly transparent.
	 */
	private int textColor = 0xff000000;
	private int backgroundcolor = 0xb0ffffff;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getRollTimes() {
		return rollTimes;
	}

	public void setRollTimes(int rollTimes) {
		this.rollTimes = rollTimes;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getBackgroundcolor() {
		return backgroundcolor;
	}

	public void setBackgroundcolor(int backgroundcolor) {
		this.backgroundcolor = backgroundcolor;
	}
}
