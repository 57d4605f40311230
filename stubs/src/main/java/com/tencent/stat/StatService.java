// Stand-in for Tencent MTA's StatService (closed analytics SDK, not to be had): records each page and
// event call as a line in a list that tests read; sends nothing.
package com.tencent.stat;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class StatService {
	private static final List<String> sRecords = new ArrayList<String>();

	/** A copy of the calls recorded so far, e.g. "page start X", "event id {k=v}". */
	public static List<String> getRecords() {
		synchronized (sRecords) {
			return new ArrayList<String>(sRecords);
		}
	}

	public static void clearRecords() {
		synchronized (sRecords) {
			sRecords.clear();
		}
	}

	static void record(String line) {
		synchronized (sRecords) {
			sRecords.add(line);
		}
	}

	private static String props(Properties p) {
		return p == null ? "{}" : new TreeMap<Object, Object>(p).toString();
	}

	private static String name(Context c) {
		return c == null ? "null" : c.getClass().getName();
	}

	public static void registerActivityLifecycleCallbacks(Application app) {
		record("lifecycle register");
	}

	public static void startStatService(Context context, String appKey, String sdkVersion)
			throws MtaSDkException {
		if (appKey == null || appKey.length() == 0) {
			throw new MtaSDkException("no app key");
		}
		record("start " + appKey + " " + sdkVersion);
	}

	public static void addActionListener(StatActionListener listener) {
		record("action listener");
	}

	public static void onResume(Context context) {
		record("resume " + name(context));
	}

	public static void onPause(Context context) {
		record("pause " + name(context));
	}

	public static void trackBeginPage(Context context, String page) {
		record("page start " + page);
	}

	public static void trackEndPage(Context context, String page) {
		record("page end " + page);
	}

	public static void startNewSession(Context context) {
		record("session new");
	}

	public static void reportError(Context context, String msg) {
		record("error " + msg);
	}

	public static void reportException(Context context, Throwable t) {
		record("exception " + t);
	}

	public static void trackCustomKVEvent(Context context, String id, Properties p) {
		record("event " + id + " " + props(p));
	}

	public static void trackCustomEvent(Context context, String id, String... args) {
		record("event " + id + " " + Arrays.toString(args));
	}

	public static void trackCustomBeginKVEvent(Context context, String id, Properties p) {
		record("event begin " + id + " " + props(p));
	}

	public static void trackCustomEndKVEvent(Context context, String id, Properties p) {
		record("event end " + id + " " + props(p));
	}

	public static void trackCustomBeginEvent(Context context, String id, String... args) {
		record("event begin " + id + " " + Arrays.toString(args));
	}

	public static void trackCustomEndEvent(Context context, String id, String... args) {
		record("event end " + id + " " + Arrays.toString(args));
	}
}
