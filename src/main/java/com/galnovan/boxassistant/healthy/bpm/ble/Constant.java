/*
 * Collects shared constants for the blood pressure monitor code: work modes, bit flags, error
 * codes, server URLs, directory names and GATT UUID strings. Every server URL is built by string
 * concatenation from TEST_DEMAIN and DOWNLOAD_PORT, so editing those two changes them all at once.
 * Because those inputs are compile-time constants, the final URL strings are too, and Java inlines
 * them into the classes that use them, which must then be recompiled after a change.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

public class Constant {
    public static final boolean DEBUG = true;
    /**
     * Work modes are plain consecutive integers, not bit flags.
     */
    public static final int WORK_ON_NORMAL_MODE = 0;
    public static final int WORK_ON_CHECK_MODE = 1;
    public static final int WORK_ON_PRESS_TEST_MODE = 2;
    /**
     * Each FLAG_ value is a distinct single bit from 0x01 to 0x80, so several fit in one byte:
     * 0x01 | 0x20 = 0x21 carries both FLAG_FINAL_DATA and FLAG_BATTARY, and each one is tested
     * with a bitwise AND.
     */
    public static final int FLAG_FINAL_DATA = 0x01;
    public static final int FLAG_AIR_PRESSURE = 0x02;
    public static final int FLAG_ROLE = 0x04;
    public static final int FLAG_CHECK_DATA = 0x08;
    public static final int FLAG_UPDATA_DATA = 0x10;
    public static final int FLAG_BATTARY = 0x20;
    public static final int FLAG_ERROR_INFO = 0x40;
    public static final int FLAG_DEVICE_TYPE = 0x80;
    
    /**
     * Error codes run consecutively from 1 to 9, and none of them uses zero.
     */
    public static final int BPM_ERROR_LONG_TIME_NO_RESULT = 1;
    public static final int BPM_ERROR_NO_CHECK = 2;
    public static final int BPM_ERROR_RESET_TIMEOUT = 3;
    public static final int BPM_ERROR_REDUCE_PRESSURE_TOO_RAPID = 4;
    public static final int BPM_ERROR_ADD_PRESSURE_TOO_RPID = 5;
    public static final int BPM_ERROR_INFLATING_FAILED = 6;
    public static final int BPM_ERROR_INFLATING_OVERFLOW = 7;
    public static final int BPM_ERROR_NO_RESULT = 8;
    public static final int BPM_ERROR_CHECK_DATA_INVALID = 9;
    
    /**
     * This is the same string as the framework's BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
     * broadcast action.
     */
    public static final String ACTION_SCAN_MODE_CHANGED  = "android.bluetooth.adapter.action.SCAN_MODE_CHANGED"; 
    
    public static final String TEST_DEMAIN = "203.0.113.10";
    static final String  ASSIST_DEMAIN = "assist.vendor.example"; // 助老盒主域名
    static final String  MOBILE_DEMAIN = "mobile.vendor.example"; // APP下载域名
    /**
     * Unlike its neighbours, this field, BLOOD_PRESSURE_MONITOR_NAME and the UUID strings are not
     * final, so code can reassign them at run time.
     */
    public static String SHOP_DEMAIN = "shop.vendor.example"; // 购物的主域名
    public static final int DOWNLOAD_PORT = 9999;// 升级包下载所用端口号
   
    public static final String  REAL_PACKAGE_NAME = "com.galnovan.sphygmomanometer_andphone";
    public static String BLOOD_PRESSURE_MONITOR_NAME = "BPM"; // 血压计

    public static final String  BLE_SPHYGMOMANOMETER_BUY_WEBSITE = "https://www.vendor.example/m/shop/showproduct.aspx?id=31";// 血压计手机版购买页面
    
    // 血压计服务接口域名
    public static final String  BPM_URL = "http://"+ TEST_DEMAIN +":"+DOWNLOAD_PORT+"/";
    /**
     * The URL ends with an empty packageName parameter, so a value must be appended to complete
     * the query.
     */
    public static final String UPDATE_APK_URL = "http://" + TEST_DEMAIN +":"+DOWNLOAD_PORT+"/app/appAction.do?method=queryVersion&packageName=";
    
    public static final String ROLE_INFO_SAVE_URL = BPM_URL + "mobile/uploadFileAction.do?method=regBpInfo";
    public static final String ROLE_DATA_LOAD_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=getBpRegInfo";
   
    public static final String  BLOOD_PRESSURE_LOAD_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=getBpInfo";
    
    public static final String BLOOD_PRESSURE_SAVE_URL = BPM_URL + "mobile/uploadFileAction.do?method=upBpInfo";
          
    public static final String MONITOR_DATA_DIRECTORY = "MonitorData";
   
    public static final String ALBUM_DIRECTORY = "TimedReminder";
    
    // 定时提醒
    public static final String  MOBILE_TIMED_REMINDED_UPDATE_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=upBpJobFile&deviceId="; 
    /**
     * These URLs and the one just above end with an empty deviceId parameter and need the device
     * id appended.
     */
    public static final String  MOBILE_GET_TIMED_REMINDER_VERSION_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=getBpJobVersion&deviceId=";
    public static final String  MOBILE_GEt_TIMED_REMINDER_ZIP_FILE_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=downloadBpJobZip&deviceId=";
    public static final String MOBILE_COLLECT_DATA_URL = BPM_URL + "mobile/uploadInfoQueryAction.do?method=upBpZipFile&deviceId=";
    
    /**
     * These are full 128-bit UUID strings in the Bluetooth base form, where only the first group
     * differs per characteristic.
     */
    public static String  UUID_CHAR6 = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static String  UUID_COMMAND = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String UUID_ACK_DATA = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static String UUID_MAJOR_DATA = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static String UUID_HERATRATE = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String UUID_BLOODPRESSURE = "00002a35-0000-1000-8000-00805f9b34fb";
    public static String UUID_TEMPERATURE = "00002a1c-0000-1000-8000-00805f9b34fb";    
}
