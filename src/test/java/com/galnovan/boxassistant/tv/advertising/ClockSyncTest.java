package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.utils.NetSourceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import stubs.cloud.AdServer;
import stubs.cloud.StandInCloud;

public class ClockSyncTest extends AdTestBase {

    @Test
    public void adClockFollowsTheServerAtTheTestAddress() throws Exception {
        System.setProperty(NetSourceUtil.TEST_PROPERTY, "true");
        StandInCloud testServer = new StandInCloud(10000).start();
        try {
            AdServer ads = AdServer.serve(testServer);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            ads.clockOffset = f.parse("2031-05-20 12:30").getTime() - System.currentTimeMillis();
            connect();
            waitFor("clock synced", () -> NetADClockSyncUtil.getInstance().getCurrentTime(true).get(Calendar.YEAR) == 2031);
            assertEquals("2031-05-20 12:30", f.format(NetADClockSyncUtil.getInstance().getCurrentTime(true).getTime()));
            assertTrue(testServer.log.toString(), testServer.log.get(0).startsWith("127.0.0.1 /as/advServiceAction.do"));
        } finally {
            testServer.stop();
            System.clearProperty(NetSourceUtil.TEST_PROPERTY);
        }
    }
}
