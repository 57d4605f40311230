/*
 * Models a Bluetooth LE body fat scale as a Device. connect() opens a GATT link through the shared
 * BleGattManager. After service discovery, gattCallback enables notifications on the matching
 * characteristic, writes the user's height, age and gender, then reads back. Every notification
 * and read goes through parseData: it reports temporary and locked weight at once, and it gathers
 * several fat packets into fatData for parseFatData to decode into mScaleResult. Listeners hear of
 * link changes and new data through IScaleDeviceStatusChangedListener, and getSelfInfo and
 * parseInfo turn results into and out of server JSON as whole tenths.
 */
package com.galnovan.boxassistant.healthy.scale.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.blebase.BleGattManager;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTScaleDevice extends Device {
	
	/**
	 * Packet type codes, compared against byte 1 of each incoming packet in parseData and passed
	 * to onScaleDataCome as the dataType.
	 */
	public static byte ONSURE_RECEIVE_USERINFO = (byte)0xd0;// 确认接收用户信息
	
	public static byte LOCKED_WEIGHT = (byte)0xd1;// 锁定体重
	
	public static byte FAT_DATAS = (byte)0xd2;// 体脂数据
			
	public static byte TEMP_WEIGHT = (byte)0xd6;// 临时体重
	
	private String mac;
	
	private int rssi;
	
	private boolean connected;
	
	private boolean mBConnecting;
	
	/**
	 * Single result object, created lazily by parseData and updated in place by every weight and
	 * fat packet, so listeners receive the same instance each time.
	 */
	private ScaleResult mScaleResult;
	
	/**
	 * History rows loaded by parseInfo; it is cleared at the start of each parse.
	 */
	private ArrayList<ScaleResult> mScaleResultList = new ArrayList<ScaleResult>();

	private BluetoothDevice mBluetoothDevice;

	private BleGattManager bleGattManager;
	
	private IScaleDeviceStatusChangedListener mScaleStatusChangedListener;
	
	/**
	 * Set during service discovery; sendCommandData writes through it, so commands before
	 * discovery are only logged.
	 */
	private BluetoothGattCharacteristic mCalculateCharacterUUID;
	
	private BluetoothGattCharacteristic mResultCharacterUUID;
	
	/**
	 * Reacts to link events from BleGattManager and keeps connected and mBConnecting in step with
	 * them.
	 */
	private BleGattManager.BleGattCallback gattCallback = new BleGattManager.BleGattCallback() {

		@Override
		public void onServicesDiscovered(int status) {
			if(status == BluetoothGatt.GATT_SUCCESS){
				if(mBluetoothDevice != null){
					List<BluetoothGattService> gattServices = bleGattManager.getSupportedGattServices(mBluetoothDevice);
					if (gattServices != null) 
					{
						displayGattServices(gattServices);
					}
				}
			}else{
				ALog.i("onServicesDiscovered received: " +  status );
			}
		}

		@Override
		public void onReadRemoteRssi(int rssi, int status) {
			
		}

		@Override
		public void onConnected() {
			ALog.i("onConnected");
			mBConnecting = false;
			connected = true;
			// The manager's current scale is updated only when a listener is set.
			if (mScaleStatusChangedListener != null) 
			{
				mScaleStatusChangedListener.onScaleConnectStatusChanged(true);
				BTScaleManager.getInstance().getmCurrentScale().setConnected(true);
				ALog.i("onConnected");
			}
		}

		@Override
		public void onDisconnected() {
			ALog.i("onDisconnected");
			mBConnecting = false;
			connected = false;
			if (mScaleStatusChangedListener != null) 
			{
				mScaleStatusChangedListener.onScaleConnectStatusChanged(false);
				BTScaleManager.getInstance().getmCurrentScale().setConnected(false);
				ALog.i("onDisconnected");
			}
		}

		// Notifications and reads feed the same parser, so a read answer is handled like a pushed
		// packet.
		@Override
		public boolean onCharacteristicChanged(BluetoothGattCharacteristic chara) 
		{
			parseData(chara.getValue());
			return true;
		}

		@Override
		public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) 
		{
			byte[] data = characteristic.getValue();
			parseData(data);
			return true;
		}

		@Override
		public boolean onCharacteristicWrite(
				BluetoothGattCharacteristic characteristic, int status) 
		{
			String charaUUID = characteristic.getUuid().toString();
			ALog.i("onCharacteristicWrite charaUUID" + charaUUID);
			return true;
		}

		@Override
		public void onDescriptorWrite(
				BluetoothGattDescriptor descriptor, int status) {}
		
		// Scans the services for Constant.ServiceUUID and its CalculateUUID characteristic; the
		// user info is sent only when that characteristic supports notify.
		private void displayGattServices(List<BluetoothGattService> supportServices) 
		{
		    Iterator<BluetoothGattService> serviceIterator = supportServices .iterator();
		    while (serviceIterator.hasNext()) 
		    {
		      BluetoothGattService gattService = serviceIterator.next();
		      if (gattService.getUuid().toString().equalsIgnoreCase(Constant.ServiceUUID)) 
		      {
		        Iterator<BluetoothGattCharacteristic> characterIterator = gattService.getCharacteristics().iterator();
		        while (characterIterator.hasNext()) 
		        {
		          BluetoothGattCharacteristic gattCharacteristic = characterIterator.next();
		          String uuidStr = gattCharacteristic.getUuid().toString();
		          if (Constant.CalculateUUID.equalsIgnoreCase(uuidStr)) 
		          {
		        	mCalculateCharacterUUID = gattCharacteristic;
		            int property = gattCharacteristic.getProperties();
		            // 0x10 is BluetoothGattCharacteristic.PROPERTY_NOTIFY; notifications are
		            // enabled before the write so that the scale's reply is delivered.
		            if ((property & 0x10) > 0) 
		            {
		              bleGattManager.setCharacteristicNotification(mBluetoothDevice, gattCharacteristic, true);
		              mResultCharacterUUID = gattCharacteristic;
		              // 发送用户信息: 身高、年龄、性别
		              byte[] sendGetData = new byte[9];
		              sendGetData[0] = (byte)2;
		              sendGetData[1] = (byte)226;
		              sendGetData[2] = (byte)4;
		              sendGetData[3] = 100;
		              
		              Account account = BTCommunicateManager.getInstance().getAccount();
		              if (account == null) 
		              {
		            	sendGetData[4] = (byte)0xb4;
		            	sendGetData[5] = (byte)0x20;
		            	sendGetData[6] = (byte)0x00;
		              }else
		              {
		            	// Only the low 8 bits are kept, so a height or age above 255 wraps around.
		            	sendGetData[4] = (byte)(account.height & 0xff);
		  				ALog.i("-----------the heigh is :" + account.height);
		  				sendGetData[5] = (byte)(account.getAgeByBirthday() & 0xff);
		  				sendGetData[6] = (byte)(account.gender);
		              }
		              
		              // The checksum is computed while bytes 7 and 8 are still zero, then stored
		              // at 7 with the trailer at 8.
		              byte sign = Utils.InfomakeChecksum(sendGetData);
		              sendGetData[7] = sign;
		              sendGetData[8] = (byte)0xaa;
		              Utils.printHexString(sendGetData);
		              sendCommandData(sendGetData);
		              readCharacteristic(mResultCharacterUUID);
		            }
		          }
		        }
		      }
		    }
		}
	};
	
	/**
	 * 设置连接状态改变时的监听器
	 */
	public void setmScaleStatusChangedListener( IScaleDeviceStatusChangedListener l)
	{
		this.mScaleStatusChangedListener = l;
	}
	
	/**
	 * Every instance shares the BleGattManager singleton and reports itself as a fatscale device.
	 */
	public BTScaleDevice(){
		super();
		this.eqptType = "fatscale";
		bleGattManager = BleGattManager.getInstance();
	}
	
	public ArrayList<ScaleResult> getmScaleResultList() {
		return mScaleResultList;
	}


	public ScaleResult getScaleResult() {
		return mScaleResult;
	}
	
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	
	public void setConnected(boolean connected){
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public BluetoothDevice getmBluetoothDevice() {
		return mBluetoothDevice;
	}

	public void setmBluetoothDevice(BluetoothDevice mBluetoothDevice) {
		this.mBluetoothDevice = mBluetoothDevice;
	}

	/**
	 * Returns false while a connection attempt is in progress or when no device can be resolved,
	 * and true at once if already connected; mBConnecting is cleared only by the onConnected or
	 * onDisconnected callbacks.
	 */
	public boolean connect()
	{
		if(mBConnecting ){
			ALog.i("-----connecting ...");
			return false;
		}
		// Registering first makes this the manager's current scale, which is also persisted, even
		// if the connection then fails.
		BTScaleManager.getInstance().setmCurrentScale(this);
		
		if(mBluetoothDevice == null){
			// getRemoteDevice throws IllegalArgumentException on a malformed address, so mac must
			// be valid when no device was set.
			mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		}
		
		if( mBluetoothDevice == null){
			return false;
		}
		
		boolean connectResult = false;
		
		
		if(!connected){
			mBConnecting = true;
			connectResult = bleGattManager.connect(mBluetoothDevice, gattCallback);
		}else{
			connectResult = true;
		}
		return connectResult;
	}
	
	/**
	 * Returns true whenever a device is known, even when no disconnect was issued because the link
	 * was already down.
	 */
	public boolean disconnect()
	{
		if(mBluetoothDevice == null){
			mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		}
		
		if( mBluetoothDevice == null){
			return false;
		}
		
		if(connected){
			bleGattManager.disconnect(mBluetoothDevice);
		}
		return true;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		bleGattManager.readValue(mBluetoothDevice, characteristic);
	}
	

	
	/**
	 * Writes go to the calculate characteristic found in displayGattServices.
	 */
	public void sendCommandData(byte[] commandData)
	{
		if (mCalculateCharacterUUID != null) 
	    {
			mCalculateCharacterUUID.setValue(commandData);
			bleGattManager.writeValue(mBluetoothDevice, mCalculateCharacterUUID);
	    }else
	    {
	    	ALog.i("mCalculateCharacterUUID == null");
	    }
		
	}
	
	/**
	 * Count of packets gathered toward one fat reading; TEMP_WEIGHT resets it.
	 */
	private int accumulat = 0;
	
	/**
	 * Set by the first FAT_DATAS packet, after which later packets of any type are gathered too.
	 */
	private boolean recvFatData = false;
	
	/**
	 * Set by parseFatData so that no further packets are gathered until a TEMP_WEIGHT resets it.
	 */
	private boolean parseFatData = false;
	
	private void parseData(byte[] data)
	{
		if (data == null || data.length <= 0) 
		{
			return;
		}
		
		if(mScaleResult == null)
		{
			mScaleResult = new ScaleResult();
		}

		ALog.i("the weight origin data is :" + Utils.bytes2HexSpace(data));
		
		// A one-byte packet gets type 0 and matches no branch.
		byte recvDataType = data.length > 1 ? data[1] : 0;
		if (recvDataType == TEMP_WEIGHT) 
		{
			accumulat = 0;
			recvFatData = false;
			parseFatData = false;
			if (data.length > 4) 
			{
				// Weight is a two-byte value in tenths at bytes 3 and 4, so a combined value of
				// 655 gives 65.5.
				float weight = (float) (Utils.signedByteToInt(data[4], data[3]) / 10.0);
				mScaleResult.setWeight(weight);
				if (mScaleStatusChangedListener != null) 
				{
					mScaleStatusChangedListener.onScaleDataCome(mScaleResult, TEMP_WEIGHT);
				}
			}
		}else if(recvDataType == LOCKED_WEIGHT)//接受到锁定的体重数据
		{
			// A locked packet must reach byte 16, where BMI is read from bytes 15 and 16.
			if (data.length > 16) 
			{
				float weight = (float) (Utils.signedByteToInt(data[4], data[3]) / 10.0);
				float bmi = (float) (Utils.signedByteToInt(data[16], data[15]) / 10.0);
				mScaleResult.setBmi(bmi);
				mScaleResult.setWeight(weight);
				if (mScaleStatusChangedListener != null) 
				{
					mScaleStatusChangedListener.onScaleDataCome(mScaleResult, LOCKED_WEIGHT);
				}
			}
		}else if(recvDataType == ONSURE_RECEIVE_USERINFO)//确认接收用户信息的回复
		{
			// A zero status byte at index 3 means the scale accepted the user info; the listener
			// gets a null result.
			if (data.length > 3 && data[3] == 0) 
			{
				if (mScaleStatusChangedListener != null) 
				{
					mScaleStatusChangedListener.onScaleDataCome(null, ONSURE_RECEIVE_USERINFO);
				}
			}else
			{
				ALog.i("发送个人信息失败");
			}
			return;
				
		}
		else if(recvDataType == FAT_DATAS)//解析体脂数据
		{
			// 体脂数据分多个包到达, 累积到第7个包后再解析
			recvFatData = true;
			// After the count passes 6, parseFatData runs on the hex text gathered so far and
			// later fat packets are ignored.
			if (accumulat > 6) 
			{
				return;
			}
			accumulat++;
			if (accumulat > 6) 
			{
				parseFatData(fatData.toString());
				return;
			}
			fatData.append(Utils.byteArrayToHexString(data));
			
		}
		
		// Packets of other types that arrive after a fat packet are still counted and appended
		// until the limit is passed.
		if (recvFatData && !parseFatData) 
		{
			accumulat++;
			if (accumulat <= 6) 
			{
				fatData.append(Utils.byteArrayToHexString(data));
			}else
			{
				parseFatData(fatData.toString());
			}
		}
	}

	/**
	 * Hex header that starts each fat packet; parseFatData splits on it and puts it back in front.
	 */
	private String startFix = "02D20F";
	
	private String endFix = "AA";
	
	/**
	 * Hex text of the gathered fat packets; it is emptied only when parseFatData finds a valid
	 * segment.
	 */
	private StringBuilder fatData = new StringBuilder();
	
	/**
	 * Decodes the first valid fat segment into mScaleResult, notifies the listener and sends a
	 * fixed follow-up command; if no segment matches, nothing is reported and fatData keeps its
	 * text.
	 */
	private void parseFatData(String mfatData) 
	{
		ALog.i("解析锁定体重--");
		parseFatData = true;
		String effectData = null;
		String[] data = mfatData.split(startFix);
		for (int i = 0; i < data.length; i++) 
		{
			// A valid segment holds 36 hex digits, or 18 bytes after the header, and ends in the
			// trailer.
			if (data[i].length() == 36 && data[i].endsWith(endFix)) 
			{
				effectData = data[i];
				break;
			}
		}
		
		if (effectData != null) 
		{
			// With the 3-byte header restored, the array holds 21 bytes, so field indices match
			// those used in parseData.
			byte[] fatdata = Utils.hexStringToByteArray(startFix + effectData);
			
			Utils.printHexString(fatdata);
			
			float weight = (float) (Utils.signedByteToInt(fatdata[4], fatdata[3]) / 10.0);
			mScaleResult.setWeight(weight);
			float water = (float) (Utils.signedByteToInt(fatdata[8], fatdata[7]) / 10.0);
			mScaleResult.setWater(water);
			float fat = (float) (Utils.signedByteToInt(fatdata[6], fatdata[5]) / 10.0);
			mScaleResult.setFat(fat);
			float bone = (float) (Utils.signedByteToInt(fatdata[10], fatdata[9]) / 10.0);
			mScaleResult.setBone(bone);
			float muscle = (float) (Utils.signedByteToInt(fatdata[12], fatdata[11]) / 10.0);
			mScaleResult.setMuscle(muscle);
			// Visceral fat and body age are single bytes in tenths, so a byte of 85 gives 8.5.
			float visceralFat = (float) (Utils.signedByteToInt(fatdata[17]) / 10.0);
			mScaleResult.setVisceralFat(visceralFat);
			float bodyAge = (float) (Utils.signedByteToInt(fatdata[18]) / 10.0);
			mScaleResult.setBodyAge(bodyAge);
			float calorie = (float) (Utils.signedByteToInt(fatdata[14], fatdata[13]) / 10.0);
			mScaleResult.setCalorie(calorie);
			float bmi = (float) (Utils.signedByteToInt(fatdata[16], fatdata[15]) / 10.0);
			mScaleResult.setBmi(bmi);
			
			Date date = new Date();
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	mScaleResult.setScaleTime(sdf.format(date));

			
			if (mScaleStatusChangedListener != null) 
			{
				ALog.i("send scale data is :" + mScaleResult.toString());
				mScaleStatusChangedListener.onScaleDataCome(mScaleResult, FAT_DATAS);
			}
			
			// Cleared only after a successful parse, so the next reading starts from empty text.
			this.fatData.delete(0, fatData.length());
			
			 byte[] uem = new byte[6];
			 uem[0] = (byte)2; uem[1] = (byte)224;
			 uem[2] = (byte)1; uem[3] = 0; 
			 uem[4] = (byte)0xe3; 
			 uem[5] = (byte)0xAA;
			 sendCommandData(uem);
			
		}
	}
	
	/* 
     * 获取个人信息  
     */
 	public String getSelfInfo() { 
		// json封装个人信息: height weight bmi water bone muscle



 		String selfInfo = ""; JSONObject jsonObject = null; 
 		try { 
 			// Each value is multiplied by 10 and rounded, the inverse of the divide by 10
 			// in parseInfo: 65.5 becomes 655.
 			jsonObject = new JSONObject(); 
 			// mScaleResult must already be set by parseData, since only JSONException is caught
 			// here.
 			jsonObject.put("weight", Math.round(mScaleResult.getWeight() * 10d)); 
 			jsonObject.put("height", Math.round(mScaleResult.getHeight() * 10d)); 
 			jsonObject.put("bmi", Math.round(mScaleResult.getBmi() * 10d)); 
 			jsonObject.put("water", Math.round(mScaleResult.getWater() * 10d)); 
 			jsonObject.put("bone", Math.round(mScaleResult.getBone() * 10d)); 
 			jsonObject.put("muscle", Math.round(mScaleResult.getMuscle() * 10d)); 
 			jsonObject.put("visceralFat", Math.round(mScaleResult.getVisceralFat() * 10d)); 
 			jsonObject.put("fat", Math.round(mScaleResult.getFat() * 10d)); 
 			jsonObject.put("calorie", Math.round(mScaleResult.getCalorie() * 10d)); 
 			jsonObject.put("bodyAge", Math.round(mScaleResult.getBodyAge() * 10d)); 
 			selfInfo = jsonObject.toString(); 
 		} catch (JSONException e) { 
 			e.printStackTrace();
 		} 
 		return selfInfo; 
 	}
	

    /* 
     * 解析从服务器端获取到的各项测量值数据  
     */  
    @Override
    public boolean parseInfo(String info) 
    {
        // json解析历史数据
    	if (info == null || info.isEmpty()) 
    	{
    		// An empty or null string fails without touching the existing list.
    		ALog.i("the load data info is empty !");
			return false;
		}
    	
    	ALog.i("the load data info is" + info);
    	// Cleared first, so a parse that fails partway leaves only the rows read before the error.
    	this.mScaleResultList.clear();
    	
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        try
        {  
        	JSONObject jsonObject = new JSONObject(info); //解析json的最外层
        	// The loop trusts this count; if rows has fewer entries, getJSONObject throws and the
        	// method returns false.
        	int resultNO = jsonObject.optInt("results");
        	if (resultNO > 0) {
				String rowsText = jsonObject.optString("rows");
				JSONArray rows = new JSONArray(rowsText);
				
        		
				ALog.i("no resultNO resultNO" + resultNO);
				
       			for (int i = 0; i < resultNO; i++) 
       			{
       				JSONObject obj = rows.getJSONObject(i);
       				ScaleResult scale = new ScaleResult();
       				int genId = obj.getInt("genId");
       				String eqptStamp = obj.getString("eqptStamp");
       				scale.setScaleTime(obj.getString("genTime"));
       				
       				// A row for another device is only logged; it is still decoded and added.
       				if (genId != id || !eqptStamp.equals(this.stamp) ) 
       				{
       					ALog.e("error : get gen id error " + genId + " eqptStamp is:" + eqptStamp);
					}
       				String infos = obj.optString("infos");
       				
       				JSONObject jsonInfos = new JSONObject(infos);
       				int temInt = jsonInfos.getInt("height");
       				// Integer tenths become floats, so a stored 1705 gives 170.5.
       				scale.setHeight((float)temInt / 10);
       				
       				scale.setWeight((float)jsonInfos.getInt("weight") / 10);
       				
       				scale.setBmi((float)jsonInfos.getInt("bmi") / 10);
       				
       				scale.setWater((float)jsonInfos.getInt("water") / 10);
       				
       				scale.setBone((float)jsonInfos.getInt("bone") / 10);
  
       				scale.setMuscle((float)jsonInfos.getInt("muscle") / 10);
       				
       				scale.setVisceralFat((float)jsonInfos.getInt("visceralFat") / 10);
       				
       				scale.setFat((float)jsonInfos.getInt("fat") / 10);
       				
       				scale.setCalorie((float)jsonInfos.getInt("calorie") / 10);
       				
       				scale.setBodyAge((float)jsonInfos.getInt("bodyAge") / 10);
       				
       				this.mScaleResultList.add(scale);
       			}

			}
        }  
        catch (JSONException e)  
        {  
        	// Any missing key or malformed row ends the whole parse with false.
        	return false;
        } 
		
			return true;
     } 

	/**
	 * Callbacks arrive on whatever thread BleGattManager uses; dataType is one of the packet type
	 * constants.
	 */
	public interface IScaleDeviceStatusChangedListener
	{
		public void onScaleConnectStatusChanged(boolean isConnect);
		public void onScaleDataCome(ScaleResult scaleResult, byte dataType);
	}
}
