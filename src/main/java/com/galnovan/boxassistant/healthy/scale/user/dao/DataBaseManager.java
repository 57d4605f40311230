/*
 * Single shared entry point over DataBaseDao that keeps UserSessionFactory's current user in step
 * with user reads and writes and hands period query results to a listener. getInstance creates the
 * instance on its first call with that call's context and returns the same instance afterwards.
 * Lookups by name, inserts and updates set the current user, and deletion clears it.
 */
package com.galnovan.boxassistant.healthy.scale.user.dao;

import android.content.Context;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;
import com.galnovan.boxassistant.healthy.scale.user.services.IResultHistoryListener;
import com.galnovan.boxassistant.healthy.scale.user.services.UserSessionFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DataBaseManager {

	private static DataBaseManager manager;
	DbHelper dbHelper;
	DataBaseDao userdao;

	ArrayList<UserInfo> userLists;

	/**
	 * Must be set through setResultListener before any year, month or week query runs, because
	 * those queries call it without a null check.
	 */
	IResultHistoryListener resultListener;
	
	private DataBaseManager(Context context) {
		userLists = new ArrayList<UserInfo>();
		userdao = new DataBaseDao(context);
	}

	public IResultHistoryListener getResultListener() {
		return resultListener;
	}

	public void setResultListener(IResultHistoryListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Not synchronized; once the instance exists, later context arguments are ignored.
	 */
	public static DataBaseManager getInstance(Context context) {
		if (manager == null) {
			manager = new DataBaseManager(context);
		}
		return manager;
	}

	/**
	 * A lookup that finds nothing still sets the current user, to null; a null or empty name
	 * leaves the current user as it was.
	 */
	public UserInfo getUserByName(String userName) {

		UserInfo user = null;
		if (userName != null && !userName.equals("")) {
			user = userdao.getUserByName(userName);
			UserSessionFactory.getInstance().setCurrentUser(user);

		}
		return user;
	}

	public ArrayList<UserInfo> getAllUsers() {

		return userdao.getUsers();

	}

	public LinkedHashMap<Integer, UserResult> getResultsbyYear(String name,
			int year) {
		LinkedHashMap<Integer, UserResult> resultLists = userdao
				.getResultsbyYear(name, year);

		// The listener is told synchronously, before the map is returned to the caller.
		resultListener.onResultByYear(year, resultLists);
		return resultLists;

	}

	public LinkedHashMap<Integer, UserResult> getResultByMonth(String name,
			int year, int month) {
		LinkedHashMap<Integer, UserResult> resultLists = userdao
				.getResultByMonth(name, year, month);

		// The zero-based month is passed on to the listener unchanged.
		resultListener.onResultByMonth(month, resultLists);
		return resultLists;

	}

	public LinkedHashMap<Integer, UserResult> getResultByWeek(String name,
			int year, int month, int day) {
		LinkedHashMap<Integer, UserResult> resultLists = userdao
				.getResultByWeek(name, year, month, day);
		
		// The listener receives the day of month, not a week number.
		resultListener.onResultByWeek(day, resultLists);
		
		return resultLists;

	}

	public void insertAnUser(UserInfo user) {

		userdao.insertAnUser(user);
		// The current user is set even when the DAO skipped the insert because of an empty name.
		UserSessionFactory.getInstance().setCurrentUser(user);
	}

	public void insertResult(UserResult result) {
		userdao.insertResult(result);
	}

	public void upDateResultByName(String contentValue, String whereArgs) {
		userdao.upDateResultByName(contentValue, whereArgs);
	}

	public void updateUserInfo(UserInfo user) {
		userdao.updateUserInfo(user);
		UserSessionFactory.getInstance().setCurrentUser(user);
	}
	
	public void deleteAnUserAndResult(UserInfo user, boolean deleteResult) {

		userdao.deleteAnUserAndResult(user, deleteResult);
		UserSessionFactory.getInstance().setCurrentUser(null);
	}

	public UserResult getLastResultsbyName(String userName) {

		ALog.i("getLastResultsbyName user name" + userName);
		return userdao.getLastResultsbyName(userName);
	}

	public ArrayList<UserResult> getResultsbyName(String userName) {

		ALog.i("current user name" + userName);
		return userdao.getResultsbyName(userName);
	}

}
