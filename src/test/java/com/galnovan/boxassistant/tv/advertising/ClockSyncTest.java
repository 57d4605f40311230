package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class ClockSyncTest extends AdTestBase {

    @Test
    public void adClockFollowsTheServerAtTheTestAddress() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The offset is the target time minus now, so the server's clock reads 2031-05-20 12:30
        // from this moment on.
        server.clockOffset = f.parse("2031-05-20 12:30").getTime() - System.currentTimeMillis();
        connect();
        waitFor("clock synced", () -> NetADClockSyncUtil.getInstance().getCurrentTime(true).get(Calendar.YEAR) == 2031);
        assertEquals("2031-05-20 12:30", f.format(NetADClockSyncUtil.getInstance().getCurrentTime(true).getTime()));
        assertTrue(standIns.cloud.log.toString(), standIns.cloud.log.contains("127.0.0.1 /as/advServiceAction.do?action=syncTime"));
    }
}
