/*
 * Holds one group row of ETDB.GROUP and the devices whose gid points at it, and passes the IOp
 * calls on to them. A group built from a name has id -1 until Inster stores it, and Load on such a
 * group leaves it with no devices. Inster has to run before devices are added, because each device
 * takes the group's id as its gid. Delete removes the loaded devices first, then the group row.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IOp;

import java.util.ArrayList;

/** A group of devices; its last item is the "add a device" entry (type ETDevice.TYPE_ADD). */
public class ETGroup implements IOp {
	/**
	 * A negative id means the group is not stored yet; Load and Inster both test for this.
	 */
	private int mID = -1;
	private String mName = "";
	private int mType;
	private int mRes;
	private final ArrayList<ETDevice> mDevices = new ArrayList<ETDevice>();

	ETGroup(String name) {
		mName = name;
	}

	ETGroup(Cursor c) {
		mID = c.getInt(c.getColumnIndex("id"));
		mName = c.getString(c.getColumnIndex("name"));
		mType = c.getInt(c.getColumnIndex("type"));
		mRes = c.getInt(c.getColumnIndex("res"));
	}

	public int GetID() {
		return mID;
	}

	public String GetName() {
		return mName;
	}

	public int GetType() {
		return mType;
	}

	public int GetRes() {
		return mRes;
	}

	@Override
	public Object GetItem(int pos) {
		// Any position out of range, including -1, gives null instead of throwing.
		return pos >= 0 && pos < mDevices.size() ? mDevices.get(pos) : null;
	}

	@Override
	public int GetCount() {
		return mDevices.size();
	}

	/** Reads the group's devices in the order they were added, the "add" entry last. */
	@Override
	public void Load(ETDB db) {
		// The list is cleared before the id check, so an unsaved group reports a count of 0.
		mDevices.clear();
		if (mID < 0) {
			return;
		}
		SQLiteDatabase d = db.getWritableDatabase();
		// SQLite orders by the 0/1 result of type=TYPE_ADD and then by id, so ordinary devices
		// come first in insertion order and the add entry comes last.
		Cursor c = d.query(ETDB.DEVICE, null, "gid=?", new String[] { String.valueOf(mID) }, null, null,
				"type=" + ETDevice.TYPE_ADD + ", id");
		try {
			while (c.moveToNext()) {
				// The concrete device class is picked from the stored type before the row is read
				// into it, and its keys are read through the same database handle.
				ETDevice device = ETDevice.create(c.getInt(c.getColumnIndex("type")));
				device.read(c);
				device.loadKeys(d);
				mDevices.add(device);
			}
		} finally {
			c.close();
		}
	}

	/** Stores the group if it is new, and gives an empty group its "add a device" entry. */
	@Override
	public void Inster(ETDB db) {
		if (mID < 0) {
			// insert returns the new row id, which becomes this group's id and the gid of the add
			// entry below.
			mID = (int) db.getWritableDatabase().insert(ETDB.GROUP, null, values());
		}
		// Only an empty list gets the add entry, so calling Inster again on a loaded group does
		// not add a second one.
		if (mDevices.isEmpty()) {
			ETDevice add = new ETDeviceCustom();
			add.SetType(ETDevice.TYPE_ADD);
			add.SetGID(mID);
			add.Inster(db);
			mDevices.add(add);
		}
	}

	@Override
	public void Update(ETDB db) {
		db.getWritableDatabase().update(ETDB.GROUP, values(), "id=?", new String[] { String.valueOf(mID) });
	}

	@Override
	public void Delete(ETDB db) {
		// Only devices held in mDevices are deleted; after Load these are all rows with this gid.
		for (ETDevice device : mDevices) {
			device.Delete(db);
		}
		db.getWritableDatabase().delete(ETDB.GROUP, "id=?", new String[] { String.valueOf(mID) });
	}

	/**
	 * The id column is left out, so SQLite assigns it on insert and update never changes it.
	 */
	private ContentValues values() {
		ContentValues v = new ContentValues();
		v.put("name", mName);
		v.put("type", mType);
		v.put("res", mRes);
		return v;
	}
}
