/*
 * Keeps measurement results in memory in one list behind a lazily created shared instance. Results
 * are appended in arrival order, so the last element counts as the current result.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;

import java.util.ArrayList;
import java.util.HashMap;

public class UserResultManager implements IUserResultManager {

	HashMap<String, ArrayList<UserResult>> userMap = new HashMap<String, ArrayList<UserResult>>();
	ArrayList<UserResult> resultLists = new ArrayList<UserResult>();
	static UserResultManager resultManager = null;

	public static synchronized UserResultManager getInstance() {
		if (resultManager == null) {
			resultManager = new UserResultManager();
		}
		return resultManager;
	}

	public UserResult getCurrentResult() {
		if(resultLists.size() > 0){
			// If results A, B and C were added in that order, this returns C.
			return resultLists.get(resultLists.size() - 1);
		}
		return null;
	}

	public ArrayList<UserResult> getAllResultss() {

		// Returns the live list rather than a copy, so changes the caller makes show up in every
		// later call.
		return resultLists;
	}

	public UserResult getResultByUser(UserInfo user) {
		for (UserResult result : resultLists) {
			// Matches by nickname and returns the first match in insertion order. A stored result
			// with a null nickname, or a null user, makes this line throw.
			if (result.getUserNickName().equals(user.getUserNickName())) {
				return result;
			}
		}
		return null;
	}

	public boolean addResult(UserResult result) {
		resultLists.add(result);
		return true;
	}

	@Override
	public boolean updateResult(UserResult result) {
		return false;
	}

	@Override
	public boolean deleteResult(String uerId) {
		return false;
	}
}
