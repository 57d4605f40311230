package com.galnovan.boxassistant;

import android.os.SystemClock;

/**
 * Shared click debounce: after startAvalibleLock, isUIAvalible stays false for LOCK_TIME ms.
 */
public class CheckUIAvalible {
	private static final long LOCK_TIME = 1000;
	private static long unlockAt = 0;

	public static synchronized boolean isUIAvalible() {
		return SystemClock.uptimeMillis() >= unlockAt;
	}

	public static synchronized void startAvalibleLock() {
		unlockAt = SystemClock.uptimeMillis() + LOCK_TIME;
	}
}
