/*
 * Wraps the private SharedPreferences file "et_save" as a process-wide string store. getInstance
 * builds it once from the application context.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.Context;
import android.content.SharedPreferences;

/** Small saved settings (last sensor address, hints shown); a missing key reads as "". */
public class ETSave {
	private static ETSave mThis = null;
	private final SharedPreferences mPrefs;

	public static synchronized ETSave getInstance(Context context) {
		if (mThis == null) {
			mThis = new ETSave(context.getApplicationContext());
		}
		return mThis;
	}

	private ETSave(Context context) {
		mPrefs = context.getSharedPreferences("et_save", Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return mPrefs.getString(key, "");
	}

	public void put(String key, String value) {
		// commit writes synchronously before returning, so the caller blocks; its boolean result
		// is not checked.
		mPrefs.edit().putString(key, value).commit();
	}

	public void clear(String key) {
		// Removing a key makes the next get fall back to its default again.
		mPrefs.edit().remove(key).commit();
	}
}
