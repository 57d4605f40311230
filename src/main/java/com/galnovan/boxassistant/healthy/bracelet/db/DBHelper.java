/*
 * Opens the bracelet SQLite database through OrmLite, creates the CollectUnit and UserInfo tables
 * on first open, and caches one DAO per table. getInstance keeps a single helper bound to the
 * application context, and the synchronized DAO getters make concurrent callers share one DAO.
 */
package com.galnovan.boxassistant.healthy.bracelet.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galnovan.boxassistant.healthy.bracelet.ble.CollectUnit;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The bracelet's local store: hourly step/sleep records (table collectunit) and the wearer's
 * profile (table userinfo), one shared helper per process.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "bracelet.db";
	private static final int DATABASE_VERSION = 1;

	private static DBHelper mInstance;
	private Dao<CollectUnit, Integer> mCollectDao;
	private Dao<UserInfo, Integer> mUserInfoDao;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context is stored, so the singleton does not hold on to an activity
			// that was passed in.
			mInstance = new DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, CollectUnit.class);
			TableUtils.createTable(connectionSource, UserInfo.class);
		} catch (SQLException e) {
			// onCreate cannot declare SQLException, so a failed table creation is rethrown
			// unchecked and reaches whoever opened the database.
			throw new IllegalStateException("create bracelet tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Any version change drops both tables, with ignoreErrors set to true, and then
			// recreates them empty, so all stored records and the profile are lost.
			TableUtils.dropTable(connectionSource, CollectUnit.class, true);
			TableUtils.dropTable(connectionSource, UserInfo.class, true);
		} catch (SQLException e) {
			throw new IllegalStateException("drop bracelet tables", e);
		}
		onCreate(db, connectionSource);
	}

	public synchronized Dao<CollectUnit, Integer> getCollectDao() throws SQLException {
		if (mCollectDao == null) {
			// The DAO is created on first use and reused afterwards.
			mCollectDao = getDao(CollectUnit.class);
		}
		return mCollectDao;
	}

	public synchronized Dao<UserInfo, Integer> getUserInfoDao() throws SQLException {
		if (mUserInfoDao == null) {
			mUserInfoDao = getDao(UserInfo.class);
		}
		return mUserInfoDao;
	}
}
