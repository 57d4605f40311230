/*
 * Holds one advertised bracelet and builds it from raw scan-record bytes; two devices count as the
 * same when their Bluetooth addresses match.
 */
package com.galnovan.boxassistant.healthy.bracelet.ble;

import android.bluetooth.BluetoothDevice;

public class BraceletDevice {
    public String name;
    public String btAddress;
    public String proximityUuid;

    public int correctKey;
    public int deviceType;
    public int hwVer;
    public int swVer;
    public int battery;

    public boolean matched;
    public boolean connected;


    public int major;
    public int minor;

    public int txPower;
    public int rssi;

    static public BraceletDevice fromScanData(BluetoothDevice device, int rssi, byte[] data){
        // byte 26 (tx power) is the last one read
        if(data.length < 27) return null;

        BraceletDevice bracelet = new BraceletDevice();
        // Big-endian: bytes 0x01 and 0x02 give 1*256+2 = 258.
        bracelet.major = (data[22]&0xFF)*256+(data[23]&0xFF);
        bracelet.minor = (data[24]&0xFF)*256+(data[25]&0xFF);
        // Not masked, so the value stays signed: 0xC5 gives -59.
        bracelet.txPower = data[26] ;
        bracelet.rssi = rssi;

         byte[] byteProximityUuid = new byte[16];
         // Bytes 6 to 21 become 32 lowercase hex digits, which are then split into 8-4-4-4-12
         // groups.
         System.arraycopy(data, 6, byteProximityUuid, 0, 16);
        String hexString = bytesToHexString(byteProximityUuid);

        // 8-4-4-4-12
        bracelet.proximityUuid = hexString.substring(0,  8) + "-"
                +hexString.substring(8, 12) + "-"
                +hexString.substring(12, 16) + "-"
                +hexString.substring(16, 20) + "-"
                +hexString.substring(20, 32);

        bracelet.btAddress = device.getAddress();
        bracelet.name = device.getName();
        return bracelet;
    }

    /**
     * Pads each byte to two digits: 0x0A gives "0a". An empty or null array gives null.
     */
    private static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if(hv.length() < 2){
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns false when the argument or its address is null.
     */
    public boolean isSame(BraceletDevice dev){
        if(dev == null||dev.btAddress==null)
            return false;

        return btAddress.equals(dev.btAddress);
    }
}
