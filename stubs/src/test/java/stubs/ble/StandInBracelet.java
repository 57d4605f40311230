/*
 * Stand-in BLE bracelet "Smart Bracelet": advertises FFF0 at scan-record bytes
 * 5-6; service FFF0 (write FFF2, notify FFF1), service 180F (battery 2A19). Frames both ways are
 * [cmd][len][payload][XOR(payload)], replies cmd|0x20 (ok), sent in 20-byte notifications. It keeps
 * steps, battery, the hourly step/sleep records per date, its clock (an offset from the phone's) and
 * the personal info the phone sets, and answers from them: 89 time, C2 set time, C6 08 day total
 * (steps, calories from weight and stride, distance), C4 hourly curve (18 words a hour: mode<<14 |
 * steps; hours still to come are FFFF), 83 personal info, 87 reset to defaults, 8C password.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInBracelet extends BlePeripheral {
    public static final UUID SERVICE = uuid("fff0");
    public static final UUID WRITE = uuid("fff2");
    public static final UUID NOTIFY = uuid("fff1");
    public static final UUID BATTERY = uuid("2a19");

    public volatile int steps;
    /** Clock offset from the phone's, ms; set by the phone's C2. */
    public volatile long clockOffset;
    /** Personal info of the last 83 frame: gender, height, weight, stride (0 until set). */
    public volatile int gender, height, weight, stride;
    public volatile int resets;
    /** "yyyyMMddHH" -> {mode, steps}. */
    private final Map<String, int[]> hours = new ConcurrentHashMap<String, int[]>();
    private ByteArrayOutputStream frame;
    private int need;

    public StandInBracelet(String mac, int battery) {
        super(mac, "Smart Bracelet");
        service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(uuid("180f"), BATTERY, BluetoothGattCharacteristic.PROPERTY_READ);
        setBattery(battery);
    }

    public void setBattery(int percent) {
        characteristic(BATTERY).setValue(new byte[] { (byte) percent });
    }

    /** Records steps (mode 0) or sleep movement (mode 1) in the hour daysAgo days back; adds to the day total. */
    public void walk(int daysAgo, int hour, int mode, int count) {
        Calendar c = now();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        hours.put(String.format("%1$tY%1$tm%1$td%1$tH", c), new int[] { mode, count });
        if (daysAgo == 0 && mode == 0) {
            steps += count;
        }
    }

    public Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    protected byte[] scanRecord() {
        byte[] r = new byte[31];
        byte[] head = { 2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, 15, 9 };
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy("Smart Bracelet".getBytes(), 0, r, 9, 14);
        return r;
    }

    protected void onWrite(UUID c, byte[] v) {
        if (frame == null) {
            frame = new ByteArrayOutputStream();
            need = (v[1] & 0xFF) + 3;
        }
        frame.write(v, 0, Math.min(v.length, need - frame.size()));
        if (frame.size() < need) {
            return;
        }
        byte[] f = frame.toByteArray();
        frame = null;
        if (xor(f, 2, f.length - 1) != f[f.length - 1]) {
            reply(f[0] & 0x1F);
            return;
        }
        answer(f);
    }

    private void answer(byte[] f) {
        Calendar t = now();
        switch (f[0] & 0xFF) {
        case 0x89:
            reply(0x29, t.get(Calendar.YEAR) - 2000, t.get(Calendar.MONTH) + 1, t.get(Calendar.DATE),
                    t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND), weekday(t));
            break;
        case 0xC2:
            Calendar set = Calendar.getInstance();
            set.set(2000 + f[2], f[3] - 1, f[4], f[5], f[6], f[7]);
            clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            reply(0x22, 1, 2, 3, 4);
            break;
        case 0xC6:
            int kcal = Math.round(weight * (stride * steps / 100000f) * 1.036f);
            reply(0x26, steps >> 16, steps >> 8, steps, kcal >> 16, kcal >> 8, kcal, 0, (stride * steps / 100) >> 8,
                    stride * steps / 100);
            break;
        case 0xC4:
            curve(f[2], f[3], f[4]);
            break;
        case 0x83:
            gender = f[35];
            height = f[36] & 0xFF;
            weight = f[37] & 0xFF;
            stride = f[38] & 0xFF;
            reply(0x23);
            break;
        case 0x87:
            resets++;
            steps = 0;
            hours.clear();
            gender = height = weight = stride = 0;
            reply(0x27);
            break;
        case 0x8C:
            reply(0x2C, 1, 2, 3, 4);
            break;
        default:
            reply(f[0] & 0x1F);
        }
    }

    /** Hours begin..begin+n of the latest date whose weekday (1 Mon..7 Sun) is wd. */
    private void curve(int wd, int begin, int n) {
        Calendar d = now();
        while (weekday(d) != wd) {
            d.add(Calendar.DATE, -1);
        }
        int[] p = new int[4 + 36 * n];
        p[0] = d.get(Calendar.YEAR) - 2000;
        p[1] = d.get(Calendar.MONTH) + 1;
        p[2] = d.get(Calendar.DATE);
        p[3] = begin;
        for (int h = 0; h < n; h++) {
            d.set(Calendar.HOUR_OF_DAY, begin + h);
            int[] rec = hours.get(String.format("%1$tY%1$tm%1$td%1$tH", d));
            if (rec == null) {
                rec = new int[] { 0, d.after(now()) ? -1 : 0 };
            }
            for (int s = 0; s < 18; s++) {
                int w = rec[1] < 0 ? 0xFFFF : rec[0] << 14 | (rec[1] / 18 + (s == 0 ? rec[1] % 18 : 0));
                p[4 + 36 * h + 2 * s] = w >> 8;
                p[5 + 36 * h + 2 * s] = w;
            }
        }
        reply(0x24, p);
    }

    private static int weekday(Calendar c) {
        int w = c.get(Calendar.DAY_OF_WEEK) - 1;
        return w == 0 ? 7 : w;
    }

    private void reply(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[2 + i] = (byte) payload[i];
        }
        f[f.length - 1] = xor(f, 2, f.length - 1);
        for (int i = 0; i < f.length; i += 20) {
            send(NOTIFY, Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
        }
    }

    private static byte xor(byte[] f, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= f[i];
        }
        return x;
    }
}
