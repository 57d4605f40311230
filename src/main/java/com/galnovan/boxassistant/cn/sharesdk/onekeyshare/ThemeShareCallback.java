package com.galnovan.boxassistant.cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/**Theme share callback*/
public interface ThemeShareCallback {
	
	/**Theme share callback */
	void doShare(HashMap<Platform, HashMap<String, Object>>  shareDataMap);
}
