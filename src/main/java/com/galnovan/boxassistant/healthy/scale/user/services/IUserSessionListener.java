/*
 * Callback told which user has just become the current session user.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;

public interface IUserSessionListener {
	public void onCurrentUser(UserInfo user);
}
