package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean;

/**
 * One person who gets the alarm calls (houseAction.do alarm phone list): name and phone, with the
 * house id the server lists it under.
 */
public class MAccount {
	private String hid;
	private String memberName;
	private String phone;

	public void setHid(String hid) {
		this.hid = hid;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
