/*
 * Opens the DBProfile database at version 1 and creates two tables with identical columns, one for
 * device events and one for event dates. The write methods and queryData2Cursor pass table, where
 * clause and arguments straight to SQLiteDatabase. The caller therefore picks the table and must
 * close the returned cursor.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local door event store (DBProfile names). Values always go in as ContentValues or bound
 * arguments.
 */
public class SmartDoorDB extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public SmartDoorDB(Context context) {
		super(context, DBProfile.DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, DBProfile.DEVICE_EVENT_TABLE_NAME);
		createTable(db, DBProfile.DEVICE_EVENT_DATE_TABLE_NAME);
	}

	private void createTable(SQLiteDatabase db, String table) {
		// The event id is an AUTOINCREMENT key, so SQLite does not reuse ids of deleted rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
				+ DBProfile.TABLE_DEVICE_FIELD_EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBProfile.TABLE_DEVICE_ACCOUNT_ID + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_MAC + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_NAME + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_TYPE + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_DATE + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_EVENT + " TEXT, "
				+ DBProfile.TABLE_DEVICE_FIELD_STB_NO + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns the create step. With IF NOT EXISTS, existing tables and their rows are kept and
		// only missing tables are added.
		onCreate(db);
	}

	public void insertData(String table, ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	public void updataData(String table, ContentValues values, String where, String[] args) {
		getWritableDatabase().update(table, values, where, args);
	}

	public void deleteData(String table, String where, String[] args) {
		getWritableDatabase().delete(table, where, args);
	}

	public Cursor queryData2Cursor(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}
}
