/*
 * Runs as an Android service that receives door contact status changes from
 * BluetoothDoorActionHandler, turns them into SafeAlarmEvent records and posts notifications.
 * onStartCommand registers the service with ConnectionManager and with the handler, and
 * connectedSuccess repeats the handler registration after each successful box connection once the
 * service has been started. onDoorStatusChanged maps each status string to a record through
 * addAnRecord, which stores it in SmartSafetyEventsManager, passes it to the bound listener and,
 * for some events, posts a notification. Both notification paths share one id, so a newer
 * notification replaces the one showing. onDestroy undoes the registrations and re-enables the
 * keyguard.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SmartSafetyEventsManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * 接收门磁状态变化，记录事件并发送通知
 *
 */
public class DoorAlarmService extends Service implements ConnectionManager.OnConnectionListener, BluetoothDoorActionHandler.DoorStatusChangedCallback {
	
	/**
	 * Used both as the notification id and as the PendingIntent request code, so every door
	 * notification replaces the previous one, and FLAG_UPDATE_CURRENT overwrites the earlier
	 * intent's mac extra.
	 */
	private int NOTIFYID_1 = 1;
	private NotificationManager manager;
	private Notification notification;
	private BluetoothDoorActionHandler mDoorActionHandler;
	private SmartSafetyEventsManager eventManager;
	/**
	 * Set by a component bound through LocalBinder; while it is null, addAnRecord stores events
	 * without forwarding them.
	 */
	private OnDoorEventCommingListener listener;
	/**
	 * Created on the first alarm and reused afterwards; it is kept in a field so that onDestroy
	 * can re-enable the lock screen that the alarm path disabled.
	 */
	private KeyguardManager.KeyguardLock kl;
	/**
	 * Set in onStartCommand and never cleared; it keeps connectedSuccess from using
	 * mDoorActionHandler before onStartCommand has assigned it.
	 */
	private boolean serviceStart;
	
	public void setDoorEventListener(OnDoorEventCommingListener listener){
		this.listener = listener;
	}
	
	public OnDoorEventCommingListener getDoorEventListener(){
		return this.listener;
	}
	
	/**
	 * Lets a component in the same process bind, obtain this service and set its door event
	 * listener.
	 */
	public class LocalBinder extends Binder {
        public DoorAlarmService getService() {
            return DoorAlarmService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId){
	    ALog.i("onStartCommandonStartCommand");

		serviceStart = true;
		eventManager = SmartSafetyEventsManager.getInstance();
		ConnectionManager.getInstance().addOnConnectionListener(this);
		
		mDoorActionHandler = BluetoothDoorActionHandler.getInstance();
		// The callback is keyed by the class's simple name, and connectedSuccess and onDestroy use
		// the same key to re-add or remove it.
		mDoorActionHandler.requestDoorModuleRight();
		mDoorActionHandler.addDoorStatusChangedCallback(DoorAlarmService.class.getSimpleName(),this);
		
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void connectedSuccess(BoxInfo boxInfo) {
		// After each successful box connection, the door module is requested again and the
		// callback is re-added under the same key.
		if(serviceStart){
			mDoorActionHandler.requestDoorModuleRight();
			mDoorActionHandler.addDoorStatusChangedCallback(DoorAlarmService.class.getSimpleName(),this);
		}
	}

	@Override
	public void connectedFailed(BoxInfo boxInfo, int error) {
	}

	@Override
	public void disconnected(BoxInfo boxInfo) {
	}

	@Override
	public void connectProgress(BoxInfo boxinfo, int cmd) {
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		ConnectionManager.getInstance().removeOnConnectionListener(this);
		// Assumes onStartCommand has run, because mDoorActionHandler and eventManager are assigned
		// only there.
		mDoorActionHandler.removeDoorStatusChangedCallback(DoorAlarmService.class.getSimpleName(),this);
		eventManager.clearMemory();
		// kl exists only if an alarm status has arrived, so the lock screen is re-enabled only in
		// that case.
		if(kl!=null){
			kl.reenableKeyguard();
		}
		super.onDestroy();
	};
	

	@SuppressLint("NewApi") @Override
	public void onDoorStatusChanged(String status,String mac,String deviceName) {
		ALog.i("----------------mac------------"+mac+"--name"+deviceName+"NOTIFYID_1"+NOTIFYID_1);
		// The three alarm statuses disable the keyguard, post a fixed alarm notification that
		// opens DoorAlarmDialog for this mac, and record the event. The other known statuses only
		// record an event or update connection state, and unknown statuses are ignored.
		if("door_inner_status_alarm_on".equals(status) || "door_inner_external_status_alarm_on".equals(status) || "door_external_status_alarm_on".equals(status)){  
			
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if(kl==null){
                kl = km.newKeyguardLock("");
            }
            //解锁键盘
            kl.disableKeyguard();
			Intent notificationIntent = new Intent(this, DoorAlarmDialog.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bund = new Bundle();
			bund.putString("alarm_door_mac", mac);
			notificationIntent.putExtras(bund);
			// Because the request code and FLAG_UPDATE_CURRENT are the same each time, the pending
			// intent is reused with its extras replaced, so tapping opens the dialog for the
			// latest mac.
			PendingIntent contentIntent = PendingIntent.getActivity(this,NOTIFYID_1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle("示例门窗卫士")
			 .setContentText("请注意，开关门有异常(点击关闭)")
			 .setTicker("门窗卫士提醒您：您的大门开关有异常")
			 .setWhen(System.currentTimeMillis())
			 .setSmallIcon(R.drawable.boxapp_rm_active)
			 .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
			 .setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE)
			 .setAutoCancel(true);
			
			notification = builder.build();
			notification.contentIntent = contentIntent;
			manager.notify(NOTIFYID_1, notification);
			// The record is added with notify set to true, so when MainActivity.exitFlag is set,
			// sendNotification posts again under the same id and the record text replaces the
			// alarm text just shown.
			addAnRecord(getResources().getString(R.string.door_alarm),mac,deviceName,true);
		}
		else if("door_status_people_moved".equals(status)){
			addAnRecord(getResources().getString(R.string.door_moved),mac,deviceName,false);
		}
		else if("door_status_people_voice".equals(status)){
			addAnRecord(getResources().getString(R.string.door_voice),mac,deviceName,false);
		}
		else if("door_status_openwith_people_enter".equals(status)){
			addAnRecord(getResources().getString(R.string.door_people_enter),mac,deviceName,false);
		}
		else if("door_status_open".equals(status)){
			// Only the open status saves the mac, using the same key that the notification extras
			// use.
			SaveInstance.getInstance().putString("alarm_door_mac", mac);
			addAnRecord(getResources().getString(R.string.door_open),mac,deviceName,true);
		}
		else if("door_status_closewith_people_leave".equals(status)){
			addAnRecord(getResources().getString(R.string.door_people_leave),mac,deviceName,false);
		}
		else if("door_status_close".equals(status)){
			addAnRecord(getResources().getString(R.string.door_close),mac,deviceName,true);
		}
		else if ("door_status_disconnect".equals(status)) {
			// Disconnect and connect only change the stored device's connected flag and add no
			// record; a mac with no stored device is ignored.
			DoorDevice sDevice = UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac);
			if(sDevice!=null){
				sDevice.setConnected(false);
				UploadDoorDeviceInfoManager.getInstance().updateDoorDevice(sDevice);
			}
		}else if ("door_status_connect".equals(status)) {
			DoorDevice sDevice = UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac);
			if(sDevice!=null){
				sDevice.setConnected(true);
				UploadDoorDeviceInfoManager.getInstance().updateDoorDevice(sDevice);
			}
		}
	}

