/*
 * Listener that receives newly arrived data tagged with an object name.
 */
package com.galnovan.boxassistant.mainmenu;

/**
 * @description 新数据到达的监听接口
 */
public interface OnNewDatalistener {
    void onNewDataCome(String objectName, Object data);
}
