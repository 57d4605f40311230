/*
 * Collects raw bracelet samples, folds them into per-hour totals keyed by year, month, day and
 * hour, and stores those totals through ORMLite DAOs. getStepsByHour is the main path. It merges
 * each sample in mDetailList into mHourList, where new hours are flagged newData and existing
 * hours are recorded in mChangedHourList. It then sorts the list and calls saveStepsDataToLocal,
 * which inserts the new rows and updates the changed ones. loadDataFromLocal replaces mHourList
 * with the stored rows and records the date and hour of the last row. One shared instance holds
 * all this state, and the static context given to SetContext is what DBHelper.getInstance receives
 * when the DAOs are first fetched.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.bracelet.db.DBHelper;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;
import com.galnovan.boxassistant.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StepsDataCollection {
	/**
	 * Volatile so that a thread passing the unsynchronized check in getInstance sees a fully
	 * constructed instance.
	 */
	private static volatile StepsDataCollection mInstance;
	private static Context mContext;
	Dao<CollectUnit, Integer> mCollectDao;
	Dao<UserInfo, Integer> mUserInfoDao;
	DBHelper mDbHelper;
	
	/**
	 * Raw samples added by addCollectUnitData; getStepsByHour consumes and clears them.
	 */
	List<CollectUnit> mDetailList = new ArrayList<CollectUnit>();
	/**
	 * Per-hour totals, one entry per year/month/day/hour, with the sample count split into steps,
	 * sleeps and sports; loadDataFromLocal replaces this list with a new one.
	 */
	List<CollectUnit> mHourList = new ArrayList<CollectUnit>();
	/**
	 * Already-stored hour entries whose totals grew since the last save; the contains checks keep
	 * each entry here once, and saving empties the list.
	 */
	private List<CollectUnit> mChangedHourList = new ArrayList<CollectUnit>();
	private UserInfo mUserInfo;
	private long mAllStepsToday;
	private String mCurSyncDateTime;
	/**
	 * These stay -1 until loadDataFromLocal finds a row or getStepsByHour sees a sample with
	 * nonzero steps.
	 */
	private int mLastLoadYear = -1;
	private int mLastLoadMonth = -1;
	private int mLastLoadDay = -1;
	private int mLastLoadHour = -1;
	private int mLastLoadWeek = -1;
	private String mCityName;
	private String mConnectDeviceMac;
	private BraceletDevice mCurDevice;
	
	
	public int getLastLoadYear() {
		return mLastLoadYear;
	}

	public int getLastLoadMonth() {
		return mLastLoadMonth;
	}

	public int getLastLoadDay() {
		return mLastLoadDay;
	}

	public int getLastLoadHour() {
		return mLastLoadHour;
	}

	public int getLastLoadWeek() {
		return mLastLoadWeek;
	}

	public void SetCityName(String name){
		mCityName = name;
	}
	
	public String getCityName(){
		return mCityName;
	}
	
	public BraceletDevice getCurDevice() {
		return mCurDevice;
	}

	public void SetCurDevice(BraceletDevice curDevice, Context con) {
		// A null device clears the field but leaves the previously stored address in place.
		mCurDevice = curDevice;
		if (curDevice == null)
			return ;
		SharedPreferences sharedata = con.getSharedPreferences("BraceletInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor shareData = sharedata.edit();
		if (shareData != null && mCurDevice != null){
			
			// Stored under "mac" in the "BraceletInfo" preferences, where getConnectDeviceMac
			// reads it back; commit writes synchronously.
			shareData.putString("mac", mCurDevice.btAddress);
			shareData.commit();
		}
	}

	public String getConnectDeviceMac(Context con) {
		SharedPreferences sharedata = con.getSharedPreferences("BraceletInfo", Context.MODE_PRIVATE);
		// Null when no device address was ever stored.
		mConnectDeviceMac = sharedata.getString("mac", null);
		return mConnectDeviceMac;
	}

	public void SetAllStepsToday(long mAllStepsToday) {
		this.mAllStepsToday = mAllStepsToday;
	}
	
	public long getAllStepsToday(){
		return mAllStepsToday;
	}
	public String getCurSyncDateTime() {
		return mCurSyncDateTime;
	}

	public void setCurSyncDateTime(String mCurSyncDateTime) {
		this.mCurSyncDateTime = mCurSyncDateTime;
	}

	/**
	 * Only this constructor is used by getInstance, so the shared instance starts with an empty
	 * UserInfo.
	 */
	public StepsDataCollection(){
		if (mUserInfo == null){
			mUserInfo = new UserInfo();
		}
	}
	public void clearDatailList(){
		mDetailList.clear();
	}
	public void clearHourList(){
		mHourList.clear();
	}
	public boolean addCollectUnitData(CollectUnit data){
		if (data!= null){
			mDetailList.add(data);
			return true;
		}
		return false;
	}
	public StepsDataCollection(UserInfo userInfo){
		mUserInfo = userInfo;
	}
	
	public void setUserInfo(UserInfo info){
		mUserInfo = info;
	}
	public UserInfo getUserInfo(){
		return mUserInfo;
	}
	public static void SetContext(Context mContext){
		StepsDataCollection.mContext = mContext;
	}
	/**
	 * Double-checked locking: the lock is only taken while the instance is still unset, and the
	 * second check stops two racing threads from both constructing one.
	 */
	public static StepsDataCollection getInstance(){
		if (mInstance != null){
			return mInstance;
		}
		synchronized (StepsDataCollection.class) {
			if (mInstance != null){
				return mInstance;
			}
			mInstance = new StepsDataCollection();
			return mInstance;
		}
	}
	
	public boolean saveStepsDataToLocal(){
		// DAOs are fetched lazily on the first save or load and reused afterwards.
		if (mDbHelper == null){
			mDbHelper = DBHelper.getInstance(mContext);
			try {
				mCollectDao = mDbHelper.getCollectDao();
				mUserInfoDao = mDbHelper.getUserInfoDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (mHourList.size() > 0){
			for (int i = 0; i < mHourList.size(); i++ ){
				if (mHourList.get(i).newData){
					try {
						// Hours flagged newData are inserted and then unflagged, so the next save
						// does not insert them a second time.
						mCollectDao.create(mHourList.get(i));
						mHourList.get(i).newData = false;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		for (CollectUnit item:mChangedHourList){
			// New entries are skipped because the insert above already wrote their totals.
			if (!item.newData){
				try {
					mCollectDao.update(item);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		mChangedHourList.clear();
		ALog.i("save steps data to local save size is :" + mHourList.size());
		return true;
	}
	/**
	 * Updates if any user row exists, otherwise creates one; it relies on mUserInfoDao having been
	 * set by an earlier save or load.
	 */
	public void saveUserInfoData(){
		if (mUserInfo != null){
			try {
				List<UserInfo> lists = mUserInfoDao.queryForAll();
				if (lists != null && lists.size() > 0){
					mUserInfoDao.update(mUserInfo);
				}
				else{
					mUserInfoDao.create(mUserInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	private void add(CollectUnit data, boolean exist){
		try {
			if (exist == true){
				QueryBuilder<CollectUnit, Integer> qb = mCollectDao.queryBuilder();
				qb.where().eq("year", String.valueOf(data.year)).and().eq("month", String.valueOf(data.month)).and().eq("day", String.valueOf(data.day)).and().eq("hour", String.valueOf(data.hour));
				List<CollectUnit> lists = qb.query();
				if (lists.size() == 0){
					mCollectDao.create(data);				
				}
				else{
					mCollectDao.update(data);
				}
			}
			else{
				mCollectDao.create(data);				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean loadDataFromLocal(){
		if (mDbHelper == null){
			mDbHelper = DBHelper.getInstance(mContext);
			try {
				mCollectDao = mDbHelper.getCollectDao();
				mUserInfoDao = mDbHelper.getUserInfoDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		mHourList.clear();
		QueryBuilder<CollectUnit, Integer> builder = null;
		try {
			builder = mCollectDao.queryBuilder();
			// Ascending id puts the most recently inserted row last, and that row supplies the
			// last-load fields.
			builder.orderBy("id", true);
			if (builder != null){
				mHourList = builder.query();
				if (mHourList != null && mHourList.size() > 0){
					ALog.i("the load hour list size is :" + mHourList.size());
					for (CollectUnit item:mHourList){
						// Rows read from the database already exist there, so they are unflagged
						// to avoid a duplicate insert on the next save.
						item.newData = false;
					}
					mLastLoadYear = mHourList.get(mHourList.size() - 1).year;
					mLastLoadMonth = mHourList.get(mHourList.size() - 1).month;
					mLastLoadDay = mHourList.get(mHourList.size() - 1).day;
					mLastLoadHour = mHourList.get(mHourList.size() - 1).hour;
					try {
						// Built as a zero-padded yyyy-MM-dd string; if parsing throws,
						// mLastLoadWeek keeps its earlier value.
						mLastLoadWeek = Utils.dayForWeek(String.format("%04d-%02d-%02d",mLastLoadYear, mLastLoadMonth, mLastLoadDay));
					} catch (Exception e) {
						e.printStackTrace();
					}
					ALog.i("the last load week:" + mLastLoadWeek + " " + mLastLoadHour);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		try {
			List<UserInfo> lists = mUserInfoDao.queryForAll();
			if (lists != null && lists.size() > 0){
				// Only the first stored user row is used.
				mUserInfo = lists.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		return true;
	}
	
	public boolean loadDataFromCloud(){
		
		return true;
	}
	public boolean saveDataToCloud(){
		
		return true;
	}
	/**
	 * 卡路里计算算法:卡路里(KCal)=步幅×步数×6.53×体重（/Kg）/1000000
	 */
	public float computeCalorie(int lStep){

		float cal = 0;
		// Without user info the result is 0.
		if (mUserInfo == null){
			return 0;
		}
		
		// Example: stride 70, 10000 steps and weight 60 give 70 × 10000 × 6.53 × 60 / 1000000 =
		// 274.26.
		cal = (float) (mUserInfo.stride * lStep*6.53*mUserInfo.weight/1000000);
		ALog.i("the calorie is :" + cal);
		return cal;
	}
	
	public List<CollectUnit> getStepsList(){
		return mDetailList;
	}
	/**
	 * The sample's count is always read from its steps field and routed by mode: 0 to steps, 1 to
	 * sleeps and 2 to sports; other modes add nothing.
	 */
	private void addSampleCount(CollectUnit unit, CollectUnit sample){
		if (sample.mode == 0){
			unit.steps += sample.steps;
		}
		else if (sample.mode == 1){
			unit.sleeps += sample.steps;
		}
		else if (sample.mode == 2){
			unit.sports += sample.steps;
		}
	}
	/**
	 * Searches mHourList linearly; a matching hour accumulates the sample and is marked changed,
	 * otherwise a clone of the sample becomes a new hour that is saved later as an insert.
	 */
	private CollectUnit mergeSample(CollectUnit sample){
		for (CollectUnit item:mHourList){
			if (item.year == sample.year && item.month == sample.month && item.day == sample.day && item.hour == sample.hour){
				addSampleCount(item, sample);
				if (!mChangedHourList.contains(item)){
					mChangedHourList.add(item);
				}
				return item;
			}
		}
		CollectUnit hour = sample.clone();
		hour.newData = true;
		// For sleep or sport samples the cloned steps field is zeroed and the count is re-added by
		// mode, so a mode-1 sample with steps 30 yields steps 0 and 30 more sleeps.
		if (hour.mode == 1 || hour.mode == 2){
			hour.steps = 0;
			addSampleCount(hour, sample);
		}
		addHourList(hour);
		return hour;
	}
	/**
	 * Overwrites totals on any matching entry and appends otherwise; when called from mergeSample
	 * no entry matches, so the hour is always appended.
	 */
	private void addHourList(CollectUnit hour){
		if (hour == null){
			return ;
		}
		if (mHourList == null){
			mHourList = new ArrayList<CollectUnit>();
		}
		boolean bFindHourData = false;
		
		for (CollectUnit item:mHourList){
			if (item.year == hour.year && item.month == hour.month && item.day == hour.day && item.hour == hour.hour){
				bFindHourData = true;
				item.steps = hour.steps;
				item.sports = hour.sports;
				item.sleeps = hour.sleeps;
			}
		}
		if (!bFindHourData){
			mHourList.add(hour);
		}
	}
	public List<CollectUnit> getStepsByHour(){
		// With no pending samples the stored totals are returned untouched.
		if (mDetailList.size() <= 0){
			return mHourList;
		}
		CollectUnit hour = mDetailList.get(0).clone();
		hour.newData = true;
		CollectUnit last = null;
		if (mHourList.size() > 0){
			last = mHourList.get(mHourList.size() - 1);
		}
		// The first sample is compared only with the last hour entry, the usual case when a sync
		// continues the latest hour; any other hour goes through the full search in mergeSample.
		if (last != null && hour.year == last.year && hour.month == last.month && hour.day == last.day && hour.hour == last.hour){
			addSampleCount(last, hour);
			if (!mChangedHourList.contains(last)){
				mChangedHourList.add(last);
			}
			hour = last;
		}
		else{
			hour = mergeSample(mDetailList.get(0));
		}
		// Samples are grouped in consecutive runs. A sample joins the current hour only when its
		// hour matches; otherwise it is added to that hour's existing entry or starts a new one.
		for (int i = 1; i < mDetailList.size(); i++){
			if (mDetailList.get(i).year == hour.year && mDetailList.get(i).month == hour.month && mDetailList.get(i).day == hour.day && mDetailList.get(i).hour == hour.hour){
				if (mDetailList.get(i).steps != 0){
					// Only samples after the first and with nonzero steps move the last-load
					// position, and mLastLoadWeek is not recalculated here.
					mLastLoadYear = mDetailList.get(i).year;
					mLastLoadMonth = mDetailList.get(i).month;
					mLastLoadDay = mDetailList.get(i).day;
					mLastLoadHour = mDetailList.get(i).hour;
				}
				addSampleCount(hour, mDetailList.get(i));
			}
			else{
				hour = mergeSample(mDetailList.get(i));
			}
		}
		// The samples are now added to their hours; they are dropped so that a later call (after
		// the next sync, or on resume) does not add them again.
		mDetailList.clear();
		ALog.i("the last load hour is " + mLastLoadHour);
		// Sorted by CollectUnit's natural ordering, since merged hours were appended in arrival
		// order.
		Collections.sort(mHourList);
		// Persists immediately, so new hours and grown totals reach the database before the list
		// is returned.
		saveStepsDataToLocal();
		return mHourList;
	}
}
