package com.galnovan.boxassistant.mainmenu.healthy;

/**
 * 健康数据
 */
public class HealthyData {

	/**
	 * 图标指示
	 */
	public int indicateId;


	/**
	 * 头像图片
	 */
	public String portraitPath;


	/**
	 * 内容展示，暂定
	 */
	public String content;

	/**
	 * 标题展示 ，暂定
	 */
	public String title;

	/**
	 * 小红点个数
	 */
	public String badgeContent;


	/**
	 * 设备类型
	 */
	public int deviceType;

}
