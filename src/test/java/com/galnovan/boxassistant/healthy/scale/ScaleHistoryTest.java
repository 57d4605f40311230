package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleManager;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.CloudAccounts;

/** Year and month history of the cloud records, a tapped point's details, the no-data message. */
public class ScaleHistoryTest extends HealthyTestBase {
    /**
     * Read once when the class loads, so the seeded records are dated in the year the history
     * screen shows.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void historyChartYearMonthDetailAndNoData() throws Exception {
        BTScaleDevice scale = new BTScaleDevice();
        scale.setMac("C0:11:22:33:44:55");
        // Every record seeded below carries this stamp as its eqptStamp.
        scale.stamp = "fatscale-C01122334455";
        BTScaleManager.getInstance().setmCurrentScale(scale);
        CloudAccounts cloud = CloudAccounts.of(standIns.cloud);
        // Each pair is a month-day and a weight in tenths of a kilogram, so 640 is 64.0 kg; bmi
        // 225 is likewise in tenths and shows as 22.5.
        for (String[] r : new String[][] { { "01-10", "640" }, { "01-20", "650" }, { "02-05", "660" } }) {
            cloud.addDeviceData("alice", new JSONObject().put("eqptType", "fatscale").put("eqptStamp", scale.stamp)
                    .put("genId", 1).put("genTime", YEAR + "-" + r[0] + " 08:00:00")
                    .put("infos", "{\"weight\":" + r[1] + ",\"height\":1700,\"bmi\":225,\"water\":0,\"bone\":0,"
                            + "\"muscle\":0,\"visceralFat\":0,\"fat\":0,\"calorie\":0,\"bodyAge\":0}"));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScaleMainFragActivity.class).putExtra("jumpInScaleHistory", true);
        final Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class, i).setup().visible().get();
        final LineChart chart = (LineChart) a.findViewById(R.id.weight_chart);
        final Spinner month = (Spinner) a.findViewById(R.id.scale_spinner_month);
        // split yields one more piece than there are occurrences unless the log ends with the
        // name, so this waits for roughly three or more queryEqptData calls; its result is not
        // asserted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIns.cloud.log.toString().split("queryEqptData").length > 3;
            }
        });
        // Item 0 covers all three records; item 1 covers only the two January ones.
        month.setSelection(0);
        assertTrue(points(chart, 3));
        tapUntilDialog(chart);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every record has bmi 225, so whichever point was tapped, its dialog must list BMI:22.5.
        assertTrue(Arrays.toString(shadowOf(d).getItems()).contains("BMI:22.5"));

        month.setSelection(1);
        assertTrue(points(chart, 2));
        // Index 12 is the last month, where no record falls, so the chart is left empty.
        month.setSelection(12);
        assertTrue(points(chart, 0));
        // These fields are read by reflection to check the title and description an empty chart
        // shows.
        assertEquals("Oh,抱歉", ReflectionHelpers.getField(chart, "mNoDataText"));
        assertEquals("还未上传任何记录，赶紧上秤去秤秤吧", ReflectionHelpers.getField(chart, "mNoDataTextDescription"));
    }

    /**
     * Polls until the chart has data and its first data set holds exactly n entries, then returns
     * waitFor's result for the caller to assert.
     */
    private static boolean points(final LineChart chart, final int n) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == n;
            }
        });
    }

    /**
     * Sends a down then an up at each x along the chart's vertical middle, stepping 4 pixels at a
     * time, and stops once any dialog exists. No point's position is known, so the sweep finds one
     * by trying; the final assert fails the test if no tap opened a dialog.
     */
    private static void tapUntilDialog(LineChart chart) {
        for (int x = 0; x < chart.getWidth() && ShadowDialog.getLatestDialog() == null; x += 4) {
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                long t = SystemClock.uptimeMillis();
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, chart.getHeight() / 2f, 0));
            }
        }
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
