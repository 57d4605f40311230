package com.galnovan.boxassistant.cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/** Custom sharing content */
public interface ShareContentCustomizeCallback {

	/**
	 * Custom sharing content callback
	 */
	void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
