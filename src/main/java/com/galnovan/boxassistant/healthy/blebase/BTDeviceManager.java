/*
 * Singleton that owns the Bluetooth adapter and runs BLE scans through a main-looper Handler.
 * startLeScan and stopLeScan only post messages. The handler tracks isScanning, informs the
 * optional BleScanListener, and uses the BluetoothDiscoveryManager as scan callback; init also
 * passes that callback to BPMDeviceManager. registActionIntentHandler hooks adapter state changes,
 * so turning Bluetooth on starts a scan and turning it off stops one, until
 * releaseActionIntentHandler.
 */
package com.galnovan.boxassistant.healthy.blebase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.healthy.bpm.BPMDeviceManager;

public class BTDeviceManager {
    /**
     * Result codes of checkBSupportBLE.
     */
    public static final int BLE_SUPPORT = 1;
    public static final int BLE_NOT_SUPPORT = 2;
    public static final int BLE_VERSION_LOW = 3;

    private static final int MSG_START_LE_SCAN = 1001;
    private static final int MSG_STOP_LE_SCAN = 1002;

    private BluetoothManager mBTManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BPMDeviceManager mBPMManager;
    private BluetoothDiscoveryManager mBleDisoverManager;
    private BluetoothEventManager mBluetoothEventManager;

    private static final int SCANING_TIME = 30000;
    private BleScanListener mBleScanListener;
    private Context mContext;
    /**
     * Only read and written inside handleMessage on the main looper, so start and stop requests
     * are applied one at a time there.
     */
    private boolean isScanning;
    private Handler mHandler;

    public void SetBleScanListener(BleScanListener l) {
        mBleScanListener = l;
    }

    public BTDeviceManager() {
        mContext = AssistantApplication.appContext;
        // Runs first so mBluetoothAdapter is set (or left null) before the discovery and event
        // managers receive it.
        checkBSupportBLE();
        mBleDisoverManager = new BluetoothDiscoveryManager(mBluetoothAdapter);
        mBluetoothEventManager = new BluetoothEventManager(mBluetoothAdapter, mContext);
        BleGattManager.getInstance().init();
        mBPMManager = BPMDeviceManager.getInstance();
        mHandler = new Handler(AssistantApplication.appContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_START_LE_SCAN:
                        // A start while already scanning is ignored, so duplicate start messages
                        // never begin a second scan.
                        if (!isScanning) {
                            if (mBleScanListener != null)
                                mBleScanListener.onStartScan();
                            mBluetoothAdapter.startLeScan(mBleDisoverManager);
                            isScanning = true;
                        }
                        break;

                    case MSG_STOP_LE_SCAN:
                        // Drops any start still queued, so a quick start-then-stop cannot leave a
                        // scan running afterwards.
                        removeMessages(MSG_START_LE_SCAN);
                        if (isScanning) {
                            // A NullPointerException from stopLeScan is only printed; the state is
                            // still reset to not scanning.
                            try {
                                mBluetoothAdapter.stopLeScan(mBleDisoverManager);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            isScanning = false;
                            if (mBleScanListener != null)
                                mBleScanListener.onStopScan();
                        }
                        break;
                }
            }
        };

    }

    public BluetoothDiscoveryManager getmBleDisoverManager() {
        return mBleDisoverManager;
    }


    /**
     * Returns BLE_VERSION_LOW without the BLE system feature, BLE_NOT_SUPPORT when the service or
     * adapter is missing, else BLE_SUPPORT; it also stores mBTManager and mBluetoothAdapter.
     */
    public int checkBSupportBLE() {

        int mres = BLE_SUPPORT;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mres = BLE_VERSION_LOW;
        } else {
            mBTManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBTManager == null) {
                mres = BLE_NOT_SUPPORT;
            } else {
                mBluetoothAdapter = mBTManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    mres = BLE_NOT_SUPPORT;
                }
            }
        }
        return mres;
    }

    private static volatile BTDeviceManager mBTDeviceManager;

    /**
     * Double-checked lazy creation; the volatile field lets other threads see a fully constructed
     * instance.
     */
    public static BTDeviceManager getInstance() {
        if (mBTDeviceManager == null) {
            synchronized (BTDeviceManager.class) {
                if (mBTDeviceManager == null) {
                    mBTDeviceManager = new BTDeviceManager();
                }
            }
        }
        return mBTDeviceManager;
    }

    public synchronized void stopLeScan() {
        startLeScanInner(false);
    }

    public synchronized void startLeScan() {
        // If the adapter is off, enabling is requested instead of scanning; the scan then starts
        // from stateActionHandler on STATE_ON, if it is registered.
        if (mBluetoothAdapter.isEnabled()) {
            startLeScanInner(true);
        } else
            mBluetoothAdapter.enable();
    }

    /**
     * true posts a start message and false posts a stop; both take effect later on the main
     * looper.
     */
    private void startLeScanInner(boolean f) {
        Message msg;
        if (f) {
            msg = mHandler.obtainMessage(MSG_START_LE_SCAN);
        } else {
            msg = mHandler.obtainMessage(MSG_STOP_LE_SCAN);
        }
        msg.sendToTarget();
    }

    private BluetoothEventManager.BluetoothActionHandler stateActionHandler = new BluetoothEventManager.BluetoothActionHandler() {
        @Override
        public void onReceive(Context context, Intent intent, BluetoothDevice device) {
            // A missing extra yields ERROR, which matches neither branch and changes nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                startLeScanInner(true);

            } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                startLeScanInner(false);
            }
        }
    };

    private void registerBluetoothStateHandler() {
        mBluetoothEventManager.addActionIntentHandler(
                BluetoothAdapter.ACTION_STATE_CHANGED, stateActionHandler);
    }

    private void reMoveBluetoothStateHandler() {
        mBluetoothEventManager.delActionIntentHandler(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public synchronized void init() {
        mBPMManager.listen(mBleDisoverManager);
    }

    public void registActionIntentHandler() {
        // The state handler is added before the receiver is registered; releasing reverses that
        // order.
        registerBluetoothStateHandler();
        mBluetoothEventManager.registerActionIntentReceiver();
    }

    public void releaseActionIntentHandler() {
        mBluetoothEventManager.unregisterActionIntentReceiver();
        reMoveBluetoothStateHandler();
    }

}
