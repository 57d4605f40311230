/*
 * Global mutable static flags for debug mode, the monitoring task and its start time.
 */
package com.galnovan.boxassistant.mainmenu.shop.view;

public class AbAppData {

	/** 应用程序是否为调试模式. */
	public static boolean DEBUG = false;

	/** 是否打开监听任务 true是 false否 . */
	public static boolean mMonitorOpened = false;

	/** 监听任务的开始时间. */
	public static long startLogTimeInMillis = 0;

}
