package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.StandInBracelet;

/** A paired bracelet (saved MAC) in range and the bracelet screen open until its first sync has finished. */
public abstract class BraceletTestBase extends HealthyTestBase {
    protected StandInBracelet bracelet;
    protected BLEServer server;
    protected Activity main;

    protected void openSynced(long clockOffset) throws Exception {
        // commit writes synchronously, so the MAC is saved before the activity below starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("BraceletInfo", 0).edit()
                .putString("mac", "D0:11:22:33:44:66").commit();
        bracelet = new StandInBracelet("D0:11:22:33:44:66", 90);
        bracelet.steps = 3000;
        bracelet.clockOffset = clockOffset;
        device = bracelet.advertise();
        server = bindable(BLEServer.class);
        main = Robolectric.buildActivity(SmartBraceletMainActivity.class).setup().get();
        // Asserting here makes a sync that never finishes fail in setup rather than later in the
        // test.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(main, main.getString(R.string.syn_data_finished));
            }
        }));
    }
}
