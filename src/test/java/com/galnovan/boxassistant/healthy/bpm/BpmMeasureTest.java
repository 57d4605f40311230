/*
 * Starts BleService directly with a StandInBpm advertising and waits for the service to open
 * MainActivity. The test then builds that screen from the service's own intent and waits for the
 * connected status. It has the meter measure 128/82 with pulse 70, checks the three labels, and
 * polls the store file for a line with those values.
 */
package com.galnovan.boxassistant.healthy.bpm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bpm.ble.BleService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.StandInBpm;

/** The meter service connects to the meter and opens the meter screen; a measurement is shown and stored. */
public class BpmMeasureTest extends HealthyTestBase {

    @Test
    public void measurementIsShownAndStored() throws Exception {
        final StandInBpm meter = new StandInBpm("E0:11:22:33:44:77", "BPM-01", 5);
        device = meter.advertise();
        // startCommand(0, 1) passes flags 0 and start id 1, which is what begins the service's
        // scan and connect.
        Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        final Intent[] next = new Intent[1];
        // Other started intents are read and dropped; only a MainActivity intent ends the wait.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    next[0] = i;
                }
                return next[0] != null;
            }
        }));
        final Activity a = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The measurement is sent only after the screen reports connected, otherwise it could
        // arrive before the service listens.
        assertTrue(waitText(a, R.id.bpm_main_status, a.getString(R.string.bpm_connected)));
        meter.measure(128, 82, 70);
        assertTrue(waitText(a, R.id.bpm_main_high, "128 mmHg"));
        assertTrue(text(a, R.id.bpm_main_low).endsWith("82 mmHg"));
        assertTrue(text(a, R.id.bpm_main_pulse).endsWith(" 70"));
        final File store = new File(a.getFilesDir(), "MonitorData/monitor_data.txt");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The pattern accepts any date and time and a signed number before "128 82 70";
                // (?s) lets .* cross the file's newlines.
                return store.exists() && new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)
                        .matches("(?s).*monitor_data \\S+ \\S+ -?\\d+ 128 82 70 .*");
            }
        }));
    }
}
