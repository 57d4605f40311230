/*
 * Manages one GATT link to a blood-pressure monitor and turns its notifications into BloodCallback
 * events and device fields. connect or maybeConnectTo opens the link, and the GATT callback then
 * discovers services. After that, runnables on mHandler write connection parameters and enable
 * notifications at staggered times. A single autoDisconnectRunnable on the main looper works as a
 * watchdog: it is armed for 5 s after a connect request, re-armed for 90 s on connect and on each
 * new packet, and disconnects when it fires. Major-data packets are acknowledged by writing their
 * first byte to the ACK characteristic, and an exact repeat of the previous packet is acknowledged
 * again without being parsed. mGatt, connectedDevice, lastMajorData and BPMDeviceManager's current
 * device are shared between the public calls, the GATT callback and the handler runnables.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.bpm.BPMDeviceManager;
import com.galnovan.boxassistant.healthy.bpm.MainActivity;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙的回调接口
 */
public final class BleCallback {

    private Context mContext;
    /**
     * Caller-supplied handler that runs the delayed connection-parameter write and the staggered
     * notification enables.
     */
    private Handler mHandler;
    /**
     * Main-looper handler, used here only to post, cancel and re-arm autoDisconnectRunnable.
     */
    private Handler mainHandler;
    private BloodCallback bloodCallback;

    /**
     * Current GATT client. It is reused through connect() for the same address, and closed and
     * replaced for a different one.
     */
    private BluetoothGatt mGatt;
    /**
     * Found during enableCharacteristicNotification by UUID_ACK_DATA; until then sendACKData
     * writes nothing.
     */
    private BluetoothGattCharacteristic ackCharacter;
    /**
     * Device targeted by the last connect request. It is cleared by the disconnect state and by
     * the watchdog, and maybeConnectTo only connects while it is null.
     */
    private BluetoothDevice connectedDevice;

    /**
     * Copy of the last notified payload from any notifying characteristic, used to detect repeats.
     * It is reset on disconnect, so the first packet after a reconnect is always parsed.
     */
    private byte[] lastMajorData;

