/*
 * Holds the GATT UUIDs, command bytes, reply codes and the mode and weekday selectors used to talk
 * to the bracelet. Each UUID is a 16-bit id placed in the Bluetooth base form
 * 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import java.util.UUID;

public class BraceletConstant {

    /**
     * The communicate service carries the fff1 notify and fff2 write characteristics.
     * Notifications are switched on through the 2902 descriptor.
     */
    public static final UUID COMMUNICATE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");  
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");  
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");  
    public static final UUID WRITE_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");     
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");  

    public static final int READ_HOURS_ONCE = 3;

    /**
     * Request command bytes sent to the bracelet. Read by week is 0xC4 and read by date is 0xC7,
     * which are separate commands.
     */
    public static final byte COMMAND_READ_BT_MATCH_PASSWORD = (byte) 0x8C;
    public static final byte COMMAND_SET_PERSONAL_INFO = (byte) 0x83;
    public static final byte COMMAND_SET_DEVICE_TIME = (byte) 0xC2;
    public static final byte COMMAND_READ_DEVICE_TIME = (byte) 0x89;
    public static final byte COMMAND_READ_DEVICE_DATA = (byte) 0xC6;
    public static final byte COMMAND_CLEAR_DATA = (byte) 0x88;
    public static final byte COMMAND_READ_SPORT_SLEEP_DATA_CURVE_GRAPH_BY_WEEK = (byte) 0xC4;
    public static final byte COMMAND_READ_DEVICE_DEVICE_DATE_AND_TOTAL_STEPS = (byte) 0xC8;
    public static final byte COMMAND_READ_SPORT_SLEEP_DATA_CURVE_GRAPH_BY_DATE = (byte) 0xC7;

    public static final byte COMMAND_SET_BT_MATCH_PASSWORD = (byte) 0x85;
    public static final byte COMMAND_RESET_TO_DEFAULTS = (byte) 0x87;
    public static final byte COMMAND_SET_BLUETOOTH_NAME = (byte) 0x81;

    /**
     * Replies come in pairs, and the success code is the failure code plus 0x20: 0x01 + 0x20 =
     * 0x21. Where a matching command exists, the low four bits equal the command's. For example,
     * set device time 0xC2 is answered by 0x22 or 0x02.
     */
    public static final byte COMMAND_RETURN_SET_DEVICE_NAME_SUCCEED = (byte) 0x21;
    public static final byte COMMAND_RETURN_SET_DEVICE_NAME_FAILED = (byte) 0x01;

    public static final byte COMMAND_RETURN_SET_SYSTEM_TIME_SUCCEED = (byte) 0x22;
    public static final byte COMMAND_RETURN_SET_SYSTEM_TIME_FAILED = (byte) 0x02;

    public static final byte COMMAND_RETURN_READ_SYSTEM_TIME_SUCCEED = (byte) 0x29;
    public static final byte COMMAND_RETURN_READ_SYSTEM_TIME_FAILED = (byte) 0x09;

    public static final byte COMMAND_RETURN_CLEAR_DATA_SUCCEED = (byte) 0x28;
    public static final byte COMMAND_RETURN_CLEAR_DATA_FAILED = (byte) 0x08;

    public static final byte COMMAND_RETURN_SET_PERSONAL_SUCCEED = (byte) 0x23;
    public static final byte COMMAND_RETURN_SET_PERSONAL_FAILED = (byte) 0x03;

    public static final byte COMMAND_RETURN_READ_SPORT_DATA_CURVE_GRAPH_SUCCEED = (byte) 0x24;
    public static final byte COMMAND_RETURN_READ_SPORT_DATA_CURVE_GRAPH_FAILED = (byte) 0x04;

    public static final byte COMMAND_RETURN_READ_BATTERY_DATA_SUCCEED = (byte) 0x26;
    public static final byte COMMAND_RETURN_READ_BATTERY_DATA_FAILED = (byte) 0x06;

    /**
     * This pair breaks the plus-0x20 rule: 0x0A + 0x20 would give 0x2A, but success here is 0x30.
     */
    public static final byte COMMAND_RETURN_READ_TOTAL_STEPS_BY_WEEK_SUCCEED = (byte) 0x30;
    public static final byte COMMAND_RETURN_READ_TOTAL_STEPS_BY_WEEK_FAILED = (byte) 0x0A;

    /**
     * These are the same values as the battery reply pair, so the reply byte alone cannot tell the
     * two replies apart.
     */
    public static final byte COMMAND_RETURN_READ_DEVICE_DATA_SUCCEED = (byte) 0x26;
    public static final byte COMMAND_RETURN_READ_DEVICE_DATA_FAILED = (byte) 0x06;
    
    public static final byte COMMAND_RETURN_READ_BT_PASSWORD_SUCCEED = (byte) 0x2C;
    public static final byte COMMAND_RETURN_READ_BT_PASSWORD_FAILED = (byte) 0x0C;
    
    /**
     * Mode values: daily 0x00, sleep 0x01, sports 0x10, reserve 0x11.
     */
    public static final byte DAILY_MODE = (byte) 0x00;
    
    public static final byte SLEEP_MODE = (byte) 0x01;
    
    public static final byte SPORTS_MODE = (byte) 0x10;
    
    public static final byte RESERVE = (byte) 0x11;
    
    /**
     * This is the value that comes right after the weekday selectors, which run from 0x01 for
     * Monday to 0x07 for Sunday.
     */
    public static final byte READ_TOTAL_STEPS = (byte) 0x08;
    
    public static final byte READ_STEPS_ON_MONDAY = (byte) 0x01;
    
    public static final byte READ_STEPS_ON_TUESDAY = (byte) 0x02;
    
    public static final byte READ_STEPS_ON_WEDNESDAY = (byte) 0x03;
    
    public static final byte READ_STEPS_ON_THURSDAY = (byte) 0x04;
    
    public static final byte READ_STEPS_ON_FRIDAY = (byte) 0x05;

    public static final byte READ_STEPS_ON_SATURDAY = (byte) 0x06;

    public static final byte READ_STEPS_ON_SUNDAY = (byte) 0x07;
    
    public static final String ALBUM_DIRECTORY = "UserInfo";
}
