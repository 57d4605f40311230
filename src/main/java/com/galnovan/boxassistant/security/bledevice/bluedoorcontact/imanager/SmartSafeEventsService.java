/*
 * Keeps one lazily created shared instance holding a map from string keys to lists of
 * SafeAlarmEvent. getGroupInfo returns that map itself rather than a copy, so every caller reads
 * and changes the same grouped data.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartSafeEventsService {
    private Map<String, ArrayList<SafeAlarmEvent>> groupInfo = new HashMap<String, ArrayList<SafeAlarmEvent>>();
    private static SmartSafeEventsService eventService;

    public static SmartSafeEventsService getInstance() {
        if (eventService == null)
            eventService = new SmartSafeEventsService();

        return eventService;
    }

    public Map<String, ArrayList<SafeAlarmEvent>> getGroupInfo() {
        return groupInfo;
    }

}
