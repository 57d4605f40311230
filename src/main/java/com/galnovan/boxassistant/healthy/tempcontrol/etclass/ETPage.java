/*
 * Keeps the app-wide list of groups. getInstance creates it once with the application context.
 * Load fills the list from ETDB.GROUP in id order and then loads each group's devices. Inster,
 * Update and Delete pass each call to every group. Other screens address groups by their index in
 * this list, so the indices shift after a group is deleted and Load runs again.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.etclass;

import android.content.Context;
import android.database.Cursor;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IOp;

import java.util.ArrayList;

/** The groups of the remote pages. After Load there is at least one (a new one not yet stored). */
public class ETPage implements IOp {
	/**
	 * The singleton holds the application context rather than an activity, so it keeps no screen
	 * alive.
	 */
	private static ETPage mThis = null;
	private final Context mContext;
	private final ArrayList<ETGroup> mGroups = new ArrayList<ETGroup>();

	public static synchronized ETPage getInstance(Context context) {
		if (mThis == null) {
			mThis = new ETPage(context.getApplicationContext());
		}
		return mThis;
	}

	private ETPage(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void Load(ETDB db) {
		mGroups.clear();
		// All groups are read and the cursor is closed before their devices load, so only one
		// cursor is open at a time.
		Cursor c = db.getWritableDatabase().query(ETDB.GROUP, null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				mGroups.add(new ETGroup(c));
			}
		} finally {
			c.close();
		}
		for (ETGroup group : mGroups) {
			group.Load(db);
		}
		// On a new install there are no rows, so the list gets one unsaved group;
		// FragmentDevice.refresh then stores it through Inster.
		if (mGroups.isEmpty()) {
			mGroups.add(new ETGroup(mContext.getString(R.string.et_group_default)));
		}
	}

	@Override
	public void Inster(ETDB db) {
		for (ETGroup group : mGroups) {
			group.Inster(db);
		}
	}

	@Override
	public void Update(ETDB db) {
		for (ETGroup group : mGroups) {
			group.Update(db);
		}
	}

	@Override
	public void Delete(ETDB db) {
		for (ETGroup group : mGroups) {
			group.Delete(db);
		}
		// Once cleared, GetCount is 0 until the next Load.
		mGroups.clear();
	}

	@Override
	public Object GetItem(int pos) {
		return pos >= 0 && pos < mGroups.size() ? mGroups.get(pos) : null;
	}

	@Override
	public int GetCount() {
		return mGroups.size();
	}
}
