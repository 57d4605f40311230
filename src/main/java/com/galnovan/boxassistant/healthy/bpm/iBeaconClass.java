/*
 * Turns a Bluetooth LE advertisement into an iBeacon record. fromScanData tries start offsets 2 to
 * 5 against three byte patterns. The iBeacon marker leads to reading the UUID, major, minor and tx
 * power at fixed offsets from that start. Either of two other fixed four-byte signatures returns a
 * placeholder record at once. When nothing matches and a device is given, a record is built that
 * holds the raw advertisement as hex, along with an OAD type and software number when the bytes
 * fit. bytesToHexString formats the UUID bytes.
 */
package com.galnovan.boxassistant.healthy.bpm;

import android.bluetooth.BluetoothDevice;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.healthy.scale.ble.Constant;
import com.galnovan.boxassistant.healthy.bpm.updateFw.Conversion;
import com.galnovan.boxassistant.utils.Utils;

/**
 *
 * This class provides methods to perform scan related operations for iBeacons
 */
public class iBeaconClass {

    private static final String TAG = "iBeaconClass";

    /**
     *
     * This class represents an iBeacon
     */
    public static  class iBeacon
    {
        /**
         * Proximity UUID
         */
        public String proximityUuid;
        /**
         * Major
         */
        public int major;
        /**
         * Minor
         */
        public int minor;
        /**
         * Bluetooth address
         */
        public String bluetoothAddress;

        /**
         * TxPower
         */
        public int txPower;

        /**
         * Rssi
         */
        public int rssi;

        /**
         * software No
         */
        public int softwareNo;

        /**
         * hardware No
         */
        public int hardwareNo;

        public Character oad_type = null; //OAD版本字的最低位区分A版和B版
        public short oad_softNo; //取oad头两个字节右移一位，就是软件版本号

        public String name = "示例脂肪秤";

        /**
         * fromScanData never sets deviceType, battery or correctkey, so these defaults stay unless
         * a caller changes them.
         */
        public int deviceType = 1;

        public int battery = 50;

        public int correctkey = 40;

        public boolean isIbeacon;

        /**
         * Logs only when Constant.DEBUG is on.
         */
        public void LogString(){
            if(Constant.DEBUG){
                ALog.i("name :" + this.name + " mac:" + bluetoothAddress + " rssi:" + rssi + " battary:" + battery + " software:" + softwareNo + " hardwareNo:" + hardwareNo + " device_type:" + this.deviceType + " correct data:" + this.correctkey);
            }
        }

    }

    /**
     * Parses advertisement data; the known patterns are searched at offsets 2 to 5.
     */
    public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] advData)
    {
        // A null advertisement is treated as empty, so the loop never runs and the result depends
        // only on whether a device is given.
        if (advData == null) {
            advData = new byte[0];
        }
        int startByte = 2;
        boolean patternFound = false;
        iBeacon iBeacon;
        // Requiring startByte + 3 < length keeps all four probed bytes in range; with a length of
        // 6 only offset 2 is tried.
        while (startByte <= 5 && startByte + 3 < advData.length)
        {
            if (((advData[startByte + 2] & 0xFF) == 0x02) &&  // Identifies an iBeacon
                    ((advData[startByte + 3] & 0xFF) == 0x15))
            {
                patternFound = true;
                break;
            }
            else if(((advData[startByte] & 0xFF) == 0x2D) && (advData[startByte + 1] & 0xFF) == 0x24 && (advData[startByte + 2] & 0xFF) == 0xBF &&
                    (advData[startByte + 3] & 0xFF) == 0x16){
                // The placeholder gets no rssi, address or name. patternFound is still false here,
                // because an iBeacon match at the same offset would already have left the loop.
                iBeacon = new iBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";

                iBeacon.txPower = -55;

                iBeacon.isIbeacon = patternFound;
                return iBeacon;
            }
            else if(((advData[startByte] & 0xFF) == 0xAD) && (advData[startByte + 1] & 0xFF) == 0x77 && (advData[startByte + 2] & 0xFF) == 0x00 &&
                    (advData[startByte + 3] & 0xFF) == 0xC6){
                // Builds the same placeholder as the previous branch.
                iBeacon = new iBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";

                iBeacon.txPower = -55;

                iBeacon.isIbeacon = patternFound;
                return iBeacon;
            }
            startByte++;
        }

        // Parsing reads up to byte startByte + 24, so a match at offset 5 needs an advertisement
        // of at least 30 bytes; a shorter one falls through to the raw-hex record.
        if (patternFound && advData.length <= startByte + 24) {
            patternFound = false;
        }

        if (patternFound)
        {

            iBeacon = new iBeacon();

            // Two bytes are read high byte first: 0x01 followed by 0x02 gives 258.
            iBeacon.major = (advData[startByte + 20] & 0xFF) * 0x100 + (advData[startByte + 21] & 0xFF);

            iBeacon.minor = (advData[startByte + 22] & 0xFF) * 0x100 + (advData[startByte + 23] & 0xFF);

            // The byte is cast with its sign, so 0xC5 becomes -59.
            iBeacon.txPower = (int) advData[startByte + 24];

            iBeacon.rssi = rssi;

            byte[] proximityUuidBytes = new byte[16];

            // The 16 UUID bytes begin right after the two marker bytes.
            System.arraycopy(advData, startByte + 4, proximityUuidBytes, 0, 16);

            String hexString = bytesToHexString(proximityUuidBytes);

            StringBuilder sb = new StringBuilder();

            // Splits the 32 hex digits into groups of 8, 4, 4, 4 and 12 joined by dashes.
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));

            iBeacon.proximityUuid = sb.toString();

            // With no device, the address stays null and the name keeps its default.
            if(device!=null){
                iBeacon.bluetoothAddress = device.getAddress();
                iBeacon.name = device.getName();
            }

            iBeacon.isIbeacon = patternFound;

        }
        else
        {
            // Null is returned only when no pattern matched and no device was given.
            iBeacon = null;

            if (null != device)
            {
                iBeacon = new iBeacon();

                iBeacon.major = 0;

                iBeacon.minor = 0;

                // In this record proximityUuid holds the whole raw advertisement in hex, not a
                // UUID.
                iBeacon.proximityUuid = Utils.bytesToHexString(advData);

                iBeacon.txPower = 0;

                iBeacon.rssi = rssi;

                iBeacon.bluetoothAddress = device.getAddress();

                iBeacon.name = device.getName();

                iBeacon.isIbeacon = patternFound;

                //判断为OAD升级包+软件版本
                if (advData.length > startByte + 4 && (((int) advData[startByte + 1]) & 0xFF) == 0x03 && (((int) advData[startByte + 2]) & 0xFF )== 0xFF)
                {
                    // startByte is where the loop stopped: 6 after every offset has been tried, or
                    // lower when the advertisement was too short. The low bit of the combined
                    // value selects 'B' when it is 1 and 'A' when it is 0, and the remaining bits
                    // give oad_softNo, so 0x0007 yields B and 3.
                    short test = (short) Conversion.buildUint16(advData[startByte + 4], advData[startByte + 3]);
                    iBeacon.oad_type = (test & 0x0001) == 0x0001 ? 'B' : 'A';
                    iBeacon.oad_softNo = (short) (test >> 1);
                }

            }
        }
        return iBeacon;
    }

    /**
     * bytes转换为string
     * @param src
     * @return
     */
    private static String bytesToHexString(byte[] src){
        // Null or empty input returns null. Each byte becomes two lowercase hex digits, with a
        // leading zero added where needed, so 0x0A becomes "0a".
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
