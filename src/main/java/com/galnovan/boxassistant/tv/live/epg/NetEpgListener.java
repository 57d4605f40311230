/*
 * Receives the downloaded event list with the caller's appData token.
 */
package com.galnovan.boxassistant.tv.live.epg;

import java.util.ArrayList;

public interface NetEpgListener {
	void postEvent(ArrayList<NetEvent> events , Object appData) ;
}
