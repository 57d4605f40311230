/*
 * Keeps one shared, MAC-keyed registry of door-contact devices, reached through a lazily created
 * singleton. Insert only adds MACs not yet present. Update only replaces MACs already present and
 * reports whether it did. Delete removes by MAC, and setDoorDevices replaces the whole set.
 * getDoorDevices returns the live map, so changes made through it show up in the registry.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.support.v4.util.ArrayMap;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;

import java.util.Map;

/**
 * 基于门磁蓝牙设备值的管理类
 * 
 */
public class BluetDoorSenorDevicesManager {
    private static BluetDoorSenorDevicesManager bluetDoorManager;
    /**
     * 以MAC地址为key的蓝牙门磁设备集合
     */
    private ArrayMap<String, DoorDevice> doorDevices = new ArrayMap<String, DoorDevice>();
    public static BluetDoorSenorDevicesManager getInstance() {
        if (bluetDoorManager == null)
            bluetDoorManager = new BluetDoorSenorDevicesManager();
        return bluetDoorManager;
    }

    public void clearDevice() {
        if (doorDevices.size() > 0)
            doorDevices.clear();
    }

    /**
     * 蓝牙门磁删除设备
     * 
     * @param mCurrentDoorDevice
     */
    public void deleteDoorDevice(DoorDevice mCurrentDoorDevice) {
        if (doorDevices.containsKey(mCurrentDoorDevice.getMac())) {
            doorDevices.remove(mCurrentDoorDevice.getMac());
        }
    }

    /**
     * 蓝牙门磁增加设备
     * 
     * @param mCurrentDoorDevice
     */
    public void insertDoorDevice(DoorDevice mCurrentDoorDevice) {
        // A duplicate MAC is ignored and the stored device is kept; replacing it needs
        // updateDoorDevice.
        if (!doorDevices.containsKey(mCurrentDoorDevice.getMac())) {
            doorDevices.put(mCurrentDoorDevice.getMac(), mCurrentDoorDevice);
        }
    }

    /**
     * 蓝牙门磁更新设备
     * 
     * @param mCurrentDoorDevice
     */
    public boolean updateDoorDevice(DoorDevice mCurrentDoorDevice) {
        ALog.i("updateDoorDevice1"+mCurrentDoorDevice.toString());
        boolean result = false;
        // An unknown MAC returns false and adds nothing, so updating can never create an entry.
        if (doorDevices.containsKey(mCurrentDoorDevice.getMac())) {
            ALog.i("updateDoorDevice2"+mCurrentDoorDevice.toString());
            doorDevices.put(mCurrentDoorDevice.getMac(), mCurrentDoorDevice);
            result = true;
        }
        return result;
    }

    public ArrayMap<String, DoorDevice> getDoorDevices() {
        return doorDevices;
    }

    public void setDoorDevices(Map<String, DoorDevice> doors) {
        // Clearing first drops every MAC that is absent from doors, so the registry afterwards
        // holds exactly that map's entries.
        this.doorDevices.clear();
        this.doorDevices.putAll(doors);
    }

    
    /**
     * 根据MAC地址查询
     * 
     * @return
     */
    public DoorDevice getBluetoothDoorDeviceByMac(String mac) {
        DoorDevice doorDevice = null;
        // Returns null both when the map is empty and when the MAC is not registered.
        if (doorDevices.size() > 0)
            if (doorDevices.get(mac) != null)
                doorDevice = doorDevices.get(mac);

        return doorDevice;
    }
}
