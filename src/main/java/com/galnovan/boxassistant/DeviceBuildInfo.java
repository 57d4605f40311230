/*
 * Builds a multi-line key=value text from the phone's Build fields and the app's version name and
 * code. getInfo hands out one shared instance, and the text is built again on every toString call.
 */
package com.galnovan.boxassistant;

import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Text describing the phone and the app build, written at the head of log and crash files.
 */
public class DeviceBuildInfo {
	private static DeviceBuildInfo info;

	/**
	 * The instance is created lazily under the class lock, so concurrent callers share one object.
	 */
	public static synchronized Object getInfo() {
		if (info == null) {
			info = new DeviceBuildInfo();
		}
		return info;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MANUFACTURER=").append(Build.MANUFACTURER).append('\n');
		sb.append("BRAND=").append(Build.BRAND).append('\n');
		sb.append("MODEL=").append(Build.MODEL).append('\n');
		sb.append("DEVICE=").append(Build.DEVICE).append('\n');
		sb.append("PRODUCT=").append(Build.PRODUCT).append('\n');
		sb.append("DISPLAY=").append(Build.DISPLAY).append('\n');
		sb.append("FINGERPRINT=").append(Build.FINGERPRINT).append('\n');
		sb.append("RELEASE=").append(Build.VERSION.RELEASE).append('\n');
		sb.append("SDK_INT=").append(Build.VERSION.SDK_INT).append('\n');
		// If the package lookup throws, for instance while appContext is null, a single
		// version=unknown line replaces both version lines and the text is still returned.
		try {
			PackageInfo pi = AssistantApplication.appContext.getPackageManager()
					.getPackageInfo(AssistantApplication.appContext.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append('\n');
			sb.append("versionCode=").append(pi.versionCode).append('\n');
		} catch (Exception e) {
			sb.append("version=unknown\n");
		}
		return sb.toString();
	}
}
