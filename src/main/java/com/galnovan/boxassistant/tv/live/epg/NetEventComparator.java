/*
 * Orders NetEvent objects by ascending start time.
 */
package com.galnovan.boxassistant.tv.live.epg;

import java.util.Comparator;

public class NetEventComparator implements Comparator<NetEvent>{

	@Override
	public int compare(NetEvent event1, NetEvent event2) {
		// Equal start times compare as 0, so a TreeSet keeps only one.
		return event1.getStartTime()-event2.getStartTime() > 0 ? 1 : event1.getStartTime()-event2.getStartTime() < 0 ? -1 : 0 ;
	}

}
