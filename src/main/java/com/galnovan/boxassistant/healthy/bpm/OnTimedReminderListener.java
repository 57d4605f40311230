/*
 * Callbacks for loading and saving reminder lists. Load statuses use 0 and 1 and save statuses use
 * 10 and 11, so the two sets never overlap.
 */
package com.galnovan.boxassistant.healthy.bpm;

import java.util.ArrayList;

public interface OnTimedReminderListener {
    public static final int STATUS_LOAD_SUCCESS = 0;
    public static final int STATUS_LOAD_FAILED = 1;
    public static final int STATUS_SAVE_SUCCESS = 10;
    public static final int STATUS_SAVE_FAILED = 11;

    void onLoadStatus(int status, ArrayList<ReminderInfo> list, String info);
    void onSaveStatus(int status,String info);
}
