/*
 * Shared integer constants for the monitor device. The FLAG_ values are separate single bits from
 * 0x01 to 0x40, so several of them can be OR'd into one mask and each one tested with &. Message
 * types fall into two ranges, 1 to 7 and 100 upward, whose bounds are stated in the existing
 * comments; the two run-style values are 2 and 3.
 */
package com.galnovan.boxassistant.healthy.bpm;

public class MonitorDevFlag {
    /**
     * Each flag occupies its own bit; a mask of 0x05 holds FLAG_FINAL_DATA and FLAG_ROLE.
     */
    public static final int FLAG_FINAL_DATA = 0x01;
    public static final int FLAG_AIR_PRESSURE = 0x02;
    public static final int FLAG_ROLE = 0x04;
    public static final int FLAG_CHECK_DATA = 0x08;
    public static final int FLAG_DEVICE_TYPE = 0x10;
    public static final int FLAG_BATTARY  = 0x20;
    public static final int FLAG_ERROR_INFO = 0x40;

    public static final int MONITOR_RUN_STYLE_MANUAL = 2;
    public static final int MONITOR_RUN_STYLE_AUTO = 3;

    /**
     * @brief this msg type value must lower more than 100
     */
    public static final int MSG_TYPE_AIR_PRESSURE = 1;
    public static final int MSG_TYPE_FINAL_DATA = 2;
    public static final int MSG_TYPE_CHANGE_ROLE = 3;
    public static final int MSG_ERROR_INFO = 4;
    public static final int MSG_CLEAR_TOP_ACTIVITY = 5;
    public static final int MSG_ERROR_FROM_DEVICE = 6;

    public static final int MSG_DEVICE_DISCONNECT = 7;


    /**
     * @brief this msg type value must higher more than 100
     */
    public static final int MSG_UI_REFRESH_AIR_PRESSURE = 100;
    public static final int MSG_UI_REFRESH_FINAL_DATA = 101;
    public static final int MSG_UI_REFRESH_CHANGE_ROLE = 102;

}
