/*
 * Checks how LocalDatabaseManager loads, lists, rewrites and trims its text store at
 * MonitorData/monitor_data.txt. The first test writes two readings as if an earlier run had saved
 * them, waits for the singleton to load them, and checks MainActivity's list and high-pressure
 * label. It then writes a longer file followed by a short one. The second test writes 650 readings
 * with unsaved_index 640 and adds one reading to a new instance. It then checks that a restarted
 * instance keeps 600 readings and 11 pending uploads.
 */
package com.galnovan.boxassistant.healthy.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Readings stored by an earlier run are loaded and listed, newest first; the store rewrites its file whole. */
public class BpmHistoryTest extends HealthyTestBase {

    @Test
    public void storedReadingsSurviveARestartAndAreListed() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MonitorData");
        dir.mkdirs();
        File store = new File(dir, "monitor_data.txt");
        FileWriter w = new FileWriter(store);
        // Each monitor_data line holds date, time, a 0, then high, low and pulse; the list text
        // "135/88 mmHg   72" below shows that order.
        w.write("id E0:11:22:33:44:77\nautojump false\nunsaved_index 0\n"
                + "monitor_data 2024-05-01 08:00:00 0 121 79 66 0.0 0.0 0\n"
                + "monitor_data 2024-05-02 08:00:00 0 135 88 72 0.0 0.0 0\n");
        w.close();
        final LocalDatabaseManager db = LocalDatabaseManager.getInstance();
        // Loading happens off the calling thread, so the test polls until both readings are
        // present.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getDataList().size() == 2;
            }
        }));
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter list = ((ListView) a.findViewById(R.id.bpm_main_list)).getAdapter();
        assertEquals(2, list.getCount());
        // The 2024-05-02 reading is at index 0 although the file lists it second, so the list is
        // newest first.
        assertTrue(list.getItem(0).toString().startsWith("2024-05-02 08:00:00   135/88 mmHg   72"));
        assertTrue(text(a, R.id.bpm_main_high).endsWith(" 135 mmHg"));

        // Writes a longer copy first, so the short write that follows could only give a 15-byte
        // file if the old content is dropped.
        String longer = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8) + "monitor_data x\n";
        db.writeFile(store.getPath(), longer.getBytes(), longer.length());
        // 15 is the byte length of "autojump false\n": 14 characters plus the newline.
        db.writeFile(store.getPath(), "autojump false\n".getBytes(), 15);
        assertEquals("autojump false\n", new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
    }

    /** A store past 600 readings keeps its newest ones; a reading taken while it loads and those not yet uploaded stay pending after a restart. */
    @Test
    public void pendingReadingsSurviveTheTrimOfALongStore() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MonitorData");
        dir.mkdirs();
        StringBuilder lines = new StringBuilder("autojump false\nunsaved_index 640\n");
        for (int i = 0; i < 650; i++) {
            // Reading i is timed on day 1 + i/60 at hour i/60, minute i%60. For example, i = 649
            // gives 2024-05-11 10:49:00, so later lines are always later times.
            lines.append(String.format("monitor_data 2024-05-%02d %02d:%02d:00 0 120 80 70 0.0 0.0 0\n", 1 + i / 60, i / 60, i % 60));
        }
        FileWriter w = new FileWriter(new File(dir, "monitor_data.txt"));
        w.write(lines.toString());
        w.close();
        // A new instance, not the singleton, so this load starts from the file just written.
        final LocalDatabaseManager db = new LocalDatabaseManager();
        MonitorData reading = new MonitorData();
        reading.time = "2024-06-01 08:00:00";
        reading.high_pressure = 130;
        // The reading is added straight after construction, while the load may still be running;
        // 651 shows it is kept alongside all 650 loaded readings.
        db.addMonitorData(reading);
        assertEquals(651, db.getDataList().size());
        final File store = new File(dir, "monitor_data.txt");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Unset low pressure and pulse are written as 0, so the appended line ends "130 0
                // 0 0.0 0.0 0".
                return new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).endsWith("2024-06-01 08:00:00 0 130 0 0 0.0 0.0 0\n");
            }
        }));
        final LocalDatabaseManager restarted = new LocalDatabaseManager();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 651 readings go over the 600 limit, so the restarted instance keeps 600.
                return restarted.getDataList().size() == 600;
            }
        }));
        // The 10 readings from unsaved_index 640 to 649 plus the new one give 11 pending, and the
        // new one is last at index 10.
        assertEquals(11, restarted.getUpdateList().size());
        assertEquals("2024-06-01 08:00:00", restarted.getUpdateList().get(10).time);
    }
}
