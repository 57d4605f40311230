/*
 * Defines the SQLite schema for a local store of scale users and their measurement results, and
 * creates it through SQLiteOpenHelper. Android calls onCreate only the first time a database of
 * the given name is opened, and that runs both CREATE statements. The three constructors differ
 * only in the version and cursor factory they pass to the superclass. A separate method removes a
 * database file by a fixed name through the context.
 */
package com.galnovan.boxassistant.healthy.scale.user.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
    private static final String TAG = "GalnoVan_DbHelper";
    private static final int DATABASE_VERSION = 1;

    /**
     * Columns reserve1 to reserve3 declare no type, so SQLite gives them no type affinity and
     * keeps any written value as it is.
     */
    private static final String CREAT_SCALE_USER_TABLE = "create table userinfo"
            + "(accountID TEXT,"
            + " defaultUserID INTEGER,"
            + " userID INTEGER,"
            + " gender INTEGER,"
            + " age INTEGER,"
            + " height INTEGER,"
            + " name CHAR(50),"
            + " birth CHAR(50),"
            + "photo CHAR(50),"
            + "reserve1,"
            + "reserve2,"
            + "reserve3)";

    /**
     * When an insert omits logtime, SQLite fills it with the local date and time of the insert, so
     * callers need not supply a timestamp.
     */
    private static final String CREAT_SCALE_RESULT_TABLE = "CREATE TABLE testResult "
            + "(accountId TEXT,"
            + "name CHAR(50), "
            + "bmi FLOAT, "
            + "lastRecord INTEGER, "
            + "userID INTEGER, "
            + "waterContent FLOAT, "
            + "boneContent FLOAT, "
            + "weight FLOAT, "
            + "muscleContent FLOAT, "
            + "visceralFatContent FLOAT, "
            + "fatContent FLOAT, "
            + "calorie INTEGER,  "
            + "logtime TIMESTAMP default (datetime('now', 'localtime'))  "
            + ")";

    public DbHelper(Context context, String name) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file to decide
        // whether onCreate or onUpgrade runs.
        this(context, name, null, DATABASE_VERSION);
    }

    public DbHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "oncreate begin execSql create table");
        db.execSQL(CREAT_SCALE_RESULT_TABLE);
        db.execSQL(CREAT_SCALE_USER_TABLE);
        Log.i(TAG, "oncreate end execSql create table");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Deletes by a literal file name, so it removes this helper's database only when the helper
     * was built with that same name.
     */
    public boolean deleteDatabase(Context context) {
        return context.deleteDatabase("tx_scale.db");
    }

}
