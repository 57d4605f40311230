package com.galnovan.boxassistant.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {
	/**
	 * Colours the status bar like the screens' title bars (colour resource "tab_head_back" when
	 * the app has it). Before API 21 the bar is only made translucent.
	 */
	public static void setImmserseHead(Activity activity) {
		Window win = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			int color = activity.getResources().getIdentifier("tab_head_back", "color",
					activity.getPackageName());
			if (color != 0) {
				win.setStatusBarColor(activity.getResources().getColor(color));
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
