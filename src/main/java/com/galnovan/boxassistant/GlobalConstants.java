/*
 * Holds the server host names and request URLs that the rest of the app builds its HTTP calls
 * from. Every field is a compile-time constant, so each URL string is assembled at compile time
 * from the host fields and fixed ports. The host names sit in package-private fields near the
 * bottom, while the full URLs are public.
 */
package com.galnovan.boxassistant;

public class GlobalConstants {
    public final static boolean DEBUG = false;
    /**
     * DEVICE_DOMAIN already ends with the port, so the device and alarm-phone URLs below append
     * only a path after it.
     */
    static final String DEVICE_DOMAIN = "ucs.boxvendor.example:9999";
    /**
     * Qualifying ASSIST_DEMAIN with the class name is what lets this initializer use a constant
     * declared further down; a bare simple name here would be an illegal forward reference in
     * Java.
     */
    public static final String ASSIST_URL = "http://" + GlobalConstants.ASSIST_DEMAIN
            + ":9999/";
    public static final String MOBILE_URL = "http://" + GlobalConstants.MOBILE_DEMAIN
            + ":9999/uploadFileAction.do?method=reportProblem";
    public static final String TEST_DEMAIN = "203.0.113.200";
    /**
     * The URL ends with an empty packageName parameter, so callers append a package name to query
     * that package's version.
     */
    public static final String UPDATE_APK_URL = "http://" + GlobalConstants.SHOP_DEMAIN
            + ":9999/app/appAction.do?method=queryVersion&packageName=";

    public static final String ADD_ALARM_PHONE_URL = "http://" + DEVICE_DOMAIN
            + "/houseAction.do?method=addAlarmPhone";
    public static final String DELETE_ALARM_PHONE_URL = "http://"
            + DEVICE_DOMAIN + "/houseAction.do?method=deleteAlarmPhone";
    public static final String UPDATE_ALARM_PHONE_URL = "http://"
            + DEVICE_DOMAIN + "/houseAction.do?method=updateAlarmPhone";
    public static final String QUERY_ALARM_PHONE_URL = "http://"
            + DEVICE_DOMAIN + "/houseAction.do?method=queryHouseAlarmPhone";

    public static final String QUERY_DEVICES_URL = "http://" + DEVICE_DOMAIN
            + "/memberAction.do?method=queryEqpt";
    public static final String ADD_DEVICE_URL = "http://" + DEVICE_DOMAIN
            + "/memberAction.do?method=addEqpt";
    public static final String UPDATE_DEVICE_URL = "http://" + DEVICE_DOMAIN
            + "/memberAction.do?method=renameEqpt";
    public static final String REMOVE_DEVICE_URL = "http://" + DEVICE_DOMAIN
            + "/memberAction.do?method=removeEqpt";
    public static final String TX_STORE_HOME_INFO_URL = "https://www.boxvendor.example/m/shopInfo.aspx";
    public static final int DOWNLOAD_PORT = 9999;
    /**
     * These two data URLs go to the TEST_DEMAIN address rather than to one of the named hosts.
     */
    public static final String UPLOAD_DEVICE_DATA = "http://"
            + GlobalConstants.TEST_DEMAIN
            + ":9999/mobile/dataServiceAction.do?method=uploadEqptData";
    public static final String DOWNLOAD_DEVICE_DATA = "http://"
            + GlobalConstants.TEST_DEMAIN
            + ":9999/mobile/dataServiceAction.do?method=queryEqptData";

    public static final String Blue_air_clener_path = "http://www.qrhxt.com/app/qingrun.apk";
    public static final String Bluetooth_weight_scale_path = "http://apps.wandoujia.com/apps/com.vtrump.smartscale/download";

    /**
     * DOWNLOAD_PORT is an int, so string concatenation turns it into the same port text used
     * literally in the other URLs; these two download URLs differ only in their productID value.
     */
    public static final String Bletonometer_path = "http://" + GlobalConstants.SHOP_DEMAIN + ":" + DOWNLOAD_PORT + "/app/downLoadAction.do?method=downAppByID&productID=117";
    public static final String Bluetooth_light_path = "http://" + GlobalConstants.SHOP_DEMAIN + ":" + DOWNLOAD_PORT + "/app/downLoadAction.do?method=downAppByID&productID=120";
    // 以下是包含域名的常量
    static final String SHOP_DEMAIN = "shopn.boxvendor.example";
    static final String AD_DEMAIN = "ad.boxvendor.example";
    static final String MOBILE_DEMAIN = "mobile.boxvendor.example";
    static final String TV_DEMAIN = "tv.boxvendor.example";
    static final String ASSIST_DEMAIN = "assist.boxvendor.example";
    static final String EPG_DEMAIN = "epg.boxvendor.example";

    public static final String TV_URL = "http://" + TV_DEMAIN + ":9999/";
    public static final String EPG_URL = "http://" + EPG_DEMAIN + ":9999/";
    /**
     * The video check URL uses port 8999, unlike the 9999 used with the other hosts.
     */
    public static final String STB_CLOUD_VIDEO_DEMAIN = "stbvideo.boxvendor.example";
    public static final String STB_CLOUD_VIDEO_CHECK_URL = "http://"
            + STB_CLOUD_VIDEO_DEMAIN + ":8999/";
}
