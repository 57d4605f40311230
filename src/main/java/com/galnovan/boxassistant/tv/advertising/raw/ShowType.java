/*
 * Show-type codes: 1 makes show params index-based and sorted, 2 keeps start times.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

public interface ShowType {
	/**
	 * 轮播
	 */
	public static final int REPEAT_PLAY = 1;
	/**
	 * 定时播放
	 */
	public static final int TIMING_PLAY = 2;

}
