package com.galnovan.boxassistant;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * App-wide key/value settings in one SharedPreferences file. Objects are stored as JSON of their
 * data fields (Gson): platform objects, listeners and singletons are left out, so a restored
 * object keeps what its no-arg constructor gives for those (BTScaleDevice is not Serializable).
 */
public class SaveInstance {
	private static final String PREFS_NAME = "save_instance";
	private static SaveInstance instance;
	private final SharedPreferences prefs;
	private final Gson gson;

	private SaveInstance(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			public boolean shouldSkipField(FieldAttributes f) {
				return false;
			}

			public boolean shouldSkipClass(Class<?> c) {
				if (c.getName().startsWith("android.")) {
					return true;
				}
				if (c.isInterface()) {
					return !Collection.class.isAssignableFrom(c) && !Map.class.isAssignableFrom(c);
				}
				return isSingleton(c);
			}
		}).create();
	}

	private static boolean isSingleton(Class<?> c) {
		if (c.isPrimitive() || c.isArray() || c.isEnum() || c.getName().startsWith("java.")) {
			return false;
		}
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
				return true;
			}
		}
		return false;
	}

	public static synchronized SaveInstance getInstance() {
		if (instance == null) {
			instance = new SaveInstance(AssistantApplication.appContext);
		}
		return instance;
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long def) {
		return prefs.getLong(key, def);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	/** A null object removes the key. */
	public void putObjectToShare(String key, Object object) {
		if (object == null) {
			prefs.edit().remove(key).apply();
		} else {
			prefs.edit().putString(key, gson.toJson(object)).apply();
		}
	}

	/** Null when nothing is stored under the key or the stored text no longer fits the class. */
	public <T> T getObjectFromShare(String key, Class<T> clazz) {
		String json = prefs.getString(key, null);
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			ALog.e("getObjectFromShare " + key + ": " + e);
			return null;
		}
	}
}
