/*
 * Checks the bracelet's hourly summing and two calculations without any device. The first test
 * feeds CollectUnit samples for one day into the StepsDataCollection singleton. It then checks the
 * hourly totals for each mode, the totals when asked again, and the totals after clearDatailList.
 * The second test checks computeCalorie for 1000 steps and XORSum.CheckDataValued on one valid
 * frame and one altered frame.
 */
package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.healthy.bracelet.ble.CollectUnit;
import com.galnovan.boxassistant.healthy.bracelet.ble.StepsDataCollection;
import com.galnovan.boxassistant.utils.XORSum;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hourly summing of the bracelet's records (steps, sleep, sports), the calorie estimate and the frame check. */
@RunWith(RobolectricTestRunner.class)
public class BraceletRulesTest {

    @Test
    public void hourlyRecordsAreSummedByMode() {
        // The context is set before the singleton is first fetched and loaded, since loading reads
        // local storage.
        StepsDataCollection.SetContext(RuntimeEnvironment.getApplication());
        StepsDataCollection c = StepsDataCollection.getInstance();
        c.loadDataFromLocal();
        // The asserts show mode 0 counts as steps, 1 as sleeps and 2 as sports, so hour 8 sums to
        // 150 steps, 7 sleeps and 30 sports.
        c.addCollectUnitData(unit(8, 0, 100));
        c.addCollectUnitData(unit(8, 0, 50));
        c.addCollectUnitData(unit(8, 1, 7));
        c.addCollectUnitData(unit(8, 2, 30));
        c.addCollectUnitData(unit(9, 0, 40));
        List<CollectUnit> hours = c.getStepsByHour();
        assertEquals(2, hours.size());
        assertEquals(150, hours.get(0).steps);
        assertEquals(7, hours.get(0).sleeps);
        assertEquals(30, hours.get(0).sports);
        assertEquals(40, hours.get(1).steps);
        // asked again (a resume) the samples are not counted twice; a later one for 8 o'clock adds to it
        hours = c.getStepsByHour();
        assertEquals(150, hours.get(0).steps);
        c.addCollectUnitData(unit(8, 0, 20));
        hours = c.getStepsByHour();
        assertEquals(170, hours.get(0).steps);
        assertEquals(7, hours.get(0).sleeps);

        // After the detail list is cleared, hour 9 goes from 40 to 45 steps, so earlier hourly
        // totals are kept.
        c.clearDatailList();
        c.addCollectUnitData(unit(9, 0, 5));
        c.addCollectUnitData(unit(9, 2, 10));
        hours = c.getStepsByHour();
        assertEquals(2, hours.size());
        assertEquals(45, hours.get(1).steps);
        assertEquals(10, hours.get(1).sports);
    }

    @Test
    public void calorieEstimateAndFrameCheck() {
        StepsDataCollection c = StepsDataCollection.getInstance();
        // 70 * 1000 * 6.53 * 80 / 1000000 = 36.568 for 1000 steps.
        assertEquals(70 * 1000 * 6.53 * 80 / 1000000, c.computeCalorie(1000), 0.001);
        // Here 1 ^ 2 ^ 4 = 7, the valid frame's last byte; the frame ending in 6 fails.
        assertTrue(XORSum.CheckDataValued(new byte[] { 0x26, 3, 1, 2, 4, 7 }));
        assertFalse(XORSum.CheckDataValued(new byte[] { 0x26, 3, 1, 2, 4, 6 }));
    }

    private static CollectUnit unit(int hour, int mode, int steps) {
        // Every sample is dated 2024-05-01, so all of them fall into the same day's hours.
        return new CollectUnit(2024, (byte) 5, (byte) 1, (byte) hour, (byte) mode, steps);
    }
}
