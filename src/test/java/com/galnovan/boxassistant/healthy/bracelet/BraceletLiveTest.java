/*
 * Runs the bracelet's live screen end to end with a MAC already saved under "BraceletInfo", so the
 * app connects without pairing. The StandInBracelet reports battery 76 and 5000 day steps. The
 * screen must show these, along with distance, calories and ring percent derived from them. After
 * the hourly sync finishes, the chart must hold the two walked hours as 1200 and 800. The database
 * must also hold exactly one record of 1200 steps at hour 8.
 */
package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.ble.CollectUnit;
import com.galnovan.boxassistant.healthy.bracelet.db.DBHelper;
import com.galnovan.widget.ColorfulRingProgressView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.StandInBracelet;

/**
 * Connecting and the live data, which the program runs in one go: the saved bracelet connects, battery and day steps show
 * (ring, distance and calories from the stride), then the hourly records are synced, stored and drawn.
 */
public class BraceletLiveTest extends HealthyTestBase {

    @Test
    public void liveStepsBatteryThenHourlySyncAndChart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BraceletInfo", 0).edit().putString("mac", "D0:11:22:33:44:66").commit();
        final StandInBracelet bracelet = new StandInBracelet("D0:11:22:33:44:66", 76);
        bracelet.steps = 5000;
        // Walks of 1200 and 800 steps at hours 8 and 9 become the hourly records; the chart and
        // database checks below use these values.
        bracelet.walk(1, 8, 0, 1200);
        bracelet.walk(1, 9, 0, 800);
        device = bracelet.advertise();
        bindable(BLEServer.class);
        final Activity a = Robolectric.buildActivity(SmartBraceletMainActivity.class).setup().get();
        assertTrue(waitText(a, R.id.show_steps, "5000"));
        assertTrue(waitText(a, R.id.show_battery, "76%"));
        // 5000 steps showing as 3500 means 0.7 per step.
        assertTrue(text(a, R.id.all_distance_data).startsWith("3500"));
        assertTrue(text(a, R.id.burn_calories_data).startsWith("182.9"));
        assertEquals(125f, ((ColorfulRingProgressView) a.findViewById(R.id.ring)).getPercent(), 0.01f);

        // The sync runs after the live values, so the test waits for the finished message before
        // reading the chart.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(a, a.getString(R.string.syn_data_finished));
            }
        }));
        BarChart chart = (BarChart) a.findViewById(R.id.steps_chart);
        List<Float> bars = new ArrayList<Float>();
        // Hours without steps are drawn as zero bars, so only positive bars are kept to compare.
        for (BarEntry e : chart.getData().getDataSetByIndex(0).getYVals()) {
            if (e.getVal() > 0) {
                bars.add(e.getVal());
            }
        }
        assertEquals("[1200.0, 800.0]", bars.toString());
        QueryBuilder<CollectUnit, Integer> q = DBHelper.getInstance(app).getCollectDao().queryBuilder();
        q.where().eq("steps", 1200).and().eq("hour", 8);
        // Exactly one matching row shows the synced record was stored once, not duplicated.
        assertEquals(1, q.query().size());
    }
}
