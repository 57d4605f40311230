/*
 * Contract for listing, reading, adding, updating and deleting stored user profiles and reading
 * the current one; changes report success as a boolean.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;

import java.util.ArrayList;

public interface IUserInfoManager {
	ArrayList<UserInfo> getAllUsers();
	UserInfo getUserById();
	UserInfo getCurrentUser();
    boolean addUser(UserInfo userInfo);
    boolean updateUser(UserInfo userInfo);
    boolean deleteUserById(String uerId);
}
