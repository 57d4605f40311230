/*
 * Holds the state of the currently connected device, such as name, MAC address, versions, battery,
 * signal strength and temperature/humidity, in one lazily created shared instance. Constructing it
 * sets the inherited eqptType to "tctb". Callers write and read the fields through plain setters
 * and getters, and clearCurrentDeviceInfo resets most of them after a disconnect.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.info;

import com.galnovan.boxassistant.mainmenu.Device;

public class DeviceInfo extends Device{
	
	/**
	 * This stays null until the first getInstance call creates the shared object.
	 */
	private static DeviceInfo mThis = null;
	/**
	 * The constructor is public, so instances besides the shared one can be made, and each one
	 * gets eqptType "tctb".
	 */
	public DeviceInfo() {
		eqptType="tctb";
	}
	
	public static DeviceInfo getInstance(){
		// The first call creates the object and every later call returns that same object.
		if(mThis==null){
			mThis=new DeviceInfo();
		}
		return mThis;
	}
	
	/**
	 * [isOnline:当前设备是否在线]
	 */
	private boolean isOnline=false;
	/**
	 * [mDeviceName:当前连接设备的名称]
	 */
	private String mDeviceName = null;
	/**
	 * [mMacAddress:当前连接设备的mac地址]
	 */
	private String mMacAddress = null;
	/**
	 * [mSerialNumber:当前连接设备的序列号]
	 */
	private String mSerialNumber = null;
	/**
	 * [mSoftVersion:当前连接设备的软件版本号]
	 */
	private String mSoftVersion = null;
	/**
	 * [mHardVersion:当前连接设备的硬件版本号]
	 */
	private String mHardVersion = null;
	/**
	 * [mBattLevel:当前连接设备的电量等级]
	 */
	private String mBattLevel = null;
	/**
	 * [mBattStatus:当前连接设备的充电状态]
	 */
	private int mBattStatus = 0x03;
	/**
	 * [isConnecting:是否正在连接]
	 */
	private boolean isConnecting = false;
	/**
	 * [mRssi:当前连接设备的信号强度]
	 */
	private int mRssi = 0;
	/**
	 * [mTempHumi:当前连接设备的温湿度]
	 */
	private String mTempHumi = null;
	
	
	public boolean getmIsOnline() {
		return isOnline;
	}

	/**
	 * Only this setter changes isOnline, because clearCurrentDeviceInfo leaves it as it is.
	 */
	public void setmIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	
	public String getmDeviceName() {
		return mDeviceName;
	}

	public void setmDeviceName(String mDeviceName) {
		this.mDeviceName = mDeviceName;
	}

	public String getmMacAddress() {
		return mMacAddress;
	}

	public void setmMacAddress(String mMacAddress) {
		this.mMacAddress = mMacAddress;
	}

	public String getmSerialNumber() {
		return mSerialNumber;
	}

	public void setmSerialNumber(String mSerialNumber) {
		this.mSerialNumber = mSerialNumber;
	}

	public String getmSoftVersion() {
		return mSoftVersion;
	}

	public void setmSoftVersion(String mSoftVersion) {
		this.mSoftVersion = mSoftVersion;
	}

	public String getmHardVersion() {
		return mHardVersion;
	}

	public void setmHardVersion(String mHardVersion) {
		this.mHardVersion = mHardVersion;
	}

	public String getmBattLevel() {
		return mBattLevel;
	}

	public void setmBattLevel(String mBattLevel) {
		this.mBattLevel = mBattLevel;
	}

	public int getmBattStatus() {
		return mBattStatus;
	}

	public void setmBattStatus(int mBattStatus) {
		this.mBattStatus = mBattStatus;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	public void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}
	
	public int getmRssi() {
		return mRssi;
	}
	
	public void setmRssi(int mRssi) {
		this.mRssi = mRssi;
	}
	
	public String getmTempHumi() {
		return mTempHumi;
	}

	public void setmTempHumi(String mTempHumi) {
		this.mTempHumi = mTempHumi;
	}

	/**
	 * This returns the inherited field that the constructor set to "tctb".
	 */
	public String getEqptType() {
		return eqptType;
	}
	
	/**
	 * [clearCurrentDeviceInfo:清空已连接设备的信息]
	 */
	public void clearCurrentDeviceInfo(){
		// After a clear the string fields hold "" rather than their initial null, so callers
		// checking for null will not see a cleared device as empty.
		this.mDeviceName = "";
		this.mMacAddress ="";
		this.mSerialNumber = "";
		this.mSoftVersion = "";
		this.mHardVersion = "";
		this.mBattLevel = "";
		// The battery status returns to 0x03, the same value the field starts with.
		this.mBattStatus = 0x03;
		// Connecting and signal strength go back to their starting values, but isOnline is not
		// reset here.
		this.isConnecting = false;
		this.mRssi = 0;
		this.mTempHumi = "";
		
	}
}
