/*
 * Callback fired when a monitored channel stays below its minimum speed.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.p2p.TxRudp;

public interface P2PChannelMonitorListener {
    public void lowSpeed(P2PChannelMonitor channelMonitor,
            TxRudp currentChannel);
}