	@SuppressLint("NewApi")
	private void addAnRecord(String event,String mac,String name,boolean notify) {
		// An event without a mac is dropped before anything is stored, forwarded or notified.
		if(mac==null){
			return;
		}
		SafeAlarmEvent devent = new SafeAlarmEvent();
		devent.setAbNormal(true);
		devent.setEvent(event);
		devent.setMac(mac);
		// A stored device name takes precedence over the name reported with the status; the
		// reported name is used only when the device is unknown or its stored name is null.
		if(UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac)!=null
				&&UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac).getName()!=null){
			devent.setName(UploadDoorDeviceInfoManager.getInstance().getDoorDevice(mac).getName());
		}else{
			devent.setName(name);
		}
		devent.setType("doors");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(new Date());
		devent.setEventDate(date);
		eventManager.addEvent(devent);
		if(listener!=null){
			listener.onDoorEventComming(devent);
		}
		// Only alarm, open and close records pass notify as true, and even those notify only while
		// MainActivity.exitFlag is true.
		if(notify&&MainActivity.exitFlag){
			sendNotification(event, mac);
		}
	}
	
	@SuppressLint("NewApi")
	private void sendNotification(String text,String mac) {
		Intent notificationIntent = new Intent(this, DoorAlarmDialog.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bund = new Bundle();
		bund.putString("alarm_door_mac", mac);
		notificationIntent.putExtras(bund);
		PendingIntent contentIntent = PendingIntent.getActivity(this,NOTIFYID_1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle("示例门窗卫士")
		 .setContentText(text)
		 .setTicker("门窗卫士提醒您")
		 .setWhen(System.currentTimeMillis())
		 .setSmallIcon(R.drawable.alert)
		 .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
		 .setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE)
		 .setAutoCancel(true);
		notification = builder.build();
		notification.contentIntent = contentIntent;
		manager.notify(NOTIFYID_1, notification);
	}

	@Override
	public void onVersion(String mac, String hardVersion, String softwareVersion) {
	}

	@Override
	public void onBattery(String mac, String battery, int charge) {
	}

	@Override
	public void onResponseCmd(String status, DoorDevice deivce) {
		// Only the app door status response writes the reported device back to
		// UploadDoorDeviceInfoManager; other responses are ignored.
		if ("door_response_app_door_status".equals(status)) {
			UploadDoorDeviceInfoManager.getInstance().updateDoorDevice(deivce);
		}
	}
}
