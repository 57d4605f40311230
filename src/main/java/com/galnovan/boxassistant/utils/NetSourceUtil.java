package com.galnovan.boxassistant.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the active network through ConnectivityManager and its CONNECTIVITY_ACTION broadcast.
 * An observer is added with a mask: NET_INVALID and/or NET_VALID ask for that status, both when
 * it is reached and (posted) at once if it already holds; NET_CHANGED asks for every later change.
 * A change is a new status, or another network type while valid (e.g. Wi-Fi to mobile).
 */
public class NetSourceUtil {
	public static final int NET_INVALID = 1;
	public static final int NET_VALID = 2;
	public static final int NET_CHANGED = 8;
	/** System property that switches the ad servers to their test addresses. */
	public static final String TEST_PROPERTY = "boxassistant.net.test";

	private static NetSourceUtil instance;

	private static class Entry {
		final NetSourceObserver observer;
		final int mask;

		Entry(NetSourceObserver observer, int mask) {
			this.observer = observer;
			this.mask = mask;
		}
	}

	private final List<Entry> observers = new ArrayList<Entry>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BroadcastReceiver receiver;
	private int status = 0;
	private int netType = -1;

	public static synchronized NetSourceUtil getInstance() {
		if (instance == null) {
			instance = new NetSourceUtil();
		}
		return instance;
	}

	/** Registers the connectivity receiver once; later calls do nothing. */
	public void init() {
		synchronized (this) {
			if (receiver != null) {
				return;
			}
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					refresh();
				}
			};
		}
		Context ctx = AssistantApplication.appContext.getApplicationContext();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(receiver, filter);
		}
		refresh();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) AssistantApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** Reads the network state and tells the observers if it changed. */
	void refresh() {
		NetworkInfo ni = activeNetwork();
		int newStatus = ni != null && ni.isConnected() ? NET_VALID : NET_INVALID;
		int newType = newStatus == NET_VALID ? ni.getType() : -1;
		List<Entry> targets = new ArrayList<Entry>();
		synchronized (this) {
			if (newStatus == status && newType == netType) {
				return;
			}
			status = newStatus;
			netType = newType;
			for (Entry e : observers) {
				if ((e.mask & (newStatus | NET_CHANGED)) != 0) {
					targets.add(e);
				}
			}
		}
		ALog.i("net source status " + newStatus + " type " + newType);
		for (Entry e : targets) {
			e.observer.netSourceValidChanged(newStatus);
		}
	}

	public void addNetSourceObserver(final NetSourceObserver observer, int mask) {
		final Entry entry = new Entry(observer, mask);
		synchronized (this) {
			removeLocked(observer);
			observers.add(entry);
			if (status == 0 || (mask & status) == 0) {
				return;
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				int now;
				synchronized (NetSourceUtil.this) {
					now = status;
					if (!observers.contains(entry) || (entry.mask & now) == 0) {
						return;
					}
				}
				observer.netSourceValidChanged(now);
			}
		});
	}

	public synchronized void removeNetSourceObserver(NetSourceObserver observer) {
		removeLocked(observer);
	}

	private void removeLocked(NetSourceObserver observer) {
		for (int i = observers.size() - 1; i >= 0; i--) {
			if (observers.get(i).observer == observer) {
				observers.remove(i);
			}
		}
	}

	public boolean isNetSourceValid() {
		NetworkInfo ni = activeNetwork();
		return ni != null && ni.isConnected();
	}

	public boolean isMobileType() {
		NetworkInfo ni = activeNetwork();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public boolean isTest() {
		return Boolean.getBoolean(TEST_PROPERTY);
	}
}
