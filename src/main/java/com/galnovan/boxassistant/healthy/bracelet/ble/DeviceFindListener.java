/*
 * Callback that receives the service's list of found bracelets.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import java.util.concurrent.CopyOnWriteArrayList;

public interface DeviceFindListener {
    public void onDeviceSearched(CopyOnWriteArrayList<BraceletDevice> devs);
}
