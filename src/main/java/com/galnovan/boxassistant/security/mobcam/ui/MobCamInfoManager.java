/*
 * Holds one shared MobCamInfo for the whole process behind a singleton that is created lazily.
 */
package com.galnovan.boxassistant.security.mobcam.ui;

import com.galnovan.boxassistant.security.mobcam.MobCamInfo;

/**
 * 移动端解码绑定数据管理器
 * 
 */
public class MobCamInfoManager {

	/**
	 * Volatile, so a thread that sees a non-null reference in the unlocked first check also sees
	 * the fully built manager.
	 */
	private static volatile MobCamInfoManager mobCamInfoManager;

	private MobCamInfo camInfo;

	private MobCamInfoManager() {
		camInfo = new MobCamInfo();
	}

	public static MobCamInfoManager getInstance() {
		if (null == mobCamInfoManager) {
			synchronized (MobCamInfoManager.class) {
				if (null == mobCamInfoManager) {
					mobCamInfoManager = new MobCamInfoManager();
				}
			}
		}
		return mobCamInfoManager;
	}

	public void setData(MobCamInfo mci) {
		camInfo = mci;
	}

	public MobCamInfo getData() {
		return camInfo;
	}

	/**
	 * After this, getData returns null until setData is called again.
	 */
	public void removeData() {
		camInfo = null;
	}

}
