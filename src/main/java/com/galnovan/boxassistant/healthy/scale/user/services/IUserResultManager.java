/*
 * Contract for measurement results: list them all, read the latest or a user's one, and add,
 * update or delete them with a boolean success flag.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;

import java.util.ArrayList;

public interface IUserResultManager {
	ArrayList<UserResult> getAllResultss();
	UserResult getCurrentResult();
	UserResult getResultByUser(UserInfo user);
    boolean addResult(UserResult result);
    boolean updateResult(UserResult result);
    boolean deleteResult(String uerId);
}
