/*
 * Stand-in BLE body-fat scale "FSRK-FRK-001": service FFF0, characteristic FFF6
 * (write, read, notify). It takes the app's user frame 02 E2 04 64 <height> <age> <gender> <sum> AA and
 * answers 02 D0 01 <0 ok / 1 bad sum> <sum> AA. A weighing (weigh) sends the temporary weight
 * 02 D6 ... <kg*10 BE at 3-4>, and, when body values are given, the 21-byte fat frame
 * 02 D2 0F weight fat water bone muscle calorie BMI (x10, BE) visceral*10 bodyAge*10 <sum> AA, split
 * into a 20-byte and a 1-byte notification and repeated (at most 3 times) until the app acks it with
 * 02 E0 01 00 E3 AA. The BMI is computed from the weight and the height of the last user frame.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

public class StandInScale extends BlePeripheral {
    public static final UUID SERVICE = uuid("fff0");
    public static final UUID DATA = uuid("fff6");

    /** Body values of a weighing with the fat measurement (percent, kg, level, kcal, years). */
    public static class Body {
        public float fat, water, bone, muscle, visceral, calorie, bodyAge;

        public Body(float fat, float water, float bone, float muscle, float visceral, float calorie, float bodyAge) {
            this.fat = fat;
            this.water = water;
            this.bone = bone;
            this.muscle = muscle;
            this.visceral = visceral;
            this.calorie = calorie;
            this.bodyAge = bodyAge;
        }
    }

    /** The user of the last valid user frame: height cm, age, gender. */
    public volatile int height, age, gender = -1;
    private volatile boolean acked;

    public StandInScale(String mac) {
        super(mac, "FSRK-FRK-001");
        service(SERVICE, DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    protected byte[] scanRecord() {
        byte[] name = "FSRK-FRK-001".getBytes();
        byte[] r = new byte[31];
        r[0] = (byte) (name.length + 1);
        r[1] = 0x09;
        System.arraycopy(name, 0, r, 2, name.length);
        return r;
    }

    protected void onWrite(UUID c, byte[] v) {
        if (v.length == 9 && v[1] == (byte) 0xE2) {
            byte[] copy = Arrays.copyOf(v, 9);
            copy[7] = 0;
            copy[8] = 0;
            boolean ok = sum(copy, 9) == v[7];
            if (ok) {
                height = v[4] & 0xFF;
                age = v[5] & 0xFF;
                gender = v[6];
            }
            byte[] reply = { 2, (byte) 0xD0, 1, (byte) (ok ? 0 : 1), 0, (byte) 0xAA };
            reply[4] = sum(reply, 4);
            characteristic(DATA).setValue(reply);
            send(DATA, reply);
        } else if (v.length >= 4 && v[1] == (byte) 0xE0) {
            acked = true;
        }
    }

    /** One weighing of kg; body null = the scale measures the weight only (no bare feet). */
    public void weigh(final float kg, final Body body) {
        acked = false;
        send(DATA, weightFrame(kg * 0.98f));
        send(DATA, weightFrame(kg));
        if (body == null) {
            return;
        }
        final byte[] frame = fatFrame(kg, body);
        for (int i = 0; i < 3; i++) {
            later(new Runnable() {
                public void run() {
                    if (!acked) {
                        send(DATA, Arrays.copyOf(frame, 20));
                        send(DATA, new byte[] { frame[20] });
                    }
                }
            }, 50);
        }
    }

    private byte[] weightFrame(float kg) {
        byte[] f = new byte[8];
        f[0] = 2;
        f[1] = (byte) 0xD6;
        f[2] = 3;
        put(f, 3, kg);
        f[6] = sum(f, 6);
        f[7] = (byte) 0xAA;
        return f;
    }

    byte[] fatFrame(float kg, Body b) {
        float m = height / 100f;
        float bmi = height == 0 ? 0 : kg / (m * m);
        byte[] f = new byte[21];
        f[0] = 2;
        f[1] = (byte) 0xD2;
        f[2] = 0x0F;
        put(f, 3, kg);
        put(f, 5, b.fat);
        put(f, 7, b.water);
        put(f, 9, b.bone);
        put(f, 11, b.muscle);
        put(f, 13, b.calorie);
        put(f, 15, bmi);
        f[17] = (byte) Math.round(b.visceral * 10);
        f[18] = (byte) Math.round(b.bodyAge * 10);
        f[19] = sum(f, 19);
        f[20] = (byte) 0xAA;
        return f;
    }

    private static void put(byte[] f, int at, float value) {
        int v = Math.round(value * 10);
        f[at] = (byte) (v >> 8);
        f[at + 1] = (byte) v;
    }

    private static byte sum(byte[] f, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            s += f[i] & 0xFF;
        }
        return (byte) s;
    }
}
