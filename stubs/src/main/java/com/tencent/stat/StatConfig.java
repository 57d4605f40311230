// Stand-in for Tencent MTA's StatConfig (closed analytics SDK, not to be had): records each setting
// in StatService's list as "config <name> <value>"; configures nothing.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
	public static void setSessionTimoutMillis(int millis) {
		StatService.record("config sessionTimeoutMillis " + millis);
	}

	public static void setDebugEnable(boolean debug) {
		StatService.record("config debug " + debug);
	}

	public static void setStatSendStrategy(StatReportStrategy strategy) {
		StatService.record("config sendStrategy " + strategy);
	}

	public static void setInstallChannel(String channel) {
		StatService.record("config installChannel " + channel);
	}

	public static void setAutoExceptionCaught(boolean caught) {
		StatService.record("config autoExceptionCaught " + caught);
	}

	public static void setEnableSmartReporting(boolean smart) {
		StatService.record("config smartReporting " + smart);
	}

	public static void initNativeCrashReport(Context context, String tombstonesDir) {
		StatService.record("config nativeCrashReport " + tombstonesDir);
	}

	/** The device id the MTA server hands out; with no server none was given, which MTA reports as "0". */
	public static String getMid(Context context) {
		return "0";
	}
}
