/*
 * Fills a TextView with the latest event of a door device. showDetailevent shows the connection
 * state or the device's current event, and otherwise queues a job on a five-thread pool. The job
 * takes the newest stored event or, when none is stored, asks SmartSafetyEventsManager to fetch
 * events from the cloud, then posts the text to the UI thread. textViews links each view to the
 * MAC it last asked for. Both the job and the UI post drop their result once the view has been
 * bound to another device.
 */
package com.galnovan.boxassistant.mainmenu.safe.doorsenor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 门窗安防推送数据显示
 * 
 */
public class SafeDataLoader {
	/**
	 * Weak keys let views that are no longer referenced fall out of the map. The synchronized
	 * wrapper is needed because pool threads and the UI thread both read it.
	 */
	private Map<TextView, String> textViews = Collections
			.synchronizedMap(new WeakHashMap<TextView, String>());
	private ExecutorService executorService;
	private Context ctx;
	String event = null;

	public SafeDataLoader(Context context) {
		this.ctx = context;
		// At most five loads run at once, and further jobs wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);
	}

	public void showDetailevent(DoorDevice device, TextView textView,
			boolean isLoadOnlyFromCache) {
		if (!device.isConnected()) {
			textView.setText("门窗卫士未连接，请点击左侧图标连接");
		} else {
			textView.setText("门窗卫士已连接,加载数据中...");
			// Recorded before any loading starts, so later checks can tell whether this view still
			// belongs to this device.
			textViews.put(textView, device.getMac());
			String event = device.getCurrentEvent();
			if (event != null) {
				textView.setText(event);
			} else {
				// With cache-only loading, the view keeps the loading text.
				if (!isLoadOnlyFromCache) {
					queueDoorEventData(device.getMac(), textView);
				}
			}
		}

	}

	private void queueDoorEventData(String mac, TextView textView) {
		DataToLoad p = new DataToLoad(mac, textView);
		executorService.submit(new DatasLoader(p));
	}

	private void getEvent(DataToLoad dataLoad) {
		DoorDevice doorDevice = UploadDoorDeviceInfoManager.getInstance()
				.getDoorDevice(dataLoad.mac);
		if (doorDevice == null) {
			String event = "没有找到该设备";
			refresEventUI(event, dataLoad);
			return;
		}
		// These fields are set on the device object before it is handed to the cloud request.
		doorDevice.stamp = doorDevice.eqptType + "-" + dataLoad.mac;
		doorDevice.messageNum = 1;
		doorDevice.id = UserAccountManager.getInstance().getAccount().house.id;
		// The first stored event is shown as date:event without a cloud request.
		if (doorDevice.getEventArrayList().size() > 0) {
			String event = doorDevice.getEventArrayList().get(0).getEventDate() + ":"
					+ doorDevice.getEventArrayList().get(0).getEvent();
			refresEventUI(event, dataLoad);
		} else {
			SmartSafetyEventsManager.getInstance().tryRequestSafeALarmEvents(
					doorDevice, new RemoteProcessListener() {
						@Override
						public void onProcessStatus(int type, int auth,
								int status, Object result) {
							String event = null;

							ALog.i("type" + type + "status" + status
									+ "result" + result.toString());
							// With auth 0 the result is shown as text. Otherwise status 4 means no
							// data, status below 1 is a text message, and status 1 has filled
							// doorDevice.
							if (auth == 0) {
								event = (String) result;
							} else {
								if (status == 4) {
									event = "暂没有当前设备的信息";
								} else if (status < 1) {
									event = (String) result;
								} else if (status == 1) {
									if (doorDevice.getEventArrayList().size() > 0) {
										event = doorDevice.getEventArrayList()
												.get(0).getEventDate()
												+ ":"
												+ doorDevice.getEventArrayList()
														.get(0).getEvent();
									} else {
										event = "暂无信息";
									}
								}
							}
							refresEventUI(event, dataLoad);
						}
					});
		}
	}

	class DatasLoader implements Runnable {
		DataToLoad dataToLoad;

		DatasLoader(DataToLoad dataToLoad) {
			this.dataToLoad = dataToLoad;
		}

		@Override
		public void run() {
			// Skips the load if the view was rebound while the job waited in the queue.
			if (textViewReused(dataToLoad))
				return;
			getEvent(dataToLoad);
		}
	}

	/**
	 * Returns true when the view has no entry, including once its weak key is gone, or when the
	 * view now maps to another MAC.
	 */
	boolean textViewReused(DataToLoad dataToLoad) {
		String tag = textViews.get(dataToLoad.textView);
		if (tag == null || !tag.equals(dataToLoad.mac))
			return true;
		return false;
	}

	private void refresEventUI(String event, DataToLoad dataLoad) {
		EventpDisplayer eventpDisplayer = new EventpDisplayer(event, dataLoad);
		// The view's context must be an Activity; any other context makes this cast fail.
		Activity a = (Activity) dataLoad.textView.getContext();
		a.runOnUiThread(eventpDisplayer);
	}

	class EventpDisplayer implements Runnable {
		String event;
		DataToLoad dataToLoad;

		public EventpDisplayer(String event, DataToLoad dataToLoad2) {
			this.event = event;
			dataToLoad = dataToLoad2;
		}

		@Override
		public void run() {
			if (textViewReused(dataToLoad))
				return;
			// A null event, such as status 2 or 3 with a nonzero auth, leaves the current text as
			// it is.
			if (event != null) {
				dataToLoad.textView.setText(event);
			}
		}
	}

	/**
	 * Clears the stored data on every device known to UploadDoorDeviceInfoManager; the view
	 * bindings in textViews are untouched.
	 */
	public void clearCache() {
		Iterator<Map.Entry<String, DoorDevice>> iter = UploadDoorDeviceInfoManager
				.getInstance().getDevices().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DoorDevice> entry = iter
					.next();
			DoorDevice doorDevice = entry.getValue();
			doorDevice.clearMemory();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception is logged and swallowed,
	 * leaving a partial copy, and neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
			Log.e("", "CopyStream catch Exception...");
		}
	}

	/**
	 * One request: the MAC being loaded and the view that should show it.
	 */
	private class DataToLoad {
		public String mac;
		public TextView textView;

		public DataToLoad(String mac, TextView textView) {
			this.mac = mac;
			this.textView = textView;
		}
	}
}
