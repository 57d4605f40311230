package com.galnovan.boxassistant.healthy.temphumi_control.main;

import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;

import java.util.Map;

/**
 *
 * 设备操作管理接口
 * */
public interface IDeviceTempOperateManagerListener {
    //指令接口发送后显示的提示状态
    public void onSendStatus(String atCommand, int status, String errorInfo, Map<String, DeviceInfo> devices);
}
