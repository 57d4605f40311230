/*
 * Samples a TxRudp channel's speed once a second on a background thread and calls the listener's
 * lowSpeed when all ten samples of a window fall below speedMin. setP2PChannel queues a
 * replacement channel, which the thread adopts at its next sample. startMonitor and stopMonitor
 * manage a single thread. The loop ends on interrupt, on a null channel or on a negative speed.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.boxassistant.ALog;
import com.galnovan.p2p.TxRudp;

public class P2PChannelMonitor {

    private TxRudp dataChannel = null;
    /**
     * Pending channel set by setP2PChannel. The monitor thread copies it into dataChannel at its
     * next tick.
     */
    private TxRudp newDataChannel = null;
    private P2PChannelMonitorListener listener;
    private Thread monitorThread = null;
    private boolean stopMonotor = false;
    private int speedMin = 0;

    public P2PChannelMonitor(TxRudp socket, P2PChannelMonitorListener listener,
            int speedMin) {
        dataChannel = socket;
        newDataChannel = socket;
        this.listener = listener;
        this.speedMin = speedMin;
    }

    public void setP2PChannel(TxRudp socket) {
        newDataChannel = socket;
    }

    /**
     * Returns false only when there is no channel. If a thread already exists, nothing is started,
     * even if that thread has ended by itself, until stopMonitor clears it.
     */
    public boolean startMonitor() {
        if (dataChannel == null) {
            return false;
        }
        if (monitorThread == null) {
            stopMonotor = false;
            monitorThread = new MonitorThread(this);
            monitorThread.start();
        }
        return true;
    }

    /**
     * join returns at once for a thread that has already ended. Clearing the field lets
     * startMonitor create a fresh thread.
     */
    public boolean stopMonitor() {
        if (monitorThread != null) {
            try {
                monitorThread.interrupt();
                monitorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            monitorThread = null;
        }
        return true;
    }

    class MonitorThread extends Thread {
        private P2PChannelMonitor priv;

        public MonitorThread(P2PChannelMonitor m) {
            priv = m;
        }

        @Override
        public void run() {
            int lowSpeedTimes = 0;
            int times = 0;
            while (true) {
                if (interrupted()) {
                    break;
                }
                if (dataChannel != newDataChannel) {
                    dataChannel = newDataChannel;
                }
                if (dataChannel == null) {
                    break;
                }
                // A negative speed ends monitoring. The thread field stays set until stopMonitor
                // is called.
                int speed = dataChannel.getSpeed(false);
                if (speed < 0) {
                    break;
                }
                if (speed < speedMin) {
                    ++lowSpeedTimes;
                }
                ++times;
                ALog.i("P2PChannelMonitor", "speed = " + speed);
                // report only when every sample in a window of 10 was too slow
                if (times >= 10) {
                    if (lowSpeedTimes >= 10) {
                        if (listener != null) {
                            listener.lowSpeed(priv, dataChannel);
                        }
                    }
                    times = 0;
                    lowSpeedTimes = 0;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Drops the back-reference once the loop ends.
            priv = null;
        }
    }
}
