package com.galnovan.boxassistant.mainmenu.my.Interface;

/**
 * 云端过程处理接口
 */
public interface RemoteProcessListener {
	/**
	 * 远程处理状态
	 * @param type 请求类型
	 * @param auth
	 * @param status
	 * @param result 返回对象或提示
	 */
	void onProcessStatus(int type, int auth, int status, Object result);
}
