package com.galnovan.boxassistant.healthy.tempcontrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of the remote pages: groups, their devices (with the air conditioner's state)
 * and the devices' keys. The ET classes read and write their own rows through it (IOp).
 */
public class ETDB extends SQLiteOpenHelper {
	public static final String GROUP = "et_group";
	public static final String DEVICE = "et_device";
	public static final String KEY = "et_key";

	private static ETDB mThis = null;

	public static synchronized ETDB getInstance(Context context) {
		if (mThis == null) {
			mThis = new ETDB(context.getApplicationContext());
		}
		return mThis;
	}

	private ETDB(Context context) {
		super(context, "et.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + GROUP + "(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER, res INTEGER)");
		db.execSQL("CREATE TABLE " + DEVICE + "(id INTEGER PRIMARY KEY AUTOINCREMENT, gid INTEGER, name TEXT,"
				+ " type INTEGER, res INTEGER, pair_mac TEXT, code_row INTEGER, code_col INTEGER, power INTEGER,"
				+ " mode INTEGER, air_temp INTEGER, wind_rate INTEGER, wind_dir INTEGER, auto_wind_dir INTEGER)");
		db.execSQL("CREATE TABLE " + KEY + "(id INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER, code INTEGER,"
				+ " state INTEGER, name TEXT, value BLOB, brand_index INTEGER, brand_pos INTEGER, code_row INTEGER,"
				+ " res INTEGER, x REAL, y REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
