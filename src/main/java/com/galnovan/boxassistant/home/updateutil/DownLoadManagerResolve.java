package com.galnovan.boxassistant.home.updateutil;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the system DownloadManager can be used (its provider present and enabled); if not, the
 * update is downloaded over plain HTTP.
 */
public class DownLoadManagerResolve {
	private static final String DOWNLOAD_PROVIDER = "com.android.providers.downloads";

	public static boolean resolve(Context context) {
		if (context.getSystemService(Context.DOWNLOAD_SERVICE) == null) {
			return false;
		}
		try {
			int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_PROVIDER);
			return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
