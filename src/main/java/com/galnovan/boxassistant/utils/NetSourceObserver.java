package com.galnovan.boxassistant.utils;

/**
 * Told by NetSourceUtil of network changes: NetSourceUtil.NET_INVALID (1) or NET_VALID (2).
 */
public interface NetSourceObserver {
	void netSourceValidChanged(int status);
}
