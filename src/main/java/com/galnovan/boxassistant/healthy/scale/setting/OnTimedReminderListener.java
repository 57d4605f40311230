/*
 * Callback contract through which ScaleAlarmManager reports load results, with the loaded list,
 * and save results, using the status codes below.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import java.util.ArrayList;

public interface OnTimedReminderListener {

    public static final int STATUS_LOAD_SUCCESS = 0;
    public static final int STATUS_LOAD_FAILED = 1;
    public static final int STATUS_SAVE_SUCCESS = 10;
    public static final int STATUS_SAVE_FAILED = 11;

    void onLoadStatus(int status, ArrayList<ScaleReminderInfo> list, String message);

    void onSaveStatus(int status, String message);
}
