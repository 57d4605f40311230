/*
 * Describes one device entry as held in account and house lists: its stamp, type and name, plus
 * time range, archive name and message count. It also carries two separate type-code sets, short
 * strings and small ints, where 0 means undefined. The parse, build and reminder methods return
 * fixed defaults here, so a plain Device reports success for any input and builds empty text;
 * type-specific behaviour comes only from subclasses overriding them.
 */
package com.galnovan.boxassistant.mainmenu;

public class Device {
    /**
     * Together with eqptType, this identifies a device for duplicate checks in Account.addDevice
     * and House.addFlagDevice. Both fields are compared with equals, so they must be non-null once
     * the device is in a list.
     */
    public String stamp;
    public String name;
    public String eqptType;
    // 开始时间
    public String beginTime;
    // 结束时间
    public String endTime;
    // 压缩文件名
    public String zipFileName;
    // 存储id无意义
    public int id;
    public int kind;
    // 阅读信息数量
    public int messageNum;
    // 单表示首页健康设备数量
    public static final int DEVICE_HEALTHY_NUM = 5;

    public static final String DEVICE_TYPE_STRING_BLUE_LAMP = "lamp";
    public static final String DEVICE_TYPE_STRING_TEMPERATURE_BLUE_SENSOR = "tctb";
    public static final String DEVICE_TYPE_STRING_GAS_ALARM_SENSOR = "gasa";
    public static final String DEVICE_TYPE_STRING_DOOR_SENSOR = "doors";
    public static final String DEVICE_TYPE_STRING_ANTI_LOST_SENSOR = "alost";
    public static final String DEVICE_TYPE_STRING_TEMPERATURE_WIFI_SENSOR = "tctw";
    public static final String DEVICE_TYPE_STRING_BLUE_REMOTE = "remote";
    public static final int DEVICE_TYPE_INT_BPM = 0x01;
    public static final int DEVICE_TYPE_INT_FAT_SCALE = 0x02;
    public static final int DEVICE_TYPE_INT_BRACELET = 0x03;
    public static final int DEVICE_TYPE_INT_TEMPERATURE = 0x04;

    public static final int DEVICE_TYPE_INT_SLEEP_SENSOR = 0x05;
    // 0表示无定义类型
    public static final int DEVICE_TYPE_INT_NULL = 0;
    // 将设备添加到某个房屋中
    public static final int ADD_DEVICE_TO_HOUSE = 2;
    // 将设备添加到成员中
    public static final int ADD_DEVICE_TO_MEMBER = 1;
    /* 从设备指令中取出数据 */
    public boolean parseInfo(String info) {
        // The default accepts any input, including null, and changes no field.
        return true;
    }

    /* 填写设备相关信息在指令中 */
    public String buildInfo() {
        // The default returns empty text, so callers get "" unless a subclass overrides this.
        return "";
    }

    /* 从设备提示指令中取出数据如心率是否正常 */
    public boolean parseReminderInfo(String info) {
        return true;
    }

    /* 生成设备提示指令如心率是否正常 */
    public String getReminderInfo() {
        return "";
    }

    /**
     * Returns "" by default, like zipFileDirectory below.
     */
    public String getReminderjids() {
        return "";
    }

    public String zipFileDirectory() {
        return "";
    }

    public static final String DEVICE_TYPE_STRING_AIR_CLEANER = "airc";
    public static final String DEVICE_TYPE_STRING_APHONE = "aphone";
    public static final String DEVICE_TYPE_STRING_SLEEP_QUALITY = "sleepq";
    public static final String DEVICE_TYPE_STRING_IPAD = "ipad";
    public static final String DEVICE_TYPE_STRING_IPHONE = "iphone";
    public static final String DEVICE_TYPE_STRING_APAD = "apad";
    public static final String DEVICE_TYPE_STRING_BRACELET = "bracelet";
    public static final String DEVICE_TYPE_STRING_BPM = "bpm";
    public static final String DEVICE_TYPE_STRING_FAT_SCALE = "fatscale";
    public static final String DEVICE_TYPE_STRING_STB = "stb"; // 机顶盒
}
