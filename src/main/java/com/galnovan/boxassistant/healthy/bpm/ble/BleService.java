/*
 * Background service that repeatedly scans for BLE devices through BluetoothLeClass, connects to
 * newly seen ones, launches activities on connection events and stores final readings in
 * LocalDatabaseManager. A Timer ticks every 6 s. While the link is down, each tick clears the
 * seen-device list and starts a scan if one is not already running. Discoveries arrive as messages
 * on mHandler, which connects to any address not yet in the list. On connect the scan stops and
 * changeActivity opens UpdateFwActivity or MainActivity according to the beacon's oad_type. A role
 * change does the same only when no main activity has been set.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.OnDeviceDiscoverListener;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass;
import com.galnovan.boxassistant.healthy.bpm.updateFw.CheckFwVersion;
import com.galnovan.boxassistant.healthy.bpm.updateFw.UpdateFwActivity;
import com.galnovan.boxassistant.healthy.bpm.LocalDatabaseManager;
import com.galnovan.boxassistant.healthy.bpm.MainActivity;
import com.galnovan.boxassistant.healthy.bpm.MonitorData;
import com.galnovan.boxassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BleService extends Service implements OnDeviceDiscoverListener {
    private BluetoothLeClass mBle;

    /**
     * Scan tick period in milliseconds.
     */
    private Timer mTimer = null;
    private int mPeriod = 6000;
    /**
     * Addresses already tried during the current disconnected period; addDevice and the clear both
     * run on mHandler.
     */
    private ArrayList<iBeaconClass.iBeacon> mDeviceList = new ArrayList<>();

    /**
     * Set in the constructor and again in onCreate, and returned by getInstance.
     */
    private static BleService mThis = null;
    /**
     * When non-null, role-change events no longer launch an activity.
     */
    private Activity mMainActivity = null;

    private iBeaconClass.iBeacon curConnectedDevice;

    /**
     * Written by onRoleChanged and only logged afterwards.
     */
    private int mCurrentUserRole;

    private static final int MSG_TYPE_FIND_DEVICE = 1001;
    private static final int MSG_TYPE_CHANGE_ROLE = 1002;

    private static final int MSG_TYPE_CONNECT_DEVICE = 1003;

    private static final int MSG_TYPE_DISCONNECT_DEVICE = 1004;

    public BleService() {
        mThis = this;
    }

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * The first tick runs immediately and later ones every mPeriod ms, all on the Timer's own
     * thread.
     */
    public void startTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanBleDevice();
            }
        }, 0, mPeriod);
    }

    public void killTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }

    private OnBleListener mBleListener = new OnBleListener() {
        @Override
        public void onDeviceNameChanged(String deviceName) {

        }

        @Override
        public void onConnect() {
            // The activity launch is handed to mHandler, and scanning stops because the link is
            // now up.
            mHandler.obtainMessage(MSG_TYPE_CONNECT_DEVICE, null).sendToTarget();      //jump to the MainActivty
            mBle.stopScan();
        }

        @Override
        public void onDisconnect() {
            curConnectedDevice = null;
            // A pending firmware-update flag is cleared on any disconnect.
            if (CheckFwVersion.getUpdate_flag()) {
                CheckFwVersion.setUpdate_flag(false);
            }
        }

        /**
         * 最终数据
         * onFinalData
         *
         * @param systolic  收缩压
         * @param diastolic 舒张压
         * @param pulse     脉率
         */
        @Override
        public void onFinalData(int systolic, int diastolic, int pulse) {
            // Each final reading is stored with the current time as its timestamp.
            LocalDatabaseManager.getInstance().addMonitorData(new MonitorData(Utils.getCurrentTime(), systolic, diastolic, pulse));
        }

        /**
         * 气压数据
         *
         * @param pressure
         */
        @Override
        public void onAirPressure(int pressure) {

        }

        /**
         * 角色改变数据
         *
         * @param role
         */
        @Override
        public void onRoleChanged(int role) {
            mCurrentUserRole = role;
            mHandler.obtainMessage(MSG_TYPE_CHANGE_ROLE, null).sendToTarget();      //jump to the MainActivty
        }

        /**
         * 错误信息
         * Error info
         *
         * @param code
         */
        @Override
        public void onErrorInfo(int code) {

        }

        @Override
        public void onBatteryData(int value, boolean bCharging, boolean bCharged, int ASLData, float temperature, int humidity) {

        }

        @Override
        public void onVersion(int hwVerion, int swVersion) {

        }

        @Override
        public void onCollectData(byte[] codes, int length) {

        }

        @Override
        public void onFlagCheckMode(int correctkey) {

        }
    };

    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * service; every message type below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_FIND_DEVICE:

                    iBeaconClass.iBeacon dev = (iBeaconClass.iBeacon)msg.obj;
                    if (addDevice(dev)) {
                        // Each address gets one connect attempt per disconnected period, and
                        // curConnectedDevice is set whatever the connect result.
                        boolean nRet = mBle.connect(dev.bluetoothAddress);
                        curConnectedDevice = dev;
                        ALog.i("find device " + dev.bluetoothAddress + " ret is:" + nRet);
                    }
                    break;
                case MSG_TYPE_CHANGE_ROLE:
                    ALog.i("--------------the role is :" + mCurrentUserRole);
                    if (mMainActivity == null) {
                        changeActivity();
                        ALog.i("after start Activity from change role!!");
                    }
                    break;
                case MSG_TYPE_CONNECT_DEVICE:
                    changeActivity();
                    ALog.i("after start Activity from connect device");
                    break;
                case MSG_TYPE_DISCONNECT_DEVICE:
                    mBle.disconnect();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void changeActivity() {
        //进入运行界面
        Intent intent = new Intent();
        // A beacon with oad_type 'A' opens UpdateFwActivity. Anything else, including a missing
        // beacon or type, opens MainActivity with SINGLE_TOP, so an instance already on top is
        // reused rather than stacked.
        final iBeaconClass.iBeacon mibeacon = mBle.getmIbean();  //find the device

        if(mibeacon == null || mibeacon.oad_type == null) {
            intent.setClass(BleService.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else{
            if (mibeacon.oad_type == 'A') {
                intent.setClass(BleService.this, UpdateFwActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setClass(BleService.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        startActivity(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If no BLE instance is available, the service shows a toast and starts neither the
        // listeners nor the timer.
        mBle = BluetoothLeClass.getInstance(BleService.this);
        if (mBle == null) {
            Toast.makeText(BleService.this, "ble initialized failed", Toast.LENGTH_LONG).show();
            ALog.i("this device can't support Ble");
            return;
        }

        if (!mBle.checkBSupportBLE()) {
            Toast.makeText(BleService.this, R.string.ble_not_support, Toast.LENGTH_SHORT).show();
            return;
        }

        mThis = this;
        // Listeners are registered before startTimer, so results from the first immediate scan are
        // delivered.
        mBle.setOnDeviceDiscoverListener(this);
        mBle.setModuleHandler(mBleListener);

        startTimer();
    }

    /**
     * 扫描BLE设备
     */
    private void scanBleDevice() {
        // The list is cleared on every tick while disconnected, so previously seen devices can
        // trigger a connect again. The clear runs on mHandler, where the list is used.
        if (!mBle.getConnectStatus()) {     //not connected to
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceList.clear();
                }
            });
            // Bluetooth is enabled first, and a scan starts only if none is in progress.
            if (!mBle.getScanningStatus()) {    //not in scanning status
                ALog.i("scanning device ....");
                mBle.bluetoothEnable();
                mBle.scanLeDevice(true);            //startScanService
            }
        }
    }

    /**
     * Linear search by address; TextUtils.equals also matches two null addresses. Returns true
     * only when the device was newly added.
     */
    private boolean addDevice(iBeaconClass.iBeacon device) {
        if (device != null) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (TextUtils.equals(device.bluetoothAddress, mDeviceList.get(i).bluetoothAddress)) {
                    return false;
                }
            }
            mDeviceList.add(device);
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive address match against devices seen in the current disconnected period;
     * returns null when not found.
     */
    public iBeaconClass.iBeacon findDevice(String address) {
        if (address != null) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (address.equals(mDeviceList.get(i).bluetoothAddress))
                    return mDeviceList.get(i);
            }
            return null;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // The timer stops first, so no new scan starts while the listeners are being removed.
        killTimer();
        // mBle is null when onCreate found no Bluetooth.
        if (mBle != null) {
            mBle.removeModuleHandler(mBleListener);
            mBle.removeDeviceDisconverListener(this);
            mBle.disconnect();
        }
        ALog.i("service close ");
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is meant to be started rather than bound.
        return null;
    }

    @Override
    public void onDeviceDiscovered(iBeaconClass.iBeacon ibeacon) {
        // The beacon travels as msg.obj and is deduplicated and connected in MSG_TYPE_FIND_DEVICE.
        mHandler.obtainMessage(MSG_TYPE_FIND_DEVICE, ibeacon).sendToTarget();
    }

    @Override
    public void onStartScanDevice() {

    }

    @Override
    public void onStopScanDevice() {

    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
    }

    /**
     * Returns null until a BleService has been constructed.
     */
    public static BleService getInstance() {
        return mThis;
    }
}
