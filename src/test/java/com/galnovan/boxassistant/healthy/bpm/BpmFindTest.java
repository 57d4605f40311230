/*
 * Drives BPMSearchActivity against an advertising StandInBpm and checks the scanned entry's
 * address, name and firmware number. The test then stops the advert and stores one reading. With
 * nothing found and a reading stored, 15 s of main-looper time must start MainActivity. A second
 * test removes Bluetooth from the phone and checks that BleService can be created and destroyed.
 */
package com.galnovan.boxassistant.healthy.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bpm.ble.BleService;
import com.galnovan.boxassistant.healthy.bpm.ble.BluetoothLeClass;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.StandInBpm;

/** The search screen lists an advertising meter; with none found in 15 s and readings stored, it opens the meter screen. */
public class BpmFindTest extends HealthyTestBase {

    @Test
    public void listsMetersAndGoesOnWithHistoryWhenNoneIsFound() throws Exception {
        // The third argument comes back as the scanned entry's oad_softNo, as asserted below.
        StandInBpm meter = new StandInBpm("E0:11:22:33:44:77", "BPM-01", 5);
        device = meter.advertise();
        Activity a = Robolectric.buildActivity(BPMSearchActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.discovery_list);
        // Scanning runs asynchronously, so the test polls until the adapter holds exactly one
        // entry.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        iBeaconClass.iBeacon found = ((LeDeviceListAdapter) list.getAdapter()).getDevice(0);
        assertEquals("E0:11:22:33:44:77", found.bluetoothAddress);
        assertEquals("BPM-01", found.name);
        assertEquals(5, found.oad_softNo);
        a.finish();

        // The second search finds nothing because the advert has stopped, and it has history
        // because of the stored reading, which is the case that leads on to the meter screen.
        meter.stopAdvertising();
        LocalDatabaseManager.getInstance().addMonitorData(new MonitorData("2024-05-01 08:00:00", 120, 80, 66));
        Robolectric.buildActivity(BPMSearchActivity.class).setup();
        // Empties the queue of started activities so that the intent read after the timeout can
        // only be the one the timeout started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        // Advances main-looper time by 15 s, enough for the search to give up and move on.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** On a phone whose Bluetooth does not start, the meter service starts and stops without a crash. */
    @Test
    public void serviceStopsOnAPhoneWithoutBluetooth() {
        // Clearing the cached static device and removing BLUETOOTH_SERVICE makes the service start
        // as if the phone had no Bluetooth; the test passes if create and destroy throw nothing.
        ReflectionHelpers.setStaticField(BluetoothLeClass.class, "mBluetoothLeDevice", null);
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext()))
                .removeSystemService(Context.BLUETOOTH_SERVICE);
        Robolectric.buildService(BleService.class).create().destroy();
    }
}
