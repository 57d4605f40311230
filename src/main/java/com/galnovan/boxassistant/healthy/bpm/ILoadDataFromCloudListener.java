/*
 * Callback for loading from the cloud: onLoadMonitorData delivers blood pressure readings and
 * onLoadRoleData delivers a UserInfo, each with an errorNo code from the constants below.
 */
package com.galnovan.boxassistant.healthy.bpm;

import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;

import java.util.ArrayList;

public interface ILoadDataFromCloudListener {

	int FAILED=-1;
	int SUCCESS =1;
	int DATE_IS_EMPTY=2;
	int PARSE_ERROR=3;
	int NET_ERROR=4;
	int FILE_NOT_EXIST=5;
	/**
	 * 函数功能说明 ： 读取血压计的数据
	 */
	void onLoadMonitorData(ArrayList<MonitorData> data,int errorNo);
	/**
	 * 函数功能说明 ： 读取云端的角色数据
	 */
	void onLoadRoleData(UserInfo userinfo,int errorNo);
}
