/*
 * Keeps a NAT type value refreshed by a background thread that calls IceNegoHelper.natCheck and
 * then sleeps for 30 minutes. The singleton is created eagerly: it registers a network observer
 * and starts the first check. When the network becomes valid, the observer stops any running check
 * and starts a new one. When it becomes invalid, the observer only stops the check. Both
 * transitions reset natType to 0, and getNatType just reads the volatile value.
 */
package com.galnovan.boxassistant.p2proxy;

import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.p2p.IceNegoHelper;

public class NatDetector {

    private static NatDetector instance = new NatDetector();
    private IceNegoHelper iceHelper = new IceNegoHelper();
    private volatile Thread natCheckThread = null;
    /**
     * Written by the check thread and the observer, and read from any thread.
     */
    private volatile int natType = 0;

    private NatDetector() {
        NetSourceUtil.getInstance().addNetSourceObserver(
                new NetSourceObserver() {
                    @Override
                    public void netSourceValidChanged(int stat) {
                        if (stat == NetSourceUtil.NET_VALID) {
                            natType = 0;
                            if (natCheckThread != null) {
                                natCheckThread.interrupt();
                                try {
                                    natCheckThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // If the wait is interrupted, the observer returns without
                                    // clearing the thread field or starting a new check.
                                    return;
                                }
                                natCheckThread = null;
                            }
                            // Does nothing unless the previous thread was cleared above.
                            startNatCheck();
                        } else if (stat == NetSourceUtil.NET_INVALID) {
                            natType = 0;
                            if (natCheckThread != null) {
                                natCheckThread.interrupt();
                                try {
                                    natCheckThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                natCheckThread = null;
                                natType = 0;
                            }
                        }
                    }
                }, 3);
        startNatCheck();
    }

    public static NatDetector getInstance() {
        return instance;
    }

    public int getNatType() {
        return natType;
    }

    /**
     * Synchronized so that two callers cannot both see a null field and start two threads.
     */
    public synchronized void startNatCheck() {
        if (natCheckThread == null) {
            natCheckThread = new NatCheckThread();
            natCheckThread.start();
        }
    }

    class NatCheckThread extends Thread {
        @Override
        public void run() {
            while (true) {
                byte[] natname = new byte[32];
                int[] len = new int[1];

                natType = iceHelper.natCheck(natname, len);
                // re-check every 30 minutes
                try {
                    // The observer's interrupt lands here. If the interrupt flag is already set
                    // when sleep is reached, sleep throws at once and the loop ends.
                    Thread.sleep(1800000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
