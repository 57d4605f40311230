/*
 * Turns the device's asynchronous learned-key reply into a blocking read, and sends a key to a
 * device by its MAC. read sends the learn command through HomeSafetyCommandHandler, then spins
 * until setStudyKey decodes the hex reply into the same buffer and moves mIndex, or until the wait
 * runs out.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import et.song.tool.ETTool;

import java.util.HashMap;

public class TempHumiControlP2PIo {
	private static final String TAG = "TempHumiControlP2PIo";
	private static TempHumiControlP2PIo mThis = null;
	/**
	 * volatile so that the spinning read sees the count that setStudyKey writes from another
	 * thread.
	 */
	private volatile int mIndex = 0;
	private byte[] mRecvData = null;
	
	static public TempHumiControlP2PIo getInstance()
	{
		if(null == mThis)
		{
			mThis = new TempHumiControlP2PIo();
		}
		return mThis;
	}
	
	public void setStudyKey(String keyValue)
	{
		ALog.i(TAG, "setStudyKey:"+keyValue);
		// Decodes into the buffer kept by the most recent read, so this only has somewhere to
		// write after read has stored one.
		mIndex = Conversion.hexStringtoByte(keyValue, mRecvData);
	}
	
	public int  read(String mac, byte[] buffer, int length) {
		mRecvData = buffer;
		HashMap<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("device_mac", mac);
		valueMap.put("temp_remote_study_length", "" + length);
		HomeSafetyCommandHandler.getInstance().send("temp_remote_key_study", valueMap);
		// Reset so that the wait loop counts only data for this request.
		this.mIndex = 0;
		long startt = ETTool.T();
		// wait up to 5 s for setStudyKey to fill the buffer
		while (ETTool.T() - startt < 5000 && mIndex < length) {
		}
		// Returns however far mIndex got, which is below length when the wait ran out first.
		return mIndex;
	}
	
	public int write(String mac, byte[] buffer, int length)
	{
		ALog.i(TAG, "SEND--->write");
		String keyValue = Conversion.BytetohexString(buffer, length);
		HashMap<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("device_mac", mac);
		valueMap.put("temp_remote_key_length", length+"");
		valueMap.put("temp_remote_key", keyValue);
		HomeSafetyCommandHandler.getInstance().send(
				"temp_send_remote_key", valueMap);
		// Reports the full length once the command is handed off; no reply is awaited.
		return length;
	}
}
