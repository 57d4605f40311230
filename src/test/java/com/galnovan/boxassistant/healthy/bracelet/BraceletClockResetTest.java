package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** After the sync the bracelet's clock, two hours off, is set to the phone's; reset to defaults clears the bracelet. */
public class BraceletClockResetTest extends BraceletTestBase {

    @Test
    public void clockIsSetAndResetClearsTheBracelet() throws Exception {
        openSynced(-2 * 3600 * 1000L);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(bracelet.clockOffset) < 2000;
            }
        }));
        assertTrue(server.getBleCallback().resetToDefault());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bracelet.resets == 1;
            }
        }));
        assertEquals(0, bracelet.steps);
    }
}
