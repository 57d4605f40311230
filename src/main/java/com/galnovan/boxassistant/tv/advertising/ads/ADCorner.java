/*
 * Holds the settings of a corner picture ad: the image path, the position, the size and the
 * display time. getType always reports NotifyType.CORNER.
 */
package com.galnovan.boxassistant.tv.advertising.ads;

import com.galnovan.boxassistant.tv.advertising.NotifyType;

/**
 * Picture shown in a screen corner; -1 means CornerAdView's default (position, bitmap size,
 * duration in ms).
 */
public class ADCorner implements AD {
	private String srcPath;
	private int x = -1;
	private int y = -1;
	/**
	 * w and h have getters but no setters in this class, so they stay at -1.
	 */
	private int w = -1;
	private int h = -1;
	private long showDuration = -1;

	public int getType() {
		return NotifyType.CORNER;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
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

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public long getShowDuration() {
		return showDuration;
	}

	public void setShowDuration(long showDuration) {
		this.showDuration = showDuration;
	}
}
