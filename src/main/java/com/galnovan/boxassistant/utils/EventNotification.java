package com.galnovan.boxassistant.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-process notifications by name. Listeners are called on the posting thread.
 */
public class EventNotification {
	public interface ENListener {
		void onEvent(Object event);
	}

	private static EventNotification instance;
	private final HashMap<String, List<ENListener>> listeners = new HashMap<String, List<ENListener>>();

	public static synchronized EventNotification getInstance() {
		if (instance == null) {
			instance = new EventNotification();
		}
		return instance;
	}

	public synchronized void addListener(String name, ENListener l) {
		List<ENListener> list = listeners.get(name);
		if (list == null) {
			list = new ArrayList<ENListener>();
			listeners.put(name, list);
		}
		if (!list.contains(l)) {
			list.add(l);
		}
	}

	public synchronized void removeListener(String name, ENListener l) {
		List<ENListener> list = listeners.get(name);
		if (list != null) {
			list.remove(l);
		}
	}

	public void postNotification(String name, Object event) {
		List<ENListener> copy;
		synchronized (this) {
			List<ENListener> list = listeners.get(name);
			if (list == null) {
				return;
			}
			copy = new ArrayList<ENListener>(list);
		}
		for (ENListener l : copy) {
			l.onEvent(event);
		}
	}
}
