package com.galnovan.boxassistant.healthy.scale.user.bean;

import com.galnovan.boxassistant.utils.Utils;

/**
 * A local scale user (table userinfo of tx_scale.db). Gender 0 is male and 1 female, as
 * ScaleItemUtil reads it; birthday is "yyyy-MM-dd".
 */
public class UserInfo {
	private String userNickName;
	private byte userGender;
	private int userHeight;
	private String userImgPath;
	private String birthday;

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public byte getUserGender() {
		return userGender;
	}

	public void setUserGender(byte userGender) {
		this.userGender = userGender;
	}

	public int getUserHeight() {
		return userHeight;
	}

	public void setUserHeight(int userHeight) {
		this.userHeight = userHeight;
	}

	public String getUserImgPath() {
		return userImgPath;
	}

	public void setUserImgPath(String userImgPath) {
		this.userImgPath = userImgPath;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/** Years since the birth year, or 0 without a readable birthday. */
	public int getUserAge() {
		if (birthday == null || birthday.length() < 4) {
			return 0;
		}
		try {
			return Utils.getCurYear() - Integer.parseInt(birthday.substring(0, 4));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
