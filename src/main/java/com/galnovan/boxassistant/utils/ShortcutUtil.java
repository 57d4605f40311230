package com.galnovan.boxassistant.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

public class ShortcutUtil {
	private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";

	/** Asks the launcher for a home-screen shortcut that starts the app like its launcher icon. */
	public static void createShortCut(Activity activity, int iconRes, int nameRes) {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launch == null) {
			return;
		}
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		String name = activity.getString(nameRes);
		if (Build.VERSION.SDK_INT >= 26) {
			ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
			if (sm != null && sm.isRequestPinShortcutSupported()) {
				ShortcutInfo info = new ShortcutInfo.Builder(activity, "launcher")
						.setShortLabel(name)
						.setIcon(Icon.createWithResource(activity, iconRes))
						.setIntent(launch).build();
				sm.requestPinShortcut(info, null);
			}
			return;
		}
		Intent shortcut = new Intent(ACTION_INSTALL);
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, iconRes));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		activity.sendBroadcast(shortcut);
	}
}
