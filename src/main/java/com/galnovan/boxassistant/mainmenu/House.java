package com.galnovan.boxassistant.mainmenu;

import java.util.ArrayList;

// 存储某个家庭
public class House {
    // 房屋名称
    public String name = "";
    // 房屋地址
    public String addr = "";
    public int disposeKind = 1;
    // 数据id无意义
    public int id;
    // 将标识设备添入房屋中,并备有相应的信息
    public ArrayList<Device> flagDeviceList = new ArrayList<Device>();

    public void clearFlagDeviceList() {
        flagDeviceList.clear();
    }

    /**
     * @param houseId
     * @param stamp
     * @param eqptType
     * @return false if a device with the same id, stamp and eqptType already
     *         exists, otherwise adds it and returns true
     */
    public boolean addFlagDevice(int houseId, String stamp, String eqptType,
            String name) {
        for (Device dvs : flagDeviceList) {
            if (houseId == dvs.id && dvs.stamp.equals(stamp)
                    && dvs.eqptType.equals(eqptType)) {
                return false; // add fail
            }
        }
        Device device = new Device();
        device.id = houseId;
        device.eqptType = eqptType;
        device.stamp = stamp;
        device.name = name;
        flagDeviceList.add(device);
        return true; // add succ
    }
}
