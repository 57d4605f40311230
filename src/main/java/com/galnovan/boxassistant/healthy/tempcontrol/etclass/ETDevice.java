package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IOp;

import java.util.ArrayList;

/**
 * A device of a group (TV 8192, IPTV 8448, STB 16384, DC 8960, DVD 24576, AIR 49152, fans 32768,
 * projector 40960, light 57344, power 11008, custom) with its keys. GetItem/GetCount walk the keys.
 */
public abstract class ETDevice implements IOp {
	/** The "add a device" entry each group ends with. */
	public static final int TYPE_ADD = 0xFF000000;
	public static final int TYPE_CUSTOM = 0xFE000000;

	int mID = -1;
	int mGID;
	String mName = "";
	int mType;
	int mRes;
	private final ArrayList<ETKey> mKeys = new ArrayList<ETKey>();
	private final ArrayList<ETKeyEx> mKeyExs = new ArrayList<ETKeyEx>();

	/** A device of that type, for rows read from the store. */
	static ETDevice create(int type) {
		ETDevice d;
		switch (type) {
		case 0x2000:
			d = new ETDeviceTV();
			break;
		case 0x2100:
			d = new ETDeviceIPTV();
			break;
		case 0xC000:
			d = new ETDeviceAIR(0, 0);
			break;
		default:
			d = new ETDeviceCustom();
			break;
		}
		d.SetType(type);
		return d;
	}

	public void SetName(String name) {
		mName = name;
	}

	public String GetName() {
		return mName;
	}

	public void SetType(int type) {
		mType = type;
	}

	public int GetType() {
		return mType;
	}

	public void SetRes(int res) {
		mRes = res;
	}

	public int GetRes() {
		return mRes;
	}

	public void SetGID(int gid) {
		mGID = gid;
	}

	/** Adds the key, or replaces the one with the same code. */
	public void SetKey(ETKey key) {
		for (int i = 0; i < mKeys.size(); i++) {
			if (mKeys.get(i).mKey == key.mKey) {
				mKeys.set(i, key);
				return;
			}
		}
		mKeys.add(key);
	}

	public void SetKeyEx(ETKeyEx ex) {
		mKeyExs.add(ex);
	}

	/** The key with that code, or null. */
	public ETKey GetKeyByValue(int key) {
		for (ETKey k : mKeys) {
			if (k.mKey == key) {
				return k;
			}
		}
		return null;
	}

	/** The IR code the key sends; throws when the device has no such key. */
	public byte[] GetKeyValue(int key) throws Exception {
		ETKey k = GetKeyByValue(key);
		if (k == null) {
			throw new Exception("no key 0x" + Integer.toHexString(key));
		}
		return k.GetValue();
	}

	@Override
	public Object GetItem(int pos) {
		return pos >= 0 && pos < mKeys.size() ? mKeys.get(pos) : null;
	}

	@Override
	public int GetCount() {
		return mKeys.size();
	}

	@Override
	public void Load(ETDB db) {
		if (mID < 0) {
			return;
		}
		SQLiteDatabase d = db.getWritableDatabase();
		Cursor c = d.query(ETDB.DEVICE, null, "id=?", new String[] { String.valueOf(mID) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				read(c);
			}
		} finally {
			c.close();
		}
		loadKeys(d);
	}

	@Override
	public void Inster(ETDB db) {
		SQLiteDatabase d = db.getWritableDatabase();
		mID = (int) d.insert(ETDB.DEVICE, null, values());
		insertKeys(d);
	}

	@Override
	public void Update(ETDB db) {
		SQLiteDatabase d = db.getWritableDatabase();
		String[] id = { String.valueOf(mID) };
		d.update(ETDB.DEVICE, values(), "id=?", id);
		d.delete(ETDB.KEY, "did=?", id);
		insertKeys(d);
	}

	@Override
	public void Delete(ETDB db) {
		SQLiteDatabase d = db.getWritableDatabase();
		String[] id = { String.valueOf(mID) };
		d.delete(ETDB.KEY, "did=?", id);
		d.delete(ETDB.DEVICE, "id=?", id);
	}

	void read(Cursor c) {
		mID = c.getInt(c.getColumnIndex("id"));
		mGID = c.getInt(c.getColumnIndex("gid"));
		mName = c.getString(c.getColumnIndex("name"));
		mType = c.getInt(c.getColumnIndex("type"));
		mRes = c.getInt(c.getColumnIndex("res"));
	}

	/** The stored keys replace the built ones; a device stored without keys keeps its own. */
	void loadKeys(SQLiteDatabase d) {
		Cursor c = d.query(ETDB.KEY, null, "did=?", new String[] { String.valueOf(mID) }, null, null, "id");
		try {
			if (c.getCount() > 0) {
				mKeys.clear();
			}
			while (c.moveToNext()) {
				mKeys.add(ETKey.from(c));
			}
		} finally {
			c.close();
		}
	}

	ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("gid", mGID);
		v.put("name", mName);
		v.put("type", mType);
		v.put("res", mRes);
		return v;
	}

	private void insertKeys(SQLiteDatabase d) {
		for (ETKey k : mKeys) {
			k.mDID = mID;
			d.insert(ETDB.KEY, null, k.values());
		}
	}
}
