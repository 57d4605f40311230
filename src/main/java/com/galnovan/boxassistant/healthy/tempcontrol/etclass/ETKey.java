/*
 * Carries one key row of a device between code and the database. The setters fill it, values()
 * turns it into ContentValues keyed by the table's column names, and from() builds a key from a
 * cursor positioned on such a row. Both must use the same names: mKey lives in the "code" column
 * and mRow in "code_row".
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One key of a device. Its code is the device type with an odd number (0x2001 TV power ...). State
 * tells where the value comes from: 1 stored (learned, or none yet), 2 brand code set, 3 code row.
 */
public class ETKey {
	/**
	 * This is the id of the owning device row, stored as did, and it ties the key to that device.
	 */
	int mDID;
	int mKey;
	int mState;
	String mName = "";
	/**
	 * These are the raw bytes sent for this key, stored as a blob in "value".
	 */
	byte[] mValue;
	int mBrandIndex;
	int mBrandPos;
	int mRow;
	int mRes;
	/**
	 * The x and y positions are stored as floats and are only set together through SetPos.
	 */
	float mX;
	float mY;

	public void SetDID(int did) {
		mDID = did;
	}

	public void SetKey(int key) {
		mKey = key;
	}

	public int GetKey() {
		return mKey;
	}

	public void SetState(int state) {
		mState = state;
	}

	public int GetState() {
		return mState;
	}

	public void SetName(String name) {
		mName = name;
	}

	public void SetValue(byte[] value) {
		mValue = value;
	}

	public byte[] GetValue() {
		return mValue;
	}

	public void SetBrandIndex(int index) {
		mBrandIndex = index;
	}

	public void SetBrandPos(int pos) {
		mBrandPos = pos;
	}

	public void SetRow(int row) {
		mRow = row;
	}

	public void SetRes(int res) {
		mRes = res;
	}

	public void SetPos(float x, float y) {
		mX = x;
		mY = y;
	}

	/**
	 * No id is put here, so the same values serve both an insert and an update.
	 */
	ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("did", mDID);
		v.put("code", mKey);
		v.put("state", mState);
		v.put("name", mName);
		v.put("value", mValue);
		v.put("brand_index", mBrandIndex);
		v.put("brand_pos", mBrandPos);
		v.put("code_row", mRow);
		v.put("res", mRes);
		v.put("x", mX);
		v.put("y", mY);
		return v;
	}

	/**
	 * Columns are found by name, so their order in the query does not matter. A missing name makes
	 * getColumnIndex return -1.
	 */
	static ETKey from(Cursor c) {
		ETKey k = new ETKey();
		k.mDID = c.getInt(c.getColumnIndex("did"));
		k.mKey = c.getInt(c.getColumnIndex("code"));
		k.mState = c.getInt(c.getColumnIndex("state"));
		k.mName = c.getString(c.getColumnIndex("name"));
		k.mValue = c.getBlob(c.getColumnIndex("value"));
		k.mBrandIndex = c.getInt(c.getColumnIndex("brand_index"));
		k.mBrandPos = c.getInt(c.getColumnIndex("brand_pos"));
		k.mRow = c.getInt(c.getColumnIndex("code_row"));
		k.mRes = c.getInt(c.getColumnIndex("res"));
		k.mX = c.getFloat(c.getColumnIndex("x"));
		k.mY = c.getFloat(c.getColumnIndex("y"));
		return k;
	}
}
