/*
 * Singleton that sends program and group change events to listeners, filtered by a bitmask. Each
 * listener registers with the event flags it wants, combined with OR. notify calls every listener
 * whose mask shares at least one bit with the event code. The string constants are Bundle keys
 * that go with these events.
 */
package com.galnovan.boxassistant.tv.live;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProgManagerNotify {
    /**
     * Each flag is a single distinct bit, so flags can be combined. For example,
     * PROGRAMS_ONE_PUB_GROUP_DELETED | PROGRAMS_ONE_PRIV_GROUP_DELETED is 0x6. A new flag must use
     * an unused bit, or it would wake the wrong listeners.
     */
    public static final int PROGRAMS_CURRENT_PUB_GROUP_SWITCHED = 0X00000001;
    public static final int PROGRAMS_ONE_PUB_GROUP_DELETED = 0X00000002;
    public static final int PROGRAMS_ONE_PUB_GROUP_ADDED = 0X00000008;
    public static final int PROGRAMS_ONE_PRIV_GROUP_ADDED = 0X00000010;
    public static final int PROGRAMS_ONE_PRIV_GROUP_DELETED = 0X00000004;
    public static final int PROGRAMS_CURRENT_PRIV_GROUP_SWITCHED = 0X00000040;
    /** Programs changed*/
    public static final int PROGRAMS_DATABASE_REBUILD = 0X00000020;
    public static final int PROGRAMS_DATABASE_PREPARE_REBUILD = 0X00040000;
    public static final int PROGRAMS_PUB_GROUP_CHANGED = 0X00000080;
    public static final int PROGRAMS_PRI_GROUP_CHANGED = 0X00000100;
    public static final int PROGRAMS_PUB_GROUP_REBUILD = 0X00000200;
    public static final int PROGRAMS_PRI_GROUP_REBUILD = 0X00000400;
    public static final int PROGRAM_MANAGER_RESET = 0X00000800;
    /**One Progam updatd*/
    public static final int PROGRAMS_ONE_PROGRAM_MOVED_IN_PUB_GROUP = 0X00008000;
    public static final int PROGRAMS_ONE_PROGRAM_DELETED_FROM_PUB_GROUP = 0X00001000;
    public static final int PROGRAMS_ONE_PROGRAM_ADDED_TO_PUB_GROUP = 0X00004000;
    public static final int PROGRAMS_ONE_PROGRAM_ADDED_TO_PRI_GROUP = 0X00010000;
    public static final int PROGRAMS_ONE_PROGRAM_DELETED_FROM_PRI_GROUP = 0X00002000;
    public static final int PROGRAMS_ONE_PROGRAM_MOVED_IN_PRI_GROUP = 0X00020000;
    /**Extra Key*/
    public static final String KEY_PROGMANAGER_RELATED_GROUP = "related_group";
    public static final String KEY_PROGMANAGER_ADD_PUB_GROUP = "pub_added_group";
    public static final String KEY_PROGMANAGER_DELETE_PUB_GROUP = "pub_deleted_group";
    public static final String KEY_PROGMANAGER_ADD_PRI_GROUP = "pri_added_group";
    public static final String KEY_PROGMANAGER_DELETE_PRI_GROUP = "pri_deleted_group";
    public static final String KEY_PROGMANAGER_PROG_ADDED_TO_PUB_GROUP = "prog_added_to_pubgroup";
    public static final String KEY_PROGMANAGER_PROG_ADDED_TO_PRI_GROUP = "prog_added_to_prigroup";
    public static final String KEY_PROGMANAGER_PROG_DELETED_FROM_PUB_GROUP = "prog_deleted_from_pubgroup";
    public static final String KEY_PROGMANAGER_PROG_DELETED_FROM_PRI_GROUP = "prog_deleted_from_prigroup";
	private static ProgManagerNotify progManagerNotify;
	
	/**
	 * One mask per listener. Calling addUpdateListener again for the same listener replaces its
	 * mask rather than adding to it.
	 */
	private HashMap<ProgramUpdateListener, Integer> listeners;
	private ProgManagerNotify() {
		listeners = new HashMap<ProgramUpdateListener, Integer>();
	}
	
	public static ProgManagerNotify getInstance() {
		if (progManagerNotify == null) {
			progManagerNotify = new ProgManagerNotify();
		}
		return progManagerNotify;
	}
	
	public synchronized void addUpdateListener(int eventType, ProgramUpdateListener listener) {
		listeners.put(listener, eventType);
	}
	
	public synchronized void removeUpdateListener(ProgramUpdateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * The listener map is copied under the lock. Callbacks then run outside the lock, so they may
	 * add or remove listeners without disturbing this loop, though such changes only apply to the
	 * next event.
	 */
	protected void notify(ProgManagerEvent event) {
		HashMap<ProgramUpdateListener, Integer> snapshot;
		synchronized (this) {
			snapshot = new HashMap<ProgramUpdateListener, Integer>(listeners);
		}
		Iterator<Map.Entry<ProgramUpdateListener, Integer>> iterator = 
				snapshot.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ProgramUpdateListener, Integer> entry = iterator.next();
			Integer interestedEvents = entry.getValue();
			// An event reaches a listener if any bit matches. For example, a mask of 0x3 receives
			// event 0x2 but not 0x8.
			if ((interestedEvents & event.getEvent()) != 0) {
				entry.getKey().onProgramUpdate(event);
			}
		}
	}
	
	
}
