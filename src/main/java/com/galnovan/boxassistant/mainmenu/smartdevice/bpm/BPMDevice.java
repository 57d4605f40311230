/*
 * Keeps device readings and timer reminders and converts both to and from JSON strings. parseInfo
 * rebuilds dataList from a JSON array whose elements each carry a nested JSON string of readings.
 * buildInfo writes dataList back in that shape. parseReminderInfo applies add and delete commands
 * to reminderList, which getReminderInfo and getReminderjids serialize. These methods need the
 * lists and account that only the no-argument constructor sets up.
 */
package com.galnovan.boxassistant.mainmenu.smartdevice.bpm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.blebase.BleGattManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.healthy.BPMData;
import com.galnovan.boxassistant.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPMDevice extends Device {

	private BluetoothDevice mBluetoothDevice;
	public static final String BPM_REMINDER_DIRECTORY = "BPMReminder";
	private String zipFileDirectory;
	public String genTime;
	public String info;
	public Account account;
	public ArrayList<BPMData> dataList;
	public ArrayList<TimerReminder> reminderList;

	/* 设备的基本操作 */

	public BPMDevice() {

		dataList = new ArrayList<BPMData>();
		reminderList = new ArrayList<TimerReminder>();
		account = UserAccountManager.getInstance().getAccount();
		name = "BPM";
		zipFileName = "BPMZipFileName";
	}

	/**
	 * Stores only the Bluetooth device; dataList, reminderList and account stay null.
	 */
	public BPMDevice(BluetoothDevice device) {
		mBluetoothDevice = device;
	}

	@Override
	public String zipFileDirectory() {
		// Computed once: the first call creates the BPMReminder folder under the app's files
		// directory if it is missing and sets mode 700; later calls return the cached path.
		if (zipFileDirectory == null) {
			zipFileDirectory = AssistantApplication.appContext.getFilesDir()
					.getAbsolutePath() + "/" + BPM_REMINDER_DIRECTORY;
			File directory = new File(zipFileDirectory);
			if (directory != null) {
				if (!directory.exists())
					directory.mkdir();
				Utils.chmod("700", zipFileDirectory);
			}
		}
		return zipFileDirectory;
	}

	public boolean unzipFile() {
		boolean result = true;

		return result;
	}

	@Override
	public boolean parseInfo(String info) {
		if (info == null)
			return false;

		// Cleared first, so an empty array leaves the list empty and a failure keeps only the
		// readings parsed before it.
		dataList.clear();

		try {
			JSONArray objs = new JSONArray(info);
			if (objs == null || objs.length() <= 0)
				return false;
			for (int i = 0; i < objs.length(); i++) {
				JSONObject obj = objs.getJSONObject(i);
				int role = obj.getInt("genId");
				String eqptStamp = obj.getString("eqptStamp");
				String genTime = obj.getString("genTime");
				// infos is itself a JSON string and is parsed a second time below.
				String infos = obj.getString("infos");
				ALog.i("the gentime is :"+genTime);

				// A match does nothing, and a mismatch only logs; either way the element is parsed
				// and added.
				if (role == account.role && !eqptStamp.equals(eqptType)) {

				} else {
					ALog.i("not the current account or not the curent device:"
							+ name);
				}

				// 详细信息
				JSONObject detailObj = new JSONObject(infos);

				BPMData data = new BPMData();
				data.battery = detailObj.getInt("battery");
				int temInt = 0;

				temInt = detailObj.getInt("temperature");
				// Hundredths arrive as ints, and dividing by 100.0 keeps the fraction, so 2345
				// becomes 23.45.
				data.temperature = (float) (temInt / 100.0);

				temInt = detailObj.getInt("humidity");
				data.humidity = (float) (temInt / 100.0);

				data.high = detailObj.getInt("high");
				data.low = detailObj.getInt("low");
				data.pulse = detailObj.getInt("pulse");
				data.correctKey = detailObj.getInt("correctKey");

				dataList.add(data);
			}
		} catch (JSONException e) {
			// A JSONException ends the loop and the method returns false.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public String buildInfo() {

		// Stays empty if a put throws; an empty dataList gives "[]".
		String info = "";
		try {
			JSONArray jsons = new JSONArray();

			for (BPMData data : dataList) {
				JSONObject dvsObj = new JSONObject();
				dvsObj.put("eqptType", eqptType);
				dvsObj.put("eqptStamp", stamp);
				dvsObj.put("genId", account.role);
				dvsObj.put("genTime", Utils.getCurrentTime());

				JSONObject obj = new JSONObject();
				obj.put("battery", data.battery);
				int temInt = 0;
				// Inverse of the parse scaling. The value is rounded to the nearest hundredth, so
				// 12.349 becomes 1235.
				temInt = Math.round(data.temperature * 100);
				obj.put("temperature", temInt);

				temInt = Math.round(data.humidity * 100);
				obj.put("humidity", temInt);

				obj.put("high", data.high);
				obj.put("low", data.low);
				obj.put("pulse", data.pulse);
				obj.put("correctKey", data.correctKey);

				// Stored as a string, matching parseInfo, which reads infos with getString.
				dvsObj.put("infos", obj.toString());

				jsons.put(dvsObj);
			}
			info = jsons.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	public void connectDevice() {

	}

	/* 提醒操作 */
	public void clearTimerReminderList() {
		reminderList.clear();
	}

	/**
	 * The break is needed: continuing the for-each after remove would throw
	 * ConcurrentModificationException.
	 */
	public void removeTimerReminder(String id) {
		for (TimerReminder reminder : reminderList) {
			if (reminder.id.equals(id)) {
				reminderList.remove(reminder);
				break;
			}
		}
	}

	@Override
	public boolean parseReminderInfo(String info) {

		try {
			JSONArray objs = new JSONArray(info);
			if (objs != null && objs.length() > 0) {
				for (int i = 0; i < objs.length(); i++) {
					JSONObject obj = objs.getJSONObject(i);
					int kind = obj.getInt("kind");
					String jids = obj.getString("jids");
					// split always yields at least one element, so "4,9" gives two ids and an
					// empty jids gives one empty id.
					String[] Jarr = jids.split(",");
					// Kind 1 appends an ADD reminder per id even if that id is already listed,
					// kind 2 removes one match per id, and other kinds are ignored.
					if (kind == 1) {
						// 添加提醒
						if (Jarr.length > 0) {
							for (int j = 0; j < Jarr.length; j++) {
								TimerReminder reminder = new TimerReminder();
								String id = Jarr[j];
								reminder.id = id;
								reminder.opKind = TimerReminder.TIMER_REMINDER_OPT_ADD;
								reminderList.add(reminder);
							}
						}
					} else if (kind == 2) {
						// 删除提醒
						if (Jarr.length > 0) {
							for (int j = 0; j < Jarr.length; j++) {
								String id = Jarr[j];
								removeTimerReminder(id);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Changes made before a JSONException remain; the method returns false in every case.
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public String getReminderInfo() {

		JSONArray objs = new JSONArray();
		for (TimerReminder reminder : reminderList) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("opKind", reminder.opKind);
				obj.put("jid", reminder.id);
				obj.put("oldJid", reminder.oldId);
				objs.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return objs.toString();
	}

	@Override
	public String getReminderjids() {
		// The comma goes only between ids, so 3 and 7 give "3,7" and an empty list gives "".
		int count = 0;
		String info = "";
		for (TimerReminder reminder : reminderList) {
			if (count == 0) {
				info = info + reminder.id;
			} else {
				info = info + "," + reminder.id;
			}
			count++;
		}
		return info;
	}

	private BleGattManager.BleGattCallback mGattCallback = new BleGattManager.BleGattCallback() {

		@Override
		public void onReadRemoteRssi(int rssi, int status) {

		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onConnected() {

		}

		@Override
		public boolean onCharacteristicWrite(
				BluetoothGattCharacteristic characteristic, int status) {
			return false;
		}

		@Override
		public boolean onCharacteristicRead(
				BluetoothGattCharacteristic characteristic, int status) {
			return false;
		}

		@Override
		public boolean onCharacteristicChanged(
				BluetoothGattCharacteristic characteristic) {
			return false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGattDescriptor descriptor,
				int status) {

		}

		@Override
		public void onServicesDiscovered(int status) {

		}

	};

}
