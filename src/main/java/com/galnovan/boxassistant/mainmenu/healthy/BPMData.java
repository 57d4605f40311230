package com.galnovan.boxassistant.mainmenu.healthy;

/**
 * 血压计
 */
public class BPMData {

	/**
	 * 收缩压
	 */
	public int high;

	/**
	 * 舒张压
	 */
	public int low;

	/**
	 * 脉率
	 */
	public int pulse;

	/**
	 * 电池电量
	 */
	public int battery;

	/**
	 * 气温
	 */
	public float temperature;

	/**
	 * 湿度
	 */
	public float humidity;

	/**
	 * 数据校验码 
	 */
	public int correctKey;
}
