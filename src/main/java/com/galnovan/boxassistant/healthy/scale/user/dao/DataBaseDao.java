/*
 * Stores scale users and their body-measurement results in a local SQLite database through
 * DbHelper, with one table of users keyed by name and one of results tagged by name and logtime.
 * Each method that touches the database opens its own handle from dbHelper and closes it before
 * returning, so no connection is held between calls. Every result read goes through parseAnResult,
 * which turns one cursor row into a UserResult. The year, month and week queries filter logtime by
 * comparing it with text bounds. They fill a LinkedHashMap keyed by month, day of month or day of
 * week.
 */
package com.galnovan.boxassistant.healthy.scale.user.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;
import com.galnovan.boxassistant.healthy.scale.utils.FileUtils;
import com.galnovan.boxassistant.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class DataBaseDao {

	private static DataBaseDao dataDao;

	Context context;

	DbHelper dbHelper;

	/**
	 * Name of the database file handed to DbHelper in the constructor.
	 */
	private static final String dbname = "tx_scale.db";

	private static final String ALBUM_PATH = "";

	/**
	 * Package-private, so code outside this package gets an instance through DataBaseManager,
	 * which builds one in its own constructor.
	 */
	DataBaseDao(Context context) {
		dbHelper = new DbHelper(context, dbname);
		this.context = context;
	}

	/**
	 * Copies the current row of a cursor into a UserResult without moving the cursor, so the
	 * caller must already have positioned it on a row. The cursor must include every result column
	 * plus logtime. Each float becomes text by string concatenation, so a stored 21.5 becomes
	 * "21.5". If logtime fails to parse, the stack trace is printed and the result comes back with
	 * no measure time.
	 */
	public UserResult parseAnResult(Cursor localCursor) {

		UserResult tempResult = new UserResult();

		tempResult.setBmi("" + localCursor.getFloat(localCursor
				.getColumnIndex("bmi")));
		tempResult.setBoneContent(""
				+ localCursor.getFloat(localCursor
				.getColumnIndex("boneContent")));
		tempResult.setUserWeight(""
				+ localCursor.getFloat(localCursor.getColumnIndex("weight")));
		tempResult.setMuscleContent(""
				+ localCursor.getFloat(localCursor
				.getColumnIndex("muscleContent")));
		tempResult.setFatContent(""
				+ localCursor.getFloat(localCursor.getColumnIndex("fatContent")));
		tempResult.setCalorie(""
				+ localCursor.getFloat(localCursor.getColumnIndex("calorie")));
		tempResult.setWaterContent(""
				+ localCursor.getFloat(localCursor
				.getColumnIndex("waterContent")));
		tempResult.setVisceralFatContent(""
				+ localCursor.getFloat(localCursor
				.getColumnIndex("visceralFatContent")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Calendar cal = Calendar.getInstance();
		String dateTime = localCursor.getString(localCursor
				.getColumnIndex("logtime"));

		ALog.i("logtime" + dateTime + "weight" + tempResult.getUserWeight());
		Date date;
		try {
			date = sdf.parse(dateTime);
			cal.setTime(date);

			// Keeps only the date part: a logtime of "2016-03-05 08:30:00" is stored as
			// "2016-03-05".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			tempResult.setMeasureTime(format.format(date));

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return tempResult;
	}

	/**
	 * Returns the first userinfo row whose name matches exactly, or null when userName is empty or
	 * no row matches. If names repeat, only the first matching row is read.
	 */
	public UserInfo getUserByName(String userName) {

		String[] clomus = new String[] { "gender", "name", "height",
				"photo", "birth" };
		UserInfo user = null;
		if (!TextUtils.isEmpty(userName)) {

			SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
			String whereArgs[] = new String[] { userName };
			Cursor localCursor = localSQLiteDatabase.query("userinfo",
					clomus, "name=?", whereArgs, null, null, null);

			ALog.i("getUserByName userName" + userName);

			if (localCursor != null && localCursor.getCount() > 0) {

				if (localCursor.moveToNext()) {
					ALog.i("getUserByName userName" + userName);
					user = new UserInfo();
					user.setUserNickName(localCursor.getString(localCursor
							.getColumnIndex("name")));
					ALog.i("localCursor.get"
							+ localCursor.getInt(localCursor
							.getColumnIndex("gender")));
					// gender is narrowed to a byte, so stored values outside -128..127 wrap
					// around.
					user.setUserGender((byte) localCursor.getInt(localCursor
							.getColumnIndex("gender")));
					user.setUserHeight(localCursor.getInt(localCursor
							.getColumnIndex("height")));
					user.setUserImgPath(localCursor.getString(localCursor
							.getColumnIndex("photo")));
					user.setBirthday(localCursor.getString(localCursor
							.getColumnIndex("birth")));
				}
				localCursor.close();
				localSQLiteDatabase.close();

			} else {
				localCursor.close();
				localSQLiteDatabase.close();
			}
		}

		return user;
	}

	/**
	 * Returns every userinfo row in the order SQLite yields them; an empty table gives an empty
	 * list, not null.
	 */
	public ArrayList<UserInfo> getUsers() {

		ArrayList<UserInfo> userLists = new ArrayList<UserInfo>();

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		String[] clomus = new String[] { "gender", "name", "height",
				"photo", "birth" };

		Cursor localCursor = localSQLiteDatabase.query("userinfo",
				clomus, null, null, null, null, null);
		while (localCursor.moveToNext()) {
			UserInfo user = new UserInfo();
			user.setUserNickName(localCursor.getString(localCursor
					.getColumnIndex("name")));
			user.setUserGender((byte) localCursor.getInt(localCursor
					.getColumnIndex("gender")));
			user.setUserHeight(localCursor.getInt(localCursor
					.getColumnIndex("height")));
			user.setUserImgPath(localCursor.getString(localCursor
					.getColumnIndex("photo")));
			user.setBirthday(localCursor.getString(localCursor
					.getColumnIndex("birth")));
			userLists.add(user);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return userLists;
	}

	/**
	 * Returns one result per month of the given year for the named user, keyed 1 to 12. Rows
	 * arrive in ascending logtime, and a later row in the same month replaces the earlier one, so
	 * each month holds its latest measurement. The LinkedHashMap keeps months in the order they
	 * first appeared. Rows whose logtime does not parse are skipped.
	 */
	public LinkedHashMap<Integer, UserResult> getResultsbyYear(String nameString,
															   int year) {

		LinkedHashMap<Integer, UserResult> localHashMap = new LinkedHashMap<Integer, UserResult>();

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		StringBuilder startTime = new StringBuilder();
		StringBuilder endTime = new StringBuilder();

		startTime.append(year);
		startTime.append("-");

		endTime.append(year);
		endTime.append("-");

		// The bounds are compared with logtime as text, not as dates. For year 2016 they are
		// "2016-00" and "2016-13", and "2016-03-05 ..." falls between them.
		startTime.append("0").append("0");
		endTime.append("1").append("3");

		String[] clomns = new String[] { "bmi", "waterContent",
				"boneContent", "weight", "muscleContent",
				"visceralFatContent", "fatContent", "calorie",
				"logtime" };
		String whereArgs[] = new String[] { startTime.toString(),
				endTime.toString(), nameString };

		Cursor cur = localSQLiteDatabase.query(
				"testResult",
				clomns,
				"logtime>? and "
						+ "logtime<? "
						+ " and " + "name=?", whereArgs, null,
				null, "logtime ASC");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Calendar cal = Calendar.getInstance();
		while (cur.moveToNext()) {
			Date date;
			String dateTime = cur.getString(cur.getColumnIndex("logtime"));
			try {
				date = sdf.parse(dateTime);
				cal.setTime(date);
				// Calendar.MONTH is zero-based, so March (2) is stored under key 3.
				localHashMap.put(cal.get(Calendar.MONTH) + 1, parseAnResult(cur));

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		cur.close();
		localSQLiteDatabase.close();

		return localHashMap;
	}

	/**
	 * month is zero-based, like Calendar.MONTH. Returns the latest result of each day of that
	 * month for the named user, keyed by day of month, in ascending date order.
	 */
	public LinkedHashMap<Integer, UserResult> getResultByMonth(String name, int year,
															   int month) {
		ALog.i("month" + month + "year" + year);

		LinkedHashMap<Integer, UserResult> localHashMap = new LinkedHashMap<Integer, UserResult>();

		StringBuilder maxmonth = new StringBuilder();
		StringBuilder minmonth = new StringBuilder();

		maxmonth.append(year);
		maxmonth.append("-");

		minmonth.append(year);
		minmonth.append("-");

		// The month is zero-padded so the text comparison lines up with logtime. For year 2016 and
		// month 2 the bounds are "2016-03-01" and "2016-03-32".
		if (month + 1 < 10) {
			minmonth.append(0).append(month + 1).append("-").append(0).append(1);
			maxmonth.append(0).append(month + 1).append("-").append(32);
		} else if (month + 1 >= 10) {
			// Months 10 to 12 need no padding; for year 2016 and month 11 the bounds are
			// "2016-12-01" and "2016-12-32".
			minmonth.append(month + 1).append("-").append(0).append(1);
			maxmonth.append(month + 1).append("-").append(32);
		}

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		String[] valueContent = new String[] { "bmi",
				"waterContent", "boneContent", "weight",
				"muscleContent", "visceralFatContent",
				"fatContent", "calorie", "logtime" };

		String[] whereArgs = new String[] { minmonth.toString(),
				maxmonth.toString(), name };
		ALog.i("month" + whereArgs[0] + "month" + whereArgs[1]);
		// The comparisons are strict, yet rows on the 1st still match, because "2016-03-01
		// 08:00:00" sorts above its own prefix "2016-03-01".
		Cursor cursor = localSQLiteDatabase.query(
				"testResult",
				valueContent,
				"logtime>? and logtime<? and name=?", whereArgs, null,
				null, "logtime ASC");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Calendar cal = Calendar.getInstance();
		while (cursor.moveToNext()) {
			Date date;
			String dateTime = cursor.getString(cursor
					.getColumnIndex("logtime"));
			try {
				date = sdf.parse(dateTime);
				cal.setTime(date);

				// Calendar.DATE is the day of month, so several readings on one day collapse into
				// the last of them.
				localHashMap.put(cal.get(Calendar.DATE), parseAnResult(cursor));

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		cursor.close();
		localSQLiteDatabase.close();

		return localHashMap;
	}

	/**
	 * Covers the seven days before currentDay up to currentDay, compared as text. month is
	 * zero-based. For 2016, month 4 and currentDay 15 the bounds are "2016-05-08" and
	 * "2016-05-15~".
	 */
	public LinkedHashMap<Integer, UserResult> getResultByWeek(String name,
															  int year, int month, int currentDay) {

		ALog.i("month" + month + "year" + year);
		LinkedHashMap<Integer, UserResult> localHashMap = new LinkedHashMap<Integer, UserResult>();

		StringBuilder maxmonth = new StringBuilder();
		StringBuilder minmonth = new StringBuilder();

		maxmonth.append(year);
		maxmonth.append("-");

		minmonth.append(year);
		minmonth.append("-");

		// From here on month is one-based, as written in logtime.
		month = month + 1;

		if (month < 10) {

			maxmonth.append(0).append(month).append("-");

		} else if (month >= 10) {
			maxmonth.append(month).append("-");

		}

		// lower bound is seven days before currentDay, reaching into the previous month if needed
		if (currentDay < 10) {

			if (currentDay < 7) {
				// When currentDay is 1 to 6 the lower bound falls in the previous month, and
				// January wraps to December of the prior year. For year 2016, January and
				// currentDay 3, minmonth is rebuilt as "2015-" and then gets "12-" followed by
				// preday.
				int pre_month = month - 1;
				int pre_year = year;
				if (pre_month == 0) {
					pre_month = 12;
					pre_year = year - 1;
					minmonth.setLength(0);
					minmonth.append(pre_year).append("-");
				}

				// preday is the value Utils gives for pre_year and pre_month - 1, minus the days
				// still missing from the seven; with currentDay 3 it subtracts 4.
				int preday = Utils.getDaysByYearMonth(pre_year, pre_month - 1)
						- (7 - currentDay);

				minmonth.append(pre_month >= 10 ? (pre_month + "") : ("0" + pre_month))
						.append("-").append(preday);
			} else {
				// currentDay 7 to 9 stays in the same month. currentDay 9 gives a lower day of
				// "02" and an upper day of "09", while currentDay 7 gives "00", which sorts below
				// every real day.
				minmonth.append(month >= 10 ? month + "" : "0" + month)
						.append("-").append(0).append(currentDay - 7);
			}

			maxmonth.append(0).append(currentDay);
		} else if (currentDay >= 10) {

			// For currentDay 10 to 16 the lower day drops below 10 and needs a leading zero. From
			// 17 on it has two digits, so 20 gives "13".
			if (currentDay - 7 < 10) {
				minmonth.append(month >= 10 ? month + "" : "0" + month)
						.append("-").append(0).append(currentDay - 7);
			} else {
				minmonth.append(month >= 10 ? month + "" : "0" + month)
						.append("-").append(currentDay - 7);
			}

			maxmonth.append(currentDay);
		}
		// Any time on currentDay sorts below this suffix, so currentDay itself is included.
		maxmonth.append("~");

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		String[] valueContent = new String[] { "bmi",
				"waterContent", "boneContent", "weight",
				"muscleContent", "visceralFatContent",
				"fatContent", "calorie", "logtime" };

		String[] whereArgs = new String[] { minmonth.toString(),
				maxmonth.toString(), name };
		ALog.i("month" + whereArgs[0] + "month" + whereArgs[1]);
		Cursor cursor = localSQLiteDatabase.query(
				"testResult",
				valueContent,
				"logtime>? and logtime<? and name=?", whereArgs, null,
				null, "logtime ASC");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Calendar cal = Calendar.getInstance();
		while (cursor.moveToNext()) {
			Date date;
			String dateTime = cursor.getString(cursor
					.getColumnIndex("logtime"));
			try {

				date = sdf.parse(dateTime);
				cal.setTime(date);

				// Keys are Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday. Rows on the
				// lower-bound day also match through the prefix rule, so for the 8th to the 15th
				// two calendar days share a key and the later day's reading wins.
				localHashMap.put(cal.get(Calendar.DAY_OF_WEEK), parseAnResult(cursor));

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		cursor.close();
		localSQLiteDatabase.close();

		return localHashMap;
	}

	/**
	 * Inserts a new userinfo row and does nothing when user is null or has an empty nick name.
	 * photo is put only when non-null, so otherwise the column gets its table default. No check
	 * for an existing name happens here; updateUserInfo makes that check before calling in.
	 */
	public void insertAnUser(UserInfo user) {

		if (user == null) {
			return;
		}

		String userName = user.getUserNickName();
		if (!TextUtils.isEmpty(userName)) {
			SQLiteDatabase localSQLiteDatabase = dbHelper.getWritableDatabase();

			ContentValues contentvaluse = new ContentValues();
			contentvaluse.put("name", user.getUserNickName());
			contentvaluse.put("birth", user.getBirthday());
			contentvaluse.put("height", user.getUserHeight());
			contentvaluse.put("gender", user.getUserGender());

			if (user.getUserImgPath() != null) {
				contentvaluse.put("photo", user.getUserImgPath());
			}
			long st = localSQLiteDatabase.insert("userinfo", null,
					contentvaluse);

			// SQLiteDatabase.insert returns the new row id, or -1 on failure; the value is only
			// logged.
			ALog.i("insert an user status " + st);
			localSQLiteDatabase.close();

		}

	}

	/**
	 * Every testResult row whose name equals contentValue gets its name set to whereArgs, so the
	 * first argument is the name matched and the second the name written. The count of changed
	 * rows is logged.
	 */
	public void upDateResultByName(String contentValue, String whereArgs) {
		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		ContentValues contentvaluse = new ContentValues();
		contentvaluse.put("name", whereArgs);
		String[] arrayOfString = new String[] { contentValue };

		int st = localSQLiteDatabase.update("testResult", contentvaluse,
				"name=?", arrayOfString);

		ALog.i("insert an user status " + st);
		localSQLiteDatabase.close();
	}

	/**
	 * Removes every userinfo row but leaves testResult rows in place.
	 */
	public void clearAllUsers() {

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
		localSQLiteDatabase.execSQL("DELETE" + " FROM "
				+ "userinfo");
		localSQLiteDatabase.close();
	}

	/**
	 * Deletes the user row by name and, when deleteResult is true, all of that user's testResult
	 * rows too, using two separate database openings rather than one transaction. The photo path
	 * goes to FileUtils.deleteDirectory whenever user is non-null, even if the name is empty and
	 * no rows were deleted.
	 */
	public void deleteAnUserAndResult(UserInfo user, boolean deleteResult) {
		if (user != null) {
			if (!TextUtils.isEmpty(user.getUserNickName())) {
				SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
				String whereInfoArgs[] = new String[] { user.getUserNickName() };
				localSQLiteDatabase.delete("userinfo",
						"name=?", whereInfoArgs);
				localSQLiteDatabase.close();

				if (deleteResult) {
					localSQLiteDatabase = dbHelper.getReadableDatabase();
					String whereResultArgs[] = new String[] { user
							.getUserNickName() };
					localSQLiteDatabase.delete("testResult",
							"name=?", whereResultArgs);
					localSQLiteDatabase.close();
				}
			}

			FileUtils.deleteDirectory(user.getUserImgPath());
		}

	}

	/**
	 * Returns testResult rows in ascending logtime; the query has no name filter, so rows of all
	 * users come back.
	 */
	public ArrayList<UserResult> getAllResult(String name) {

		ArrayList<UserResult> resultArrayList = new ArrayList<UserResult>();

		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		String[] columns = new String[] { "bmi", "waterContent",
				"boneContent", "weight", "muscleContent",
				"visceralFatContent", "fatContent", "calorie",
				"logtime" };

		Cursor resultCur = localSQLiteDatabase.query("testResult",
				columns, null, null, null, null, "logtime ASC");

		while (resultCur.moveToNext()) {

			resultArrayList.add(parseAnResult(resultCur));

		}
		resultCur.close();

		localSQLiteDatabase.close();

		return resultArrayList;

	}

	/**
	 * Queries userinfo rows whose age column equals "30" and logs the name and height of each.
	 */
	void getuserInfobyAge() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] userArray = new String[] { "gender", "name",
				"height", "photo" };
		String[] whereArgs = new String[] { "30" };
		Cursor cur = db.query("userinfo", userArray, "age"
				+ "=?", whereArgs, null, null, null);
		Log.d("Jordan", "query done count:" + cur.getCount());
		while (cur.moveToNext()) {
			String userName = cur.getString(cur.getColumnIndex("name"));
			int height = cur.getInt(cur.getColumnIndex("height"));
			byte[] photo = cur.getBlob(cur.getColumnIndex("photo"));
			if (photo != null) {
				BitmapFactory.decodeByteArray(photo, 0,
						photo.length);
			}

			Log.d("Jordan", "name:" + userName + ",height:" + height);

		}
		cur.close();
		db.close();
	}

	/**
	 * Inserts or updates a user keyed by nick name. A null user or empty name is ignored, an
	 * unknown name goes to insertAnUser, and a known one has birth, height, gender and photo
	 * rewritten. getUserByName opens and closes its own handle before this method opens another.
	 */
	public void updateUserInfo(UserInfo user) {
		if (user == null)
			return;

		if (TextUtils.isEmpty(user.getUserNickName()))
			return;

		UserInfo temp = getUserByName(user.getUserNickName());
		if (temp == null) {
			insertAnUser(user);
			return;
		}

		ALog.i("updateUserInfo");
		SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();

		ContentValues contentvaluse = new ContentValues();
		contentvaluse.put("birth", user.getBirthday());
		contentvaluse.put("height", user.getUserHeight());
		contentvaluse.put("gender", user.getUserGender());

		contentvaluse.put("name", user.getUserNickName());

		// A null image path leaves the stored photo as it was rather than clearing it.
		if (user.getUserImgPath() != null) {
			contentvaluse.put("photo", user.getUserImgPath());
		}

		String[] nameArgs = new String[] { user.getUserNickName() };
		localSQLiteDatabase.update("userinfo", contentvaluse,
				"name=?", nameArgs);
		ALog.i("updateUserInfo");
		localSQLiteDatabase.close();

	}

	/**
	 * Returns all results for the name in the order SQLite yields them, since no ORDER BY is
	 * given; an empty name returns an empty list.
	 */
	public ArrayList<UserResult> getResultsbyName(String name) {

		ArrayList<UserResult> resultArrayList = new ArrayList<UserResult>();
		if (!TextUtils.isEmpty(name)) {
			SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
			String[] resultColumns = new String[] { "bmi",
					"waterContent", "boneContent", "weight",
					"muscleContent", "visceralFatContent",
					"fatContent", "calorie", "logtime" };
			String[] nameArgs = new String[] { name };

			Cursor cursor = localSQLiteDatabase.query("testResult",
					resultColumns, "name=?", nameArgs, null,
					null, null);

			while (cursor.moveToNext()) {
				resultArrayList.add(parseAnResult(cursor));
			}

			cursor.close();
			localSQLiteDatabase.close();

		}

		return resultArrayList;

	}

	/**
	 * Returns the row the cursor reaches with moveToLast, or null for an empty name or when no row
	 * matches.
	 */
	public UserResult getLastResultsbyName(String name) {

		UserResult result = null;
		if (!TextUtils.isEmpty(name)) {
			SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
			String[] resultColumns = new String[] { "bmi",
					"waterContent", "boneContent", "weight",
					"muscleContent", "visceralFatContent",
					"fatContent", "calorie", "logtime" };
			String[] nameArgs = new String[] { name };

			Cursor cursor = localSQLiteDatabase.query("testResult",
					resultColumns, "name=?", nameArgs, null,
					null, null);

			// The break makes the loop run at most once, and moveToLast returns false on an empty
			// cursor, leaving result null.
			while (cursor.moveToLast()) {
				result = parseAnResult(cursor);
				break;
			}

			cursor.close();
			localSQLiteDatabase.close();

		}

		return result;

	}

	/**
	 * Adds one testResult row for the result's user. Only a null name is skipped, so an empty name
	 * is still stored. logtime is not put here, so the row takes whatever default the table gives
	 * that column.
	 */
	public void insertResult(UserResult result) {

		if (result == null) {
			return;
		}

		String userName = result.getUserNickName();

		if (userName != null) {

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			ContentValues contentvaluse = new ContentValues();
			contentvaluse.put("name", result.getUserNickName());
			contentvaluse.put("bmi", result.getBmi());
			contentvaluse.put("boneContent", result.getBoneContent());
			contentvaluse.put("weight", result.getUserWeight());
			contentvaluse.put("muscleContent", result.getMuscleContent());

			contentvaluse.put("fatContent", result.getFatContent());
			contentvaluse.put("calorie", result.getCalorie());
			contentvaluse.put("waterContent", result.getWaterContent());
			contentvaluse.put("visceralFatContent",
					result.getVisceralFatContent());

			long st = db.insert("testResult", null, contentvaluse);
			ALog.i("insertResult ret" + st);

			db.close();

		}
	}

}
