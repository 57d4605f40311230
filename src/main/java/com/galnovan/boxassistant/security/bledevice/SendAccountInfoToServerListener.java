/*
 * Callback for the result of sending account information to a server, reported as an int status.
 */
package com.galnovan.boxassistant.security.bledevice;

import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;

import java.util.ArrayList;

public interface SendAccountInfoToServerListener {
	public static final int SUCCESS = 1;
	public static final int ERROR_HOUSE_NOTEXIST = 2;
	public static final int ERROR_HOUSE_PHONE_NOTEXIST = 3;
	public static final int ERROR_ALARM_PHONE_NULL = 4;

	/**
	 * The codes above, with 1 for success, are the statuses declared for it.
	 */
	public void onSendStatus(int status,  ArrayList<MAccount> novalidPhones);
}
