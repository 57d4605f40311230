/*
 * Drives pairing and reconnection with a StandInBracelet and a bound BLEServer. With no MAC saved,
 * opening SmartBraceletMainActivity must start DeviceMatchActivity. Picking its single listed
 * device must finish that screen, connect, and save the MAC. The bracelet then disappears and
 * advertises again, and the server must reconnect by itself. It disappears once more and the
 * service is destroyed while scanning, which must end the service's looper thread and leave no LE
 * scan callbacks.
 */
package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.device.DeviceMatchActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.StandInBracelet;

/** With no bracelet saved, the scan opens DeviceMatchActivity; the picked one is saved, and later scans reconnect to it. */
public class BraceletPairTest extends HealthyTestBase {

    @Test
    public void pairSavesTheBraceletAndReconnectsToIt() throws Exception {
        final StandInBracelet bracelet = new StandInBracelet("D0:11:22:33:44:66", 80);
        device = bracelet.advertise();
        final BLEServer server = bindable(BLEServer.class);
        Robolectric.buildActivity(SmartBraceletMainActivity.class).setup();
        final Intent[] next = new Intent[1];
        // Other started intents are read and dropped; only the DeviceMatchActivity intent ends the
        // wait.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && i.getComponent().getClassName().equals(DeviceMatchActivity.class.getName())) {
                    next[0] = i;
                }
                return next[0] != null;
            }
        }));
        final Activity match = Robolectric.buildActivity(DeviceMatchActivity.class, next[0]).setup().get();
        final ListView list = (ListView) match.findViewById(R.id.device_list);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        // Passes the row's child view with position 0 so the screen's click handler gets a real
        // item view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold together, because the screen finishing alone does not prove the
                // connection was made.
                return match.isFinishing() && bracelet.isConnected();
            }
        }));
        assertEquals("D0:11:22:33:44:66", match.getSharedPreferences("BraceletInfo", 0).getString("mac", null));

        bracelet.goAway();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.getBleCallback().getBConnected();
            }
        }));
        // No list is shown this time; reconnecting relies only on the MAC saved above.
        bracelet.advertise();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getBleCallback().getBConnected() && bracelet.isConnected();
            }
        }));

        // stopped while it scans for the bracelet again: the scan and the service's thread end
        bracelet.goAway();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.getBleCallback().getBConnected();
            }
        }));
        server.onDestroy();
        // Reads the private looper field to get the service's worker thread, which must have
        // exited.
        final Thread serviceThread = ((Looper) ReflectionHelpers.getField(server, "mServiceLooper")).getThread();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks both together because the scan is started from the service thread; either
                // one still running would fail the test.
                return !serviceThread.isAlive() && shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
            }
        }));
    }
}
