/*
 * Constants 0 to 3 pick a subtitle scroll direction and 4 a corner view in
 * NotifyMessageManager.getADView; the last two are space-id codes.
 */
package com.galnovan.boxassistant.tv.advertising;

public interface NotifyType {
	/**
	 * 从左到右
	 */
	public static final int LEFT_TO_RIGHT = 0;
	/**
	 * 从右到左
	 */
	public static final int RIGHT_TO_LEFT = 1;
	/**
	 * 从上到下
	 */
	public static final int TOP_TO_DOWN = 2;
	/**
	 * 下到上
	 */
	public static final int DOWN_TO_TOP = 3;
	/**
	 * 旁窗
	 */
	public static final int CORNER = 4;
	/**
	 * 字幕type
	 */
	public static final int CAPTION_SPACE_ID = 1;
	/**
	 * 旁窗type
	 */
	public static final int CORNER_SPACE_ID = 2;
}
