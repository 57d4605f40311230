/*
 * Stand-in BLE blood-pressure meter: advertises the 16-bit service 0x180D at
 * scan-record bytes 5-6 and its firmware word (version << 1 | 1 for image B, 0 for image A, LE) in a
 * "03 FF" record at bytes 7-10. Services FFF0 (fff1 command, fff3 ack, fff4 major data, fff6 name) and
 * 180D (2a37). A measurement (measure) notifies on fff4 the cuff pressure (02 <mmHg LE>) while it
 * inflates and then the final reading 01 <systolic LE> <diastolic LE> <pulse LE>. The command 1 on
 * fff1 restarts it in its update image (A), as the app's firmware update expects.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class StandInBpm extends BlePeripheral {
    public static final UUID COMMAND = uuid("fff1");
    public static final UUID MAJOR = uuid("fff4");

    private final String name;
    public volatile int version;
    public volatile char image = 'B';

    public StandInBpm(String mac, String name, int version) {
        super(mac, name);
        this.name = name;
        this.version = version;
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        service(uuid("fff0"), COMMAND, w, uuid("fff3"), w, MAJOR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, uuid("fff6"), w);
        service(uuid("180d"), uuid("2a37"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    protected byte[] scanRecord() {
        byte[] r = new byte[31];
        int word = version << 1 | (image == 'B' ? 1 : 0);
        byte[] head = { 2, 1, 6, 3, 3, 0x0D, 0x18, 3, (byte) 0xFF, (byte) word, (byte) (word >> 8),
                (byte) (name.length() + 1), 9 };
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(name.getBytes(), 0, r, head.length, name.length());
        return r;
    }

    protected void onWrite(UUID c, byte[] v) {
        if (c.equals(COMMAND) && v[0] == 1) {
            image = 'A';
            goAway();
            advertise();
        }
    }

    /** One measurement: the cuff inflates past the systolic pressure, then the reading is sent. */
    public void measure(int systolic, int diastolic, int pulse) {
        for (int p = 20; p < systolic + 30; p += 40) {
            send(MAJOR, new byte[] { 2, (byte) p, (byte) (p >> 8) });
        }
        send(MAJOR, new byte[] { 1, (byte) systolic, (byte) (systolic >> 8), (byte) diastolic, (byte) (diastolic >> 8),
                (byte) pulse, (byte) (pulse >> 8) });
    }
}
