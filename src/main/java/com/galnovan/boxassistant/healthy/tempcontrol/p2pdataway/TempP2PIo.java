/*
 * Bluetooth transport for the ITg interface that relays bytes through HomeSafetyCommandHandler
 * commands tagged with the shared DeviceInfo's MAC. write hex-encodes the buffer and sends
 * temp_send_remote_key. read sends temp_remote_key_study, then polls for up to 5 seconds while
 * setStudyKey decodes the reply into the caller's buffer. One instance is shared through
 * getInstance.
 */
package com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;
import et.song.tool.ETTool;

import java.util.HashMap;

/***
 * 这个类只是实现ET数据传输框架中的一个数据传输通道，用于蓝牙数据的传输
 * 
 */
@SuppressLint("NewApi") public class TempP2PIo implements
		ITg 
{
	private static final String TAG = "TempP2PIo";
	/**
	 * Created on the first getInstance call, which also caches the DeviceInfo singleton for the
	 * MAC lookups.
	 */
	private static TempP2PIo mThis = null;
	private static DeviceInfo mDeviceInfo ;
	/**
	 * volatile so that a count written by setStudyKey on another thread is seen by the polling
	 * loop in read.
	 */
	private volatile int mIndex = 0;
    /**
     * The buffer of the latest read call, into which setStudyKey decodes the reply.
     */
    private byte[] mRecvData = null; 
    
	public static TempP2PIo getInstance() 
	{
		if (mThis == null)
		{
			mThis = new TempP2PIo();
			mDeviceInfo = DeviceInfo.getInstance();
		}
		return mThis;
	}
 

	@Override
	public void open(IFinish iFinish) throws Exception 
	{
		
	}
	
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic)
	{
		 
	}

	@Override
	public void close() 
	{
		ALog.i(TAG, "Method-->disconnect-close");
	}
 
	@Override public void ioctl(int flag) throws Exception 
	{
		
	}
	

	/**
	 * Returns how many bytes arrived: rxlength once mIndex reaches it, or less on timeout, so a
	 * request for 16 bytes that gets 10 returns 10 after about 5 seconds.
	 */
	@Override 
	public int read(byte[] recv, int rxlength) throws Exception 
	{
		mRecvData = recv;
		HashMap<String, String> valueMap =  new HashMap<String, String>();
		valueMap.put("device_mac", mDeviceInfo.getmMacAddress());
		valueMap.put("temp_remote_study_length",""+rxlength);
		HomeSafetyCommandHandler.getInstance().send("temp_remote_key_study",valueMap);
		mIndex = 0;
		long _time = ETTool.T();
		// 等待学习数据通过setStudyKey写入，最多5秒
		while ((ETTool.T() - _time) < 5000)
		{
			if (mIndex >= rxlength)
			{
				break;
			}
		}
		return mIndex;
	}

	@Override
	public int write(byte[] bufData, int bufLength) throws Exception 
	{
		ALog.i(TAG, "SEND--->write");
		String _key = Conversion.BytetohexString(bufData, bufLength); 
		HashMap<String, String> valueMap =  new HashMap<String, String>();
		valueMap.put("device_mac", mDeviceInfo.getmMacAddress());
		valueMap.put("temp_remote_key_length",""+bufLength);
		valueMap.put("temp_remote_key",_key);
		HomeSafetyCommandHandler.getInstance().send("temp_send_remote_key",valueMap);
		// Returns bufLength right after sending, with no confirmation from the device.
		return bufLength;
	}

	public void setStudyKey(String _key)
	{
		ALog.i(TAG, "setStudyKey:"+_key);
		// The value returned by hexStringtoByte becomes mIndex, which read compares with rxlength
		// to end its wait.
		mIndex = Conversion.hexStringtoByte(_key, mRecvData);
	}
}