    /**
     * Idle limit once connected; every new packet or read pushes the disconnect back by this much.
     */
    private final int WHEN_NO_DATA_AUTO_DISCONNECT_TIME = 90 * 1000; //毫秒
    /**
     * How long a connect request may go without reaching STATE_CONNECTED before the watchdog
     * disconnects.
     */
    private final int CONNECT_NO_RESPONSE_DISCONNECT_TIME = 5 * 1000;   //毫秒
    public BleCallback(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setBloodCallback(BloodCallback bloodCallback) {
        this.bloodCallback = bloodCallback;
    }

    /**
     * Uses the same null check that parseAndDispatchData uses to choose between onRoleChanged and
     * launching MainActivity.
     */
    public boolean hasFrontActivity() {
        return bloodCallback != null;
    }

    /**
     * 连接设备
     * @param btDevice 要连接的设备
     */
    public void connect(BluetoothDevice btDevice) {
        // connectedDevice and mGatt are set together, so a matching address means mGatt exists and
        // can simply reconnect.
        if(connectedDevice != null && connectedDevice.getAddress().equals(btDevice.getAddress())){
            mGatt.connect();
        } else {
            // The old client is closed before it is replaced, so its callbacks and resources do
            // not linger alongside the new one.
            if(mGatt != null){
                mGatt.close();
            }
            mGatt = btDevice.connectGatt(mContext, false, mGattCallback);
            connectedDevice = btDevice;
        }
        // If STATE_CONNECTED arrives within 5 s, this timer is swapped for the 90 s idle timer.
        mainHandler.postDelayed(autoDisconnectRunnable, CONNECT_NO_RESPONSE_DISCONNECT_TIME); //连接无响应则停止连接
    }

    /**
     * Runs the watchdog at once on the main looper instead of waiting for its delay; does nothing
     * when no device is set.
     */
    public void disconnect(){
        if(connectedDevice != null){
            mainHandler.removeCallbacks(autoDisconnectRunnable);
            mainHandler.post(autoDisconnectRunnable); //立即断开连接
        }
    }

    /**
     * 如果扫描到的设备在上次已经连接的设备里则连接该设备
     * @param btDevice
     * @return  true 连接
     *          false 不需要连接
     */
    public boolean maybeConnectTo(BluetoothDevice btDevice) {
        // The saved address is compared case-insensitively. A connection is opened only when
        // nothing is currently connected, so a match while busy still returns false.
        String lastAddress = SaveInstance.getInstance().getString("blue_device_addr", "");
        if(lastAddress.equalsIgnoreCase(btDevice.getAddress())){
            if(connectedDevice == null){
                mGatt = btDevice.connectGatt(mContext, false, mGattCallback);
                connectedDevice = btDevice;
                mainHandler.postDelayed(autoDisconnectRunnable, CONNECT_NO_RESPONSE_DISCONNECT_TIME); //连接无响应则停止连接
                return true;
            }
        }
        return false;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is started here, and the 5 s connect watchdog is replaced by the
            // 90 s idle timer.
            if (newState == BluetoothProfile.STATE_CONNECTED) { //蓝牙连接成功的时候
                if(bloodCallback != null)
                    bloodCallback.onGattConnected();
                gatt.discoverServices();
                mainHandler.removeCallbacks(autoDisconnectRunnable);
                mainHandler.postDelayed(autoDisconnectRunnable, WHEN_NO_DATA_AUTO_DISCONNECT_TIME);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //蓝牙连接断开的时候
                connectedDevice = null;
                lastMajorData = null;
                BPMDeviceManager.getInstance().setCurrentDevice(null);
                if(bloodCallback != null)
                    bloodCallback.onGattDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The parameter write is scheduled 1000 ms later, while notification enables start at
            // the current stagger offset. For example, four matching characteristics are enabled
            // at 0, 200, 400 and 600 ms, before the 1000 ms parameter write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setConnectParameters(gatt);         // 1
                enableCharacteristicNotification(gatt);         // 2
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status) {
            // Reads are parsed without the repeat check and are never acknowledged, and the
            // watchdog is re-armed whatever the status.
            boolean isMajor = characteristic.getUuid().equals(BleUuid.UUID_MAJOR_DATA);    //主要数据
            parseAndDispatchData(characteristic.getValue(),  characteristic.getUuid(), isMajor);
            mainHandler.removeCallbacks(autoDisconnectRunnable);
            mainHandler.postDelayed(autoDisconnectRunnable, WHEN_NO_DATA_AUTO_DISCONNECT_TIME);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any completed descriptor write resets the stagger offset, so a later round of queued
            // enables starts again at 0 ms.
            enableNotificationDelayed = 0;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            boolean isMajor = characteristic.getUuid().equals(BleUuid.UUID_MAJOR_DATA);    //主要数据
            final byte[] newData = characteristic.getValue();
            // Only a non-empty payload equal to the previous one counts as a repeat, and it does
            // not re-arm the watchdog. For example, the same 7-byte result packet arriving twice
            // gives one onFinalData call and two ACKs.
            if(newData.length > 0 && Arrays.equals(lastMajorData, newData)){  //如果重复的数据则不处理，只回复ACK
                sendACKData(gatt, newData[0] & 0xff);
                lastMajorData = Arrays.copyOf(newData, newData.length);
                Log.i("aaaa","---------data same----------");
            } else {
                lastMajorData = Arrays.copyOf(newData, newData.length);
                final boolean ok = parseAndDispatchData(newData, characteristic.getUuid(), isMajor);
                // Only major packets that parsed successfully are acknowledged, so a short or
                // rejected major packet gets no ACK.
                if(isMajor && ok){
                    sendACKData(gatt, newData[0] & 0xff);
                }
                mainHandler.removeCallbacks(autoDisconnectRunnable);
                mainHandler.postDelayed(autoDisconnectRunnable, WHEN_NO_DATA_AUTO_DISCONNECT_TIME);
            }
        }
    };

    private void setConnectParameters(BluetoothGatt gatt) {
        // The parameter write waits 1 s after service discovery, behind the notification enables
        // that start at 0 ms.
        mHandler.postDelayed(new SetConnectParametersRunnable(gatt), 1000);
    }

    private class SetConnectParametersRunnable implements Runnable {

        private BluetoothGatt gatt;

        public SetConnectParametersRunnable(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            BluetoothGattService conSrv = gatt.getService(BleUuid.CC_SERVICE_UUID);
            if (conSrv != null) {
                BluetoothGattCharacteristic connReq = conSrv.getCharacteristic(BleUuid.CLIENT_CHARACTERISTIC_CONNECT_REQUEST);
                if (connReq != null) {
                    // Packed below as four 16-bit values split by Conversion into lo then hi
                    // bytes: min interval, max interval, slave latency (zero) and timeout.
                    int minInterval = 25;
                    int maxInterval = 25;
                    int timeOut = 100;                  //1s = 10 * 100

                    byte[] val = new byte[8];
                    val[0] = Conversion.loUint16(minInterval);
                    val[1] = Conversion.hiUint16(minInterval);
                    val[2] = Conversion.loUint16(maxInterval);
                    val[3] = Conversion.hiUint16(maxInterval);
                    val[4] = 0;                         //slave latency
                    val[5] = 0;
                    val[6] = Conversion.loUint16(timeOut);
                    val[7] = Conversion.hiUint16(timeOut);

                    connReq.setValue(val);

                    // The write result is not checked, and onCharacteristicWrite is empty, so
                    // completion is never observed.
                    gatt.writeCharacteristic(connReq);         //设置连接参数

                }
            }
        }

    }


    private void enableCharacteristicNotification(BluetoothGatt gatt) {

        // Walks every discovered characteristic. The four notify UUIDs are queued for enabling,
        // and if several services expose the ACK UUID the last one found is kept.
        List<BluetoothGattService> services = gatt.getServices();

        if (services != null && services.size() != 0) {
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic character : characteristics) {
                    UUID thisUuid = character.getUuid();
                    if(thisUuid.equals(BleUuid.UUID_CHAR6) ||
                            thisUuid.equals(BleUuid.UUID_BLOODPRESSURE) ||
                            thisUuid.equals(BleUuid.UUID_HEATRATE) ||
                            thisUuid.equals(BleUuid.UUID_MAJOR_DATA)){
                        enableCharacteristicNotificationQueue(gatt, character);
                    }
                    if (thisUuid.equals(BleUuid.UUID_ACK_DATA)) {
                        ackCharacter = character;
                    }
                }
            }
        }
    }

    /**
     * Delay in ms for the next queued enable; it grows by 200 per queued characteristic and is
     * reset by onDescriptorWrite.
     */
    private    int enableNotificationDelayed = 0;

    /**
     * The delay is fixed when the runnable is posted. For example, three calls are posted at 0,
     * 200 and 400 ms, leaving the offset at 600.
     */
    private void enableCharacteristicNotificationQueue(BluetoothGatt gatt, BluetoothGattCharacteristic character) {
        mHandler.postDelayed(new EnableCharacterNotificationRunnable(gatt, character), enableNotificationDelayed);
        enableNotificationDelayed += 200;
    }

    private class EnableCharacterNotificationRunnable implements Runnable {

        BluetoothGatt gatt;
        BluetoothGattCharacteristic character;

        public EnableCharacterNotificationRunnable(BluetoothGatt gatt, BluetoothGattCharacteristic character) {
            this.gatt = gatt;
            this.character = character;
        }

        @Override
        public void run() {
            setCharacteristicNotification(gatt, character, true);
        }
    }

    private void setCharacteristicNotification(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic, boolean enabled) {
        gatt.setCharacteristicNotification(characteristic, enabled);
        // Android delivers notifications only after both the local flag and this descriptor write.
        // The characteristic must carry the client configuration descriptor, because the lookup
        // result is used without a check.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUuid.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
        if (enabled) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(clientConfig);
    }

    /**
     * The return value decides the ACK for major packets. Without a current device it is always
     * false. An empty payload gives true for non-major and false for major. For major data, true
     * means the type's length check passed or the type was unknown. For example, a type-1 major
     * packet of 5 bytes returns false, while a type-32 packet of 2 bytes stores the battery value
     * and returns true.
     */
    private boolean parseAndDispatchData(byte[] data, UUID uuid, boolean isMajor) {
        boolean parseOk = true;
        if(BPMDeviceManager.getInstance().getCurrentDevice() == null)
            return false;
        if(data == null || data.length == 0){
            return !isMajor;
        }

        // Only heart-rate and major packets are decoded by type byte; other notifying
        // characteristics are accepted without being parsed.
        if(uuid.equals(BleUuid.UUID_HEATRATE) || isMajor){
            if(isMajor){
                parseOk = false;
            }
            //数据类型
            int val = data[0] & 0xff;
            switch (val){
                case 2:    //气压数据
                    if(data.length >= 3) {
                        int airPressure = Utils.signedByteToInt(data[1], data[2]);
                        if(bloodCallback != null)
                            bloodCallback.onAirPressure(airPressure);
                        parseOk = isMajor;
                    }
                    break;
                case 1: //结果数据
                    if(data.length >= 7) {
                        int systolic = Utils.signedByteToInt(data[1], data[2]);
                        int diastolic = Utils.signedByteToInt(data[3], data[4]);
                        int pulse = Utils.signedByteToInt(data[5], data[6]);
                        if(bloodCallback != null)
                            bloodCallback.onFinalData(systolic, diastolic, pulse);
                        parseOk = isMajor;
                    }
                    break;
                case 64: //错误信息
                    if(data.length >= 2) {
                        int errorInfo = data[1] & 0xff;
                        if(bloodCallback != null)
                            bloodCallback.onErrorInfo(errorInfo);
                        parseOk = isMajor;
                    }
                    break;
                case 16: //固件版本
                    if(data.length >= 6) {
                        // The current device cannot be null here because it was checked at the top
                        // of the method.
                        BloodDevice currDevice = BPMDeviceManager.getInstance().getCurrentDevice();
                        currDevice.hwVer = Utils.signedByteToInt(data[1], data[2]);
                        currDevice.swVer = Utils.signedByteToInt(data[3], data[4]);
                        currDevice.deviceType = data[5] & 0xff;
                        parseOk = isMajor;
                    }
                    break;
                case 32: //电池电量
                    if(data.length >= 2){
                        BloodDevice currDevice = BPMDeviceManager.getInstance().getCurrentDevice();
                        currDevice.battery = data[1] & 0xff;
                        parseOk = isMajor;
                    }
                    break;
                case 4:
                    if(data.length >= 2){
                        // With no registered callback, a role change opens MainActivity instead of
                        // being delivered.
                        int role = data[1] & 0xff;  //角色改变数据
                        if(bloodCallback != null)
                            bloodCallback.onRoleChanged(role);
                        else {
                            showMonitorActivity();
                        }
                        parseOk = isMajor;
                    }
                    break;
                // Unknown types count as handled for major data, so they are acknowledged but
                // dispatched nowhere.
                default:
                    parseOk = isMajor;
                    break;
            }

        }

        return parseOk;
    }

    /**
     * Writes the packet's type byte as one unsigned byte at offset 0; for example, a result packet
     * is acknowledged with 1.
     */
    private void sendACKData(BluetoothGatt mBluetoothGatt, int value) {
        if (ackCharacter != null) {
            ackCharacter.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mBluetoothGatt.writeCharacteristic(ackCharacter);
        }
    }

    /**
     * 断开当前连接
     * */
    private Runnable autoDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            mGatt.disconnect();
            connectedDevice = null;
            BPMDeviceManager.getInstance().setCurrentDevice(null);
        }
    };

    private void showMonitorActivity() {
        // The activity starts only when no MainActivity instance is recorded.
        // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity.
        if (MainActivity.mMainActivity == null) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }


    /**
     * Front-end listener whose methods are called straight from the GATT callback, not posted to
     * the main thread. onRoleChanged is skipped when no listener is set, because MainActivity is
     * launched instead.
     */
    public interface BloodCallback {

        /**
         * 气压数据
         *
         * @param pressure
         */
        void onAirPressure(int pressure);

        /**
         * 最终数据
         * onFinalData
         *
         * @param systolic  收缩压
         * @param diastolic 舒张压
         * @param pulse     脉率
         */
        void onFinalData(int systolic, int diastolic, int pulse);

        /**
         * 角色改变数据
         *
         * @param role
         */
        void onRoleChanged(int role);

        /**
         * 错误信息
         *         Error info
         * @param code
         */
        void onErrorInfo(int code);

        /**
         * Fires before service discovery, so no notifications are enabled yet at this point.
         */
        void onGattConnected(); //蓝牙已连接

        void onGattDisconnected(); //蓝牙已断开
    }

}
