package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;

/** After the sync the bracelet's clock, two hours off, is set to the phone's, weekday too; reset to defaults clears the bracelet. */
public class BraceletClockResetTest extends BraceletTestBase {

    @Test
    public void clockIsSetAndResetClearsTheBracelet() throws Exception {
        openSynced(-2 * 3600 * 1000L);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(bracelet.clockOffset) < 2000;
            }
        }));
        // the frame that set it carries today's weekday, 1 Monday to 7 Sunday
        byte[] set = null;
        for (byte[] f : bracelet.written) {
            set = (f[0] & 0xFF) == 0xC2 ? f : set;
        }
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(weekday == 0 ? 7 : weekday, set[8]);
        assertTrue(server.getBleCallback().resetToDefault());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bracelet.resets == 1;
            }
        }));
        assertEquals(0, bracelet.steps);
    }
}
