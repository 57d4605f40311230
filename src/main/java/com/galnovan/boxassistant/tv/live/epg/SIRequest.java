/*
 * Handle from NetEpgManager; cancelling stops delivery to that caller.
 */
package com.galnovan.boxassistant.tv.live.epg;

public interface SIRequest {
	public void cancelRequest() ;
}
