/*
 * Drives a BLE bracelet over Android GATT. It connects to the device, finds the communication and
 * battery services, turns on notifications, and exchanges frames laid out as command byte, length
 * byte, payload and XOR check byte. Outgoing frames go to mMainHandler as MSG_SEND_DATA, which
 * posts a SendDataRunnable 10 ms later to write the write characteristic under the shared synObj
 * lock. Incoming notifications are joined by preprocessData, then dispatched by command in
 * parseAndDispatchData to cached fields and the BleListener. After service discovery, a 30-second
 * MSG_READ_NORMAL_DATA loop reads the battery characteristic, and each battery result in turn
 * requests the day's total steps.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.XORSum;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BleCallback {

    /**
     * What codes mMainHandler handles: MSG_READ_NORMAL_DATA drives the periodic poll, and
     * MSG_SEND_DATA carries a byte[] frame in msg.obj.
     */
    private static final int MSG_READ_NORMAL_DATA = 10001;
    private static final int MSG_SEND_DATA = 10002;

    /**
     * Set and cleared only by the GATT connection callback and disConnectDevice; the poll loop and
     * queued writes check it before touching the device.
     */
    public boolean mConnected = false;
    /**
     * Used only by connect2 to decide between a fresh connectGatt and a reconnect; cleared on
     * disconnect.
     */
    private BluetoothDevice mConnectedDevice;
    private BluetoothGatt mGatt;
    /**
     * Remembered by connect so that a later connect to the same address reuses mGatt instead of
     * opening a new client.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Last battery byte received; setBleListener replays it to a newly set listener when it is
     * nonzero.
     */
    private int mBatteryData;

    private BleListener mBleListener;

    private Context mContext;
    private Handler mHandler;

    /**
     * Looper of the main thread: every queued write, read and poll runs there in posting order,
     * whichever thread built the frame.
     */
    private Handler mMainHandler;

    /**
     * Cached from the last total-steps reply so setBleListener can replay them to a listener
     * attached later.
     */
    private int mCalories;
    private int mSteps;

    private UUID mCurUUID;
    /**
     * Reassembly state for frames split over several notifications: true means the next
     * notification starts a new frame, and mRecvData buffers a partial one.
     */
    private boolean mBRecvNewData = true;
    private byte[] mRecvData;

    private boolean mBSynDeviceTime = false;
    /**
     * While true, readNormalData skips the battery read although the poll keeps rescheduling;
     * personal-info replies clear it.
     */
    private boolean mBSynDetailData = false;
    /**
     * Bytes of the current frame still awaited and bytes already copied into mRecvData; together
     * they always add up to the frame length.
     */
    private int mRecvLastDataLen;
    private int mRecvCurDatalen;

    private static final int REFRESH_TIME = 30 * 1000;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mReadCharacteristic;

    /**
     * Static, so every SendDataRunnable of every instance takes the same lock and only one write
     * or read is issued at a time.
     */
    static final byte[] synObj = new byte[0];

    /**
     * Callers set true to pause the battery and steps polling while they sync detailed data.
     */
    public void setBSynData(boolean status) {
        mBSynDetailData = status;
    }

    /**
     * The handler given here receives BLEServer.MSG_CONNECT_DEVICE and MSG_DISCONNECT_DEVICE on
     * connection changes and when the poll finds no GATT client.
     */
    public BleCallback(Context context, Handler handler) {
        ALog.i("init bleCallBack------------");
        mContext = context;
        mHandler = handler;

        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_READ_NORMAL_DATA:

                        // The loop continues only while connected, so after a disconnect no new
                        // poll is scheduled. removeMessages drops any other pending poll, for
                        // example one sent on a personal-info failure, so that only one 30-second
                        // chain exists.
                        if (mConnected) {
                            readNormalData();
                            mMainHandler.removeMessages(MSG_READ_NORMAL_DATA);
                            mMainHandler.sendEmptyMessageDelayed(MSG_READ_NORMAL_DATA, REFRESH_TIME);
                        }
                        break;

                    case MSG_SEND_DATA:
                        byte[] data = (byte[]) msg.obj;
                        // The frame is cloned inside SendDataRunnable, so a caller reusing its
                        // array after queuing does not change what is written.
                        mMainHandler.postDelayed(new SendDataRunnable(data), 10);
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    /**
     * Replays cached readings to the new listener. Steps are replayed only when both steps and
     * calories are nonzero, so 500 steps with 0 calories is not replayed.
     */
    public void setBleListener(BleListener bleListener) {
        mBleListener = bleListener;

        if (null != bleListener) {
            if (mBatteryData != 0) {
                mBleListener.onBattery((byte) mBatteryData);
                ALog.i("the batterydata is :" + mBatteryData);
            }

            if (mSteps != 0 && mCalories != 0) {
                mBleListener.onReadSteps(mSteps, mCalories);
                ALog.i("steps is:" + mSteps);
            }
        }
    }

    public boolean getBConnected() {
        return mConnected;
    }

    /**
     * Any listener being set counts as a foreground activity; setBleListener(null) makes this
     * false.
     */
    public boolean hasFrontActivity() {
        if (mBleListener != null) {
            return true;
        }

        return false;
    }

    /**
     * Always returns true; any current connection is torn down first, then connect runs for the
     * new device.
     */
    public boolean maybeConnectTo(BluetoothDevice bleDevice) {
        if (mConnected) { // 无论连着哪个设备，都断开连接
            ALog.i("disconnect device handle");
            disConnectDevice();
        }
        connect(bleDevice);

        return true;
    }

    /**
     * Clears the flag first so the poll loop stops rescheduling. Because mGatt is nulled, a
     * following connect always creates a new GATT client, even for the same address.
     */
    public void disConnectDevice() {
        mConnected = false;
        if (mGatt != null) {
            ALog.i("disconnect handle");
            mGatt.disconnect();
            if (mGatt != null) {
                mGatt.close();
                mGatt = null;
            }
        }
    }

    /**
     * Reuses the existing client only when the address matches the last one and mGatt is still
     * open; otherwise it opens a direct connection (autoConnect false).
     */
    public void connect(BluetoothDevice bleDevice) {
        final String address = bleDevice.getAddress();
        if (address == null) {
            ALog.i("BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        // Previously connected device. Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mGatt != null) {
            ALog.i("Trying to use an existing mBluetoothGatt for connection.");
            mGatt.connect();
            return;
        }

        // Releases the previous client before replacing it, so only one GATT client is held at a
        // time.
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = bleDevice.connectGatt(mContext, false, mGattCallback);
        ALog.i("Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
    }

    /**
     * Alternative to connect that uses autoConnect true and compares against mConnectedDevice
     * instead of mBluetoothDeviceAddress.
     */
    public void connect2(BluetoothDevice bleDevice) {
        if (mConnectedDevice == null || mGatt == null
                || !mConnectedDevice.getAddress().equals(bleDevice.getAddress())) {
            ALog.i("---------connect Gatting the device ");
            mGatt = bleDevice.connectGatt(mContext, true, mGattCallback);
            mConnectedDevice = bleDevice;
        } else {
            boolean ret = mGatt.connect();
            ALog.i("reconnect ret is :" + ret);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, only service discovery starts here; the poll starts in
            // onServicesDiscovered once the characteristics are known.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // Attempts to discover services after successful connection.
                gatt.discoverServices();
                if (mBleListener != null) {
                    mBleListener.onGattConnected();
                }
                ALog.i("--------------connected the device");
                mHandler.obtainMessage(BLEServer.MSG_CONNECT_DEVICE).sendToTarget();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect, mGatt is closed and nulled, so the next connect builds a fresh
                // client although mBluetoothDeviceAddress is kept.
                mConnectedDevice = null;
                mConnected = false;
                if (mBleListener != null) {
                    mBleListener.onGattDisconnected();
                }
                ALog.i("disconnect the device");
                mHandler.obtainMessage(BLEServer.MSG_DISCONNECT_DEVICE).sendToTarget();
                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The poll is scheduled even when discovery fails; in that case readBattery finds no
            // read characteristic and returns false without reading.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableCharacteristicNotification(gatt);
            }

            mMainHandler.sendEmptyMessageDelayed(MSG_READ_NORMAL_DATA, 50);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification, whatever its characteristic, goes through the reassembly in
            // preprocessData.
            UUID uuid = characteristic.getUuid();

            byte[] values = characteristic.getValue();
            preprocessData(values, uuid);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            UUID uuid = characteristic.getUuid();
            // Only the read characteristic carries the battery level; its result also chains the
            // total-steps request in analyseBattery.
            if (uuid.equals(mReadCharacteristic.getUuid())) {
                byte[] values = characteristic.getValue();
                analyseBattery(values);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteric, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * Rejects null, frames shorter than 3 bytes and frames failing the XOR check, returning false.
     * Otherwise it dispatches on the command byte and returns true, including for unknown commands
     * and for handled replies whose body is ignored.
     */
    private boolean parseAndDispatchData(byte[] pText, UUID uuid) {
        if (pText == null) {
            return false;
        }

        ALog.i("receive data:" + Utils.bytes2HexSpace(pText));
        if (pText.length < 3) {
            ALog.i("the get value length <3");
            return false;
        }

        if (!XORSum.CheckDataValued(pText)) {
            ALog.i("check xor data error");
            return false;
        }

        byte command = pText[0];
        int len = pText.length;

        switch (command) {
            case BraceletConstant.COMMAND_RETURN_SET_DEVICE_NAME_FAILED:
                ALog.i("set device name failed");
                break;

            case BraceletConstant.COMMAND_RETURN_SET_DEVICE_NAME_SUCCEED:
                ALog.i("set device name succeed");
                break;

            case BraceletConstant.COMMAND_RETURN_SET_SYSTEM_TIME_FAILED:
                ALog.i("set system time failed");
                break;

            case BraceletConstant.COMMAND_RETURN_SET_SYSTEM_TIME_SUCCEED:
                if (len < 7) {
                    ALog.i("set system time return len is <7 ");
                    return false;
                }
                // These four payload bytes are only logged; the listener just gets SUCCESS.
                byte receivePw1 = pText[2];
                byte receivePw2 = pText[3];
                byte receivePw3 = pText[4];
                byte receivePw4 = pText[5];

                if (mBleListener != null) {
                    mBleListener.onSetSystemTime(BleListener.SUCCESS);
                }
                ALog.i("receive pw is:" + receivePw1 + " " + receivePw2 + " " + receivePw3 + " " + receivePw4);
                break;

            case BraceletConstant.COMMAND_RETURN_READ_SYSTEM_TIME_FAILED:
                ALog.i("get system time failed");
                break;

            case BraceletConstant.COMMAND_RETURN_READ_SYSTEM_TIME_SUCCEED:
                if (len < 10) {
                    ALog.i("the system time length <10");
                    return false;
                }
                // Reads year offset, month, day, hour, minute, second and weekday from payload
                // bytes 2 to 8. The phone's clock is compared down to the minute, ignoring seconds
                // and weekday. Any mismatch, such as device minute 3 against phone minute 4,
                // resends the time instead of notifying the listener, which hears the time only
                // when the two agree.
                int year = pText[2] & 0xff;
                int month = pText[3] & 0xff;
                int day = pText[4] & 0xff;
                int hour = pText[5] & 0xff;
                int min = pText[6] & 0xff;
                int second = pText[7] & 0xff;
                int week = pText[8] & 0xff;

                String timeStr = (year + 2000) + "-" + month + "-" + day + " " + hour + ":" + min + ":" + second
                        + " 周:" + week;

                ALog.i("the system time is :" + timeStr);

                Calendar ca = Calendar.getInstance();
                int nowYear = ca.get(Calendar.YEAR);
                int nowMonth = ca.get(Calendar.MONTH) + 1;
                int nowDay = ca.get(Calendar.DATE);
                int nowHour = ca.get(Calendar.HOUR_OF_DAY);
                int nowMin = ca.get(Calendar.MINUTE);

                if ((year + 2000) != nowYear
                        || month != nowMonth
                        || day != nowDay
                        || hour != nowHour
                        || min != nowMin) {
                    synDeviceSystemTime();
                } else {
                    if (mBleListener != null) {
                        mBleListener.onReadSystemTime(timeStr);
                    }
                }
                break;

            case BraceletConstant.COMMAND_RETURN_SET_PERSONAL_FAILED:
                ALog.i("set personal info failed");
                // On failure the poll runs at once and the sync flag is cleared, so battery and
                // steps polling resumes.
                mMainHandler.obtainMessage(MSG_READ_NORMAL_DATA).sendToTarget();
                mBSynDetailData = false;
                break;

            case BraceletConstant.COMMAND_RETURN_SET_PERSONAL_SUCCEED:
                ALog.i("set person info succeed");
                // Clearing the flag lets the next scheduled poll read the battery again.
                mBSynDetailData = false;

                break;

            case BraceletConstant.COMMAND_RETURN_READ_SPORT_DATA_CURVE_GRAPH_FAILED:
                ALog.i("read sport data curve graph failed");
                break;

            case BraceletConstant.COMMAND_RETURN_READ_SPORT_DATA_CURVE_GRAPH_SUCCEED:
                parseSportDataCurveGraph(pText);
                break;

            case BraceletConstant.COMMAND_RETURN_CLEAR_DATA_FAILED:
                ALog.i("clear data failed");
                if (mBleListener != null) {
                    mBleListener.onClearData(BleListener.FAILED);
                }
                break;

            case BraceletConstant.COMMAND_RETURN_CLEAR_DATA_SUCCEED:
                ALog.i("clear data succeed");
                break;

            case BraceletConstant.COMMAND_RETURN_READ_DEVICE_DATA_FAILED:
                ALog.i("read device data failed");
                break;

            case BraceletConstant.COMMAND_RETURN_READ_DEVICE_DATA_SUCCEED: // total steps by day succeed
                // The length byte is read signed, and only a 9-byte payload is accepted. Steps and
                // calories are 3-byte big-endian values, so 0x00 0x01 0x2C gives 300.
                int realDataLen = pText[1];
                if (realDataLen == 9 && len >= 8) {
                    int steps = (((pText[2] & 0xff) << 16) + ((pText[3] & 0xff) << 8) + (pText[4] & 0xff));
                    mSteps = steps;
                    ALog.i("read steps is:" + mSteps);
                    int calories = (((pText[5] & 0xff) << 16) + ((pText[6] & 0xff) << 8) + (pText[7] & 0xff));
                    mCalories = calories;
                    if (mBleListener != null) {
                        mBleListener.onReadSteps(mSteps, mCalories);
                    }
                }

                break;

            case BraceletConstant.COMMAND_RETURN_READ_TOTAL_STEPS_BY_WEEK_FAILED:
                ALog.i(" read total steps by week failed");
                break;

            case BraceletConstant.COMMAND_RETURN_READ_TOTAL_STEPS_BY_WEEK_SUCCEED:
                // Each 7-byte segment holds weekday, year offset, month, day and 3 big-endian step
                // bytes. A length of 49 gives 7 segments. The loop also stops before reading past
                // the array. Only the sum of all segments reaches the listener.
                realDataLen = pText[1];
                int segmentCount = realDataLen / 7;
                int index = 2;
                int allSteps = 0;

                // each segment: weekday, year, month, day, 3 bytes of steps
                for (int i = 0; i < segmentCount && index + 6 < len; i++) {
                    int day_week = pText[index]; // 周几
                    byte b1 = pText[index + 1];
                    int year_week = b1 + 2000;
                    byte b2 = pText[index + 2];
                    int month_week = b2;
                    byte b3 = pText[index + 3];
                    int date_week = (b3);
                    int steps_week = (((pText[index + 4] & 0xff) << 16) + ((pText[index + 5] & 0xff) << 8)
                            + (pText[index + 6] & 0xff));
                    allSteps += steps_week;
                    ALog.i("steps by week :" + (day_week) + " " + year_week + "-" + month_week + "-" + date_week + " steps:" + steps_week);
                    index += 7;
                }
                ALog.i("the all steps by week is :" + allSteps);
                if (mBleListener != null) {
                    mBleListener.onReadStepsByWeek(allSteps);
                }

                break;

            case BraceletConstant.COMMAND_RETURN_READ_BT_PASSWORD_FAILED:
                if (mBleListener != null) {
                    mBleListener.onReadBTMatchPassword(BleListener.FAILED, null);
                }
                break;

            case BraceletConstant.COMMAND_RETURN_READ_BT_PASSWORD_SUCCEED:
                // Accepted only as an exact 7-byte frame: command, length, 4 password bytes and
                // the check byte.
                if (pText.length == 7) {
                    byte[] password = new byte[4];
                    password[0] = pText[2];
                    password[1] = pText[3];
                    password[2] = pText[4];
                    password[3] = pText[5];

                    if (mBleListener != null) {
                        mBleListener.onReadBTMatchPassword(BleListener.SUCCESS, password);
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Payload bytes 2 to 5 give year offset, month, day and start hour; 2-byte entries follow. The
     * 4 header bytes count in the length, so a length of 40 gives 18 entries. Each 18 entries make
     * one hour, so relHour is start hour plus j/18. In an entry the top 2 bits are a state and the
     * low 14 bits steps: 0x81 0x2C gives state 2 and 300 steps.
     */
    private boolean parseSportDataCurveGraph(byte[] pText) {
        if (pText.length < 6) {
            ALog.i("sport data curve length <6");
            return false;
        }
        int realDataLen = pText[1] & 0xFF; // actual valid data length

        int year = 0;
        byte month = 0;
        byte day = 0;
        byte hour = 0;
        int index_data = 0; // data index

        year = (pText[2] & 0xFF) + 2000;
        month = pText[3];
        day = pText[4];
        hour = pText[5];
        index_data = 6; // data valid index

        int len_sleep = (realDataLen - 4) / 2;

        int count_hour_data = (len_sleep / 18); // about how many hours data
        ALog.i("about " + count_hour_data + "hours data from the date is :" + year + "-" + month + "-"
                + day + " " + hour);
        byte relHour = 0;
        for (int j = 0; j < len_sleep && index_data + 1 < pText.length; j++) {
            // entries containing a 0xFF byte are skipped
            if (((pText[index_data]) & 0xFF) != 0xFF
                    && ((pText[index_data + 1] & 0xFF) != 0xFF)) {
                byte state = (byte) (((pText[index_data]) & 0xC0) >> 6); // two high bits

                int stepsSum = (((pText[index_data]) & 0x3F) << 8) + (pText[index_data + 1] & 0xFF);

                if (j % 18 == 0) {
                    relHour = (byte) ((j / 18) + hour);
                }

                CollectUnit stepsCollect = new CollectUnit(year, month, day, relHour, state, stepsSum);
                stepsCollect.newData = true; // 标记为新数据
                StepsDataCollection.getInstance().addCollectUnitData(stepsCollect);
            }
            index_data += 2;
        }

        if (mBleListener != null) {
            // Reports the hour after the last complete hour block, for example start hour 10 with
            // 2 blocks gives 12.
            mBleListener.onReadStepsByHour(year, month, day, (byte) (hour + count_hour_data));
        }

        return true;
    }

    /**
     * Frame length is the length byte plus 3. When a notification holds a whole frame it is parsed
     * at once; otherwise the pieces are buffered. With a length byte of 47 the frame is 50 bytes,
     * and notifications of 20, 20 and 10 bytes leave 30, then 10, then 0 bytes awaited before
     * parsing.
     */
    private void preprocessData(byte[] values, UUID uuid) {
        if (mCurUUID == null) {
            mCurUUID = uuid;
        }

        int valueLen = values.length;
        if (valueLen < 3) {
            return;
        }

        if (mBRecvNewData) {
            int dataLen = (values[1] & 0xff);
            mRecvCurDatalen = 0;
            mRecvLastDataLen = 0;

            if (valueLen == (dataLen + 3)) {  // 收到一整条数据
                parseAndDispatchData(values, uuid);
                mBRecvNewData = true;
            } else {
                mRecvLastDataLen = dataLen + 3;
                mRecvData = new byte[dataLen + 3];
                // A notification longer than the frame it declares is dropped, and the state still
                // expects a new frame.
                if (mRecvData.length - mRecvCurDatalen >= values.length) {
                    System.arraycopy(values, 0, mRecvData, mRecvCurDatalen, valueLen);
                } else {
                    ALog.i("copy error data ");
                    return;
                }
                mRecvLastDataLen -= valueLen;
                mRecvCurDatalen += valueLen;
                mBRecvNewData = false;
            }
        } else {
            // A piece longer than what remains contributes only the remaining bytes; the rest of
            // that notification is discarded.
            if ((mRecvLastDataLen < valueLen) && (valueLen > 0)) {  // 剩余长度小于此条数据的长度 -- 只拷贝剩余部分
                System.arraycopy(values, 0, mRecvData, mRecvCurDatalen, mRecvLastDataLen);
                mRecvCurDatalen += mRecvLastDataLen;
                mRecvLastDataLen -= mRecvLastDataLen;
            } else { // other len copy direct
                System.arraycopy(values, 0, mRecvData, mRecvCurDatalen, valueLen);
                mRecvLastDataLen -= valueLen;
                mRecvCurDatalen += valueLen;
            }

            // The buffered frame is parsed once nothing remains, and the next notification starts
            // a new frame.
            if (mRecvLastDataLen <= 0) {
                parseAndDispatchData(mRecvData, uuid);
                mBRecvNewData = true;
            }
        }
    }

    /**
     * Only the communication and battery services are walked. The write and read characteristics
     * are stored for later use, and the notify characteristic is enabled both locally and by
     * writing ENABLE_NOTIFICATION_VALUE to its descriptor, since both steps are needed for the
     * device to send notifications.
     */
    private void enableCharacteristicNotification(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.size() == 0) {
            return;
        }

        for (BluetoothGattService service : services) {
            // not enable the device information service
            if (!service.getUuid().equals(BraceletConstant.COMMUNICATE_SERVICE_UUID)
                    && !service.getUuid().equals(BraceletConstant.BATTERY_SERVICE_UUID)
                    )
                continue;

            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic character : characteristics) {

                UUID uuid = character.getUuid();
                if (uuid.equals(BraceletConstant.WRITE_CHARACTERISTIC_UUID)) {
                    mWriteCharacteristic = character;
                    continue;
                } else if (uuid.equals(BraceletConstant.NOTIFY_CHARACTERISTIC_UUID)) {
                    mNotifyCharacteristic = character;
                    mGatt.setCharacteristicNotification(character, true);
                    ALog.i("the notify characteristic is :" + uuid + "descriptors is:" + character.getDescriptors());
                    BluetoothGattDescriptor descriptor = character
                            .getDescriptor(BraceletConstant.WRITE_DESCRIPTOR_UUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean ret = mGatt.writeDescriptor(descriptor);

                        ALog.i("write enable ret is :" + ret);
                    }
                    // The listener is told services are ready once per notify characteristic
                    // found.
                    if (mBleListener != null) {
                        mBleListener.onDiscoverService();
                    }

                } else if (uuid.equals(BraceletConstant.READ_CHARACTERISTIC_UUID)) {
                    mReadCharacteristic = character;
                }
            }
        }
    }

    /**
     * Queues the reset command with length 0 and zero payload through the normal send path.
     */
    public boolean resetToDefault() {
        byte[] data = new byte[8];
        data[0] = BraceletConstant.COMMAND_RESET_TO_DEFAULTS;
        data[1] = 0x00;
        data[2] = 0x00;

        mMainHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();

        return true;
    }

    /**
     * The reply lands in the read-time branch of parseAndDispatchData, which may trigger
     * synDeviceSystemTime.
     */
    public boolean readDeviceSystemTime() {
        byte[] data = new byte[3];
        data[0] = BraceletConstant.COMMAND_READ_DEVICE_TIME;
        data[1] = 0;
        data[2] = 0;

        ALog.i("read the device time ");
        mMainHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();

        return true;
    }

    /**
     * Ten-byte frame: command, length 7, year minus 2000 (2024 gives 24), month, day, hour,
     * minute, second, weekday (Utils.getCurWeek, 1 Monday to 7 Sunday, as the week slots that
     * are read count), and an XOR of those 7 bytes.
     */
    public boolean synDeviceSystemTime() {
        byte[] data = new byte[10];
        data[0] = BraceletConstant.COMMAND_SET_DEVICE_TIME;

        byte[] timecnt = new byte[7];

        Calendar ca = Calendar.getInstance();
        int nowYear = ca.get(Calendar.YEAR);
        int nowMonth = ca.get(Calendar.MONTH) + 1;
        int nowDay = ca.get(Calendar.DATE);
        int nowHour = ca.get(Calendar.HOUR_OF_DAY);
        int nowMin = ca.get(Calendar.MINUTE);
        int nowSec = ca.get(Calendar.SECOND);
        int nowWeek = Utils.getCurWeek();

        // Only the year offset is sent, so years 2000 to 2255 fit in the byte.
        timecnt[0] = (byte) ((nowYear - 2000) & 0xff);
        timecnt[1] = (byte) (nowMonth & 0xff);
        timecnt[2] = (byte) (nowDay & 0xff);

        timecnt[3] = (byte) (nowHour & 0xff);
        timecnt[4] = (byte) (nowMin & 0xff);
        timecnt[5] = (byte) (nowSec & 0xff);

        timecnt[6] = (byte) (nowWeek & 0xff);
        byte realVerify = XORSum.XORSum(timecnt);

        data[1] = 7;
        System.arraycopy(timecnt, 0, data, 2, 7);
        data[9] = realVerify;
        // Queued like other frames; the device answers with the set-time reply, whose bytes 2 to 5
        // are only logged.
        mMainHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();

        return true;
    }

    /**
     * Frames of up to 20 bytes, the payload of a default-MTU write, are queued whole. Longer
     * frames are cut into 20-byte pieces, so 50 bytes becomes 20, 20 and 10, each queued in order.
     * Returns false only before a write characteristic has been found.
     */
    public boolean writeCmdData(byte[] data) {
        boolean ret = false;

        if (mWriteCharacteristic == null) {
            ALog.i("the mWriteCharacteristic is null ,please link the device");
            return ret;
        }

        ALog.i("write cmd Data is :" + Utils.bytes2HexSpace(data));

        int len = data.length;
        if (len <= 20) {
            mMainHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();
            ret = true;
        } else {
            // split into segments of at most 20 bytes
            int curLen = 20;
            int index = 0;
            int dataLen = len;
            while (dataLen > 0) {
                byte[] segmentData = new byte[curLen];

                System.arraycopy(data, index, segmentData, 0, curLen);
                mWriteCharacteristic.setValue(segmentData);

                ALog.i("send data:" + Utils.bytes2HexSpace(segmentData));
                mMainHandler.obtainMessage(MSG_SEND_DATA, segmentData).sendToTarget();

                dataLen -= curLen;
                index += curLen;

                // The last piece is shortened to what remains, so no zero padding is sent after
                // the frame.
                curLen = dataLen >= 20 ? 20 : dataLen;
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Builds the 14-byte personal block: gender, height low byte, weight, stride twice, sleep and
     * wake hours and minutes, goal steps high then low byte, a zero, auto-close flag and time. A
     * goal of 10000 (0x2710) gives 0x27 and 0x10.
     */
    public byte[] getOtherPersonInfo(UserInfo info) {
        byte[] otherInfo = new byte[]{info.gender, (byte) (info.height & 0xff), (byte) info.weight,
                (byte) info.stride, (byte) info.stride, info.sleepStartHour, info.sleepStratMinute, info.wakeupStartHour,
                info.wakeupStartMinute, (byte) ((info.goalSteps & 0xff00) >> 8), (byte) (info.goalSteps & 0xff),
                0x00, info.autoClose, info.autoCloseTime};

        return otherInfo;
    }

    public boolean setPersonalInfo(UserInfo info) {
        boolean ret = false;

        if (info == null) {
            ALog.i("----------the info is null");
            return ret;
        }

        byte[] otherPersonInfo = getOtherPersonInfo(info);

        // Payload layout: four 5-byte alarm slots at 0, 6, 11 and 16, a 6-byte slapping alarm at
        // 21, a 7-byte lock-screen alarm at 27 and the personal block at 33. The alarm blocks stay
        // zero-filled here.
        byte[] data = new byte[47];

        byte[] alarm1 = new byte[5];
        byte[] alarm2 = new byte[5];
        byte[] alarm3 = new byte[5];
        byte[] alarm4 = new byte[5];
        byte[] slappingAlarm = new byte[6];
        byte[] lockScreenAlarm = new byte[7];
        byte[] otherPersonInfo2 = otherPersonInfo;

        // The check guards the fixed offsets above; a personal block of any length other than 14
        // would overrun or shift the payload.
        if (alarm1.length != 5
                || alarm2.length != 5
                || alarm3.length != 5
                || alarm4.length != 5
                || slappingAlarm.length != 6
                || lockScreenAlarm.length != 7
                || otherPersonInfo2.length != 14) {
            ALog.i("---------------the data len error");
            return ret;
        }

        System.arraycopy(alarm1, 0, data, 0, 5);
        System.arraycopy(alarm2, 0, data, 6, 5);
        System.arraycopy(alarm3, 0, data, 11, 5);
        System.arraycopy(alarm4, 0, data, 16, 5);
        System.arraycopy(slappingAlarm, 0, data, 21, 6);
        System.arraycopy(lockScreenAlarm, 0, data, 27, 7);
        System.arraycopy(otherPersonInfo2, 0, data, 33, 14);

        // The 50-byte frame is command, length 47, payload and XOR of the payload; writeCmdData
        // sends it as three pieces.
        byte[] cmdData = new byte[50];
        cmdData[0] = BraceletConstant.COMMAND_SET_PERSONAL_INFO;
        cmdData[1] = 47;

        byte byteXOR = XORSum.XORSum(data);
        System.arraycopy(data, 0, cmdData, 2, 47);
        cmdData[49] = byteXOR;

        ALog.i("set personal info");
        ret = writeCmdData(cmdData);

        return ret;
    }

    /**
     * With a 1-byte payload, the XOR check equals that byte, so the type is written twice: once as
     * payload and once as the check byte.
     */
    public boolean readDeviceData(byte type) {
        byte[] data = new byte[8];
        data[0] = BraceletConstant.COMMAND_READ_DEVICE_DATA;
        data[1] = 1;
        data[2] = type;
        data[3] = type;

        mMainHandler.obtainMessage(MSG_SEND_DATA, data).sendToTarget();

        return true;
    }

    /**
     * The XOR over the 6-byte buffer equals the XOR of its first three bytes, because the trailing
     * zeros leave it unchanged. The frame is command, length 3, weekday, begin hour, hours to
     * read, then the check byte.
     */
    public boolean readStepsOrSleepingMovement(byte weekday, byte beginHour, byte readHours) {
        byte[] data = new byte[6];
        byte corData[] = new byte[3];
        corData[0] = (byte) (weekday & 0xff);
        corData[1] = beginHour;
        corData[2] = readHours;
        System.arraycopy(corData, 0, data, 0, 3);
        byte byteXOR = XORSum.XORSum(data);

        byte[] cmdData = new byte[8];
        cmdData[0] = BraceletConstant.COMMAND_READ_SPORT_SLEEP_DATA_CURVE_GRAPH_BY_WEEK;
        cmdData[1] = 3;
        System.arraycopy(data, 0, cmdData, 2, 3);
        cmdData[5] = byteXOR;

        mMainHandler.obtainMessage(MSG_SEND_DATA, cmdData).sendToTarget();

        return true;
    }

    /**
     * This and the next two commands write directly on the caller's thread instead of through
     * mMainHandler and synObj. They return writeCharacteristic's result, which is false when the
     * stack does not accept the write.
     */
    public boolean clearData() {
        boolean ret = false;
        if (mWriteCharacteristic != null && mGatt != null) {
            byte[] cmdData = new byte[8];
            cmdData[0] = BraceletConstant.COMMAND_CLEAR_DATA;
            cmdData[1] = 0;
            cmdData[2] = 0;

            mWriteCharacteristic.setValue(cmdData);
            ret = mGatt.writeCharacteristic(mWriteCharacteristic);
        }

        return ret;
    }

    public boolean readBTMatchPassword() {
        boolean ret = false;

        if (mWriteCharacteristic != null && mGatt != null) {
            byte[] cmdData = new byte[8];
            cmdData[0] = BraceletConstant.COMMAND_READ_BT_MATCH_PASSWORD;
            cmdData[1] = 0;
            cmdData[2] = 0;

            mWriteCharacteristic.setValue(cmdData);
            ret = mGatt.writeCharacteristic(mWriteCharacteristic);
        }

        return ret;
    }

    public boolean readTotalStepsByWeek() {
        boolean ret = false;

        if (mWriteCharacteristic != null && mGatt != null) {
            byte[] cmdData = new byte[8];
            cmdData[0] = BraceletConstant.COMMAND_READ_DEVICE_DEVICE_DATE_AND_TOTAL_STEPS;
            cmdData[1] = 0;
            cmdData[2] = 0;
            mWriteCharacteristic.setValue(cmdData);
            ret = mGatt.writeCharacteristic(mWriteCharacteristic);
        }

        return ret;
    }

    /**
     * The name field is always 15 bytes: shorter names are padded with '#', so "Band" becomes 4
     * bytes plus 11 '#', and longer ones are cut after 15 bytes. The frame bypasses MSG_SEND_DATA
     * and is posted directly 50 ms later.
     */
    public boolean setDeviceName(String deviceName) {
        byte[] data = new byte[15];
        byte[] temData = deviceName.getBytes();

        int index = 0;
        if (temData.length <= 15) {
            index = temData.length;//处理字节的个数
            System.arraycopy(temData, 0, data, 0, index);

            // pad with '#'
            for (int i = index; i < 15; i++) {
                data[i] = (byte) 0x23;
            }
        } else {
            System.arraycopy(temData, 0, data, 0, 15);
        }

        byte byteXOR = XORSum.XORSum(data);

        byte[] cmdData = new byte[18];
        cmdData[0] = BraceletConstant.COMMAND_SET_BLUETOOTH_NAME;
        cmdData[1] = 15;

        System.arraycopy(data, 0, cmdData, 2, 15);
        cmdData[17] = byteXOR;

        mMainHandler.postDelayed(new SendDataRunnable(cmdData), 50);

        return true;
    }

    /**
     * pw needs at least 4 bytes; the check byte is the XOR of all of pw, which matches the payload
     * only when pw is exactly 4 bytes.
     */
    public boolean setBTMatchPassword(byte[] pw) {
        boolean ret = false;

        if (mWriteCharacteristic != null && mGatt != null) {
            byte[] cmdData = new byte[8];
            cmdData[0] = BraceletConstant.COMMAND_SET_BT_MATCH_PASSWORD;
            cmdData[1] = 4;
            System.arraycopy(pw, 0, cmdData, 2, 4);

            byte realVerify = XORSum.XORSum(pw);
            cmdData[6] = realVerify;

            mWriteCharacteristic.setValue(cmdData);
            ret = mGatt.writeCharacteristic(mWriteCharacteristic);
        }

        return ret;
    }

    /**
     * The read is posted 100 ms later on the main looper; the result arrives in
     * onCharacteristicRead. Returns false when no read can be issued.
     */
    public boolean readBattery() {
        boolean ret = true;

        if (!mConnected || mReadCharacteristic == null || mGatt == null) {
            ALog.i("mConnected :" + mConnected + "error the notify characteristic is " + mReadCharacteristic + " mGatt is " + mGatt);
            ret = false;
        } else {
            mMainHandler.postDelayed(new SendDataRunnable(true), 100); // read after 100 milliseconds
        }

        return ret;
    }

    /**
     * The first byte is taken as the level. The total-steps request that follows makes each poll
     * fetch battery and then steps in turn.
     */
    public boolean analyseBattery(byte[] values) {
        boolean ret = true;
        ALog.i("read battery is :" + Utils.bytes2HexSpace(values));

        byte battery = values[0];
        mBatteryData = battery;

        if (mBleListener != null) {
            mBleListener.onBattery(battery);
        }

        readDeviceData(BraceletConstant.READ_TOTAL_STEPS);
        return ret;
    }

    /**
     * Without a GATT client the owner is told the device is gone, and the poll chain is cancelled.
     */
    private void readNormalData() {
        if (mGatt == null) {
            mHandler.obtainMessage(BLEServer.MSG_DISCONNECT_DEVICE).sendToTarget();
            mMainHandler.removeMessages(MSG_READ_NORMAL_DATA);
            return;
        }

        ALog.i("self is :" + this + " read normal data-" + "mBSynDetailData"
                + "is:" + mBSynDetailData + "connected is:" + mConnected);

        if (!mBSynDetailData) {
            if (mConnected) {
                ALog.i("read battery data ");
                readBattery();
            }
        }
    }

    /**
     * Runs in one of two modes set by the constructor: writing a cloned frame to the write
     * characteristic, or reading the battery from the read characteristic.
     */
    class SendDataRunnable implements Runnable {

        byte[] sendData;
        boolean bReadData = false;

        public SendDataRunnable(boolean bRead) {
            bReadData = bRead;
        }

        public SendDataRunnable(byte[] data) {
            sendData = data.clone();
        }

        @Override
        public void run() {
            // Writes are skipped when disconnected or before discovery; reads check only mGatt,
            // because readBattery already checked the read characteristic.
            synchronized (synObj) {
                if (!bReadData) {
                    if (mConnected && mWriteCharacteristic != null) {
                        mWriteCharacteristic.setValue(sendData);
                        mGatt.writeCharacteristic(mWriteCharacteristic);
                    }
                } else {
                    if (mGatt != null) {
                        boolean ret = mGatt.readCharacteristic(mReadCharacteristic);
                        ALog.i("read ret is " + ret);
                    }
                }
            }
        }
    }
}
