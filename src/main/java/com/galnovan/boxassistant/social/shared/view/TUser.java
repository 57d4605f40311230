package com.galnovan.boxassistant.social.shared.view;

/**
 * A promoter as registered on the promote server: box number (vcode), name, mail, phone, alipay
 * account and whether mail is wanted (0/1).
 */
public class TUser {
	private String UserID;
	private String UserName;
	private String UserMail;
	private String UserPhone;
	private String UserZFBID;
	private short ReceiveMail;

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserMail() {
		return UserMail;
	}

	public void setUserMail(String userMail) {
		UserMail = userMail;
	}

	public String getUserPhone() {
		return UserPhone;
	}

	public void setUserPhone(String userPhone) {
		UserPhone = userPhone;
	}

	public String getUserZFBID() {
		return UserZFBID;
	}

	public void setUserZFBID(String userZFBID) {
		UserZFBID = userZFBID;
	}

	public short getReceiveMail() {
		return ReceiveMail;
	}

	public void setReceiveMail(short receiveMail) {
		ReceiveMail = receiveMail;
	}
}
