/*
 * Callback reporting a device command's status and result text, along with a string-keyed map of
 * all door devices.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager;

import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;

import java.util.Map;

public interface IDeviceOperateManagerListener {
    public void onSendStatus(String cmd, int status, String result, Map<String, DoorDevice> mAllBleDoor);
}
