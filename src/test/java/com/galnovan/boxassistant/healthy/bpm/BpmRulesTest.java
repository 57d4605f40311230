/*
 * Feeds raw bytes straight into the parsing code without a connection. The first test passes an
 * advert to iBeaconClass.fromScanData and changes single bytes, checking oad_type and oad_softNo.
 * The second test sends packets to BluetoothLeClass.display_data with a proxy listener that
 * records each callback's name and arguments. It then compares the whole recorded sequence, so
 * packets that raise no callback are checked as well.
 */
package com.galnovan.boxassistant.healthy.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;
import com.galnovan.boxassistant.healthy.bpm.ble.Constant;
import com.galnovan.boxassistant.healthy.bpm.ble.OnBleListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The meter's advert (firmware word) and measurement packets as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class BpmRulesTest {

    @Test
    public void advertFirmwareWord() {
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E0:11:22:33:44:77");
        byte[] adv = { 2, 1, 6, 3, 3, 0x0D, 0x18, 3, (byte) 0xFF, 9, 0, 0, 0 };
        iBeaconClass.iBeacon b = iBeaconClass.fromScanData(meter, -50, adv);
        assertEquals('B', (char) b.oad_type);
        assertEquals(4, b.oad_softNo);
        // Changing only byte 9 from 9 to 10 switches oad_type from 'B' to 'A'.
        adv[9] = 10;
        assertEquals('A', (char) iBeaconClass.fromScanData(meter, -50, adv).oad_type);
        // With byte 8 zero no type is read at all, and oad_type is null rather than a character.
        adv[8] = 0;
        assertNull(iBeaconClass.fromScanData(meter, -50, adv).oad_type);
    }

    @Test
    public void measurementPackets() {
        final List<String> got = new ArrayList<String>();
        BluetoothLeClass ble = new BluetoothLeClass(RuntimeEnvironment.getApplication());
        // The proxy turns every OnBleListener call into a string such as "onAirPressure[300]",
        // keeping call order.
        ble.setModuleHandler((OnBleListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OnBleListener.class }, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                        got.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
                        return null;
                    }
                }));
        // 0x80 comes out as 128, not -128, so the byte is read unsigned.
        ble.display_data(null, new byte[] { 1, (byte) 0x80, 0, 82, 0, 70, 0 }, Constant.UUID_MAJOR_DATA);
        byte[] withId = { 1, 120, 0, 80, 0, 60, 0, 9, 0, 0, 0 };
        ble.display_data(null, withId, Constant.UUID_HERATRATE);
        // The same packet sent twice gives only one onFinalData[120, 80, 60], so the repeat is not
        // reported.
        ble.display_data(null, withId, Constant.UUID_HERATRATE);
        // 0x2C + 1 * 256 = 300, the value reported by onAirPressure.
        ble.display_data(null, new byte[] { 2, 0x2C, 1 }, Constant.UUID_MAJOR_DATA);
        // A packet on this other characteristic adds nothing to the recorded calls.
        ble.display_data(null, new byte[] { 1, 1, 0, 1, 0, 1, 0 }, "0000fff6-0000-1000-8000-00805f9b34fb");
        ble.display_data(null, new byte[] { 0x20, 77, 1, 0, 2, 0, 0, 0, 0, (byte) 0xC4, 9, 0, 0 }, Constant.UUID_MAJOR_DATA);
        assertEquals("[onFinalData[128, 82, 70], onFinalData[120, 80, 60], onAirPressure[300], "
                + "onBatteryData[77, true, false, 0, 25.0, 0]]", got.toString());
    }
}
