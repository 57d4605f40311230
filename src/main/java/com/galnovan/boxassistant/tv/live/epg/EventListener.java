/*
 * Callback that receives a batch of guide events as an array.
 */
package com.galnovan.boxassistant.tv.live.epg;

public interface EventListener {
	void postEvent(EpgEvent[] events);
}
