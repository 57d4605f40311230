/*
 * Parses a BLE advertisement into a plain record. fromScanData fills major, minor, the signed
 * transmit power and a dashed UUID string from fixed byte offsets, adds the scanned device's
 * address and name and the caller's RSSI, and isSame matches two records by Bluetooth address. The
 * version, battery, key and type fields are not set here.
 */
package com.galnovan.boxassistant.healthy.bpm.ble;

import android.bluetooth.BluetoothDevice;

public class BloodDevice {
    
    public String name;
    public int major;
    public int minor;
    public int txPower;//发射功率
    public int rssi;
    public String proximityUuid;
    public String btAddress;
    public int hwVer;
    public int swVer;
    public int battery;
    public int correctKey;
    public int deviceType;

    public BloodDevice(){
        super();
    }

    public static BloodDevice fromScanData(BluetoothDevice device, int rssi,
                                    byte[] scanData) {
        // txPower is read from index 26, so 27 bytes are needed
        if (scanData.length < 22 + 5) {
            // Callers must check for null, because shorter records produce no object.
            return null;
        }
        
        BloodDevice bloodDevice = new BloodDevice();
        // This is a big-endian 16-bit value from bytes 22 and 23, and masking with 0xFF stops
        // negative bytes from sign-extending, so bytes 0x01 and 0x2C give 1*256+44 = 300.
        bloodDevice.major = (scanData[22] & 0xFF) * 0x100 + (scanData[23] & 0xff);
        bloodDevice.minor = (scanData[24] & 0xFF) * 0x100 + (scanData[25] & 0xff);
        // There is no mask here, so the byte keeps its sign: 0xC5 gives -59.
        bloodDevice.txPower = (int) scanData[26];
        bloodDevice.rssi = rssi;
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(scanData, 6, proximityUuidBytes, 0, 16);
        // The helper yields two hex digits per byte, so 16 bytes from offset 6 become 32
        // characters, which the substrings below split as 8-4-4-4-12.
        String hexString = BloodDevice.bytesToHexString(proximityUuidBytes);
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0, 8));
        sb.append("-");
        sb.append(hexString.substring(8, 12));
        sb.append("-");
        sb.append(hexString.substring(12, 16));
        sb.append("-");
        sb.append(hexString.substring(16, 20));
        sb.append("-");
        sb.append(hexString.substring(20, 32));
        bloodDevice.proximityUuid = sb.toString();
        bloodDevice.btAddress = device.getAddress();  
        bloodDevice.name = device.getName();
        
        return bloodDevice;
    }
    
    /**
     * Pads each byte to two lowercase hex digits, so 0x0A becomes "0a"; it returns null for null
     * or empty input.
     */
    private static String bytesToHexString(byte[] src) {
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
    
    /**
     * Returns false when the other record or its address is null, and this record's own btAddress
     * must be non-null.
     */
    public boolean isSame(BloodDevice dn) {
        if (null == dn || null == dn.btAddress) {
            return false;
        }
        return this.btAddress.equals(dn.btAddress);
    }
}
