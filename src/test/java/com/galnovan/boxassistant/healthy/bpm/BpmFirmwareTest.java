/*
 * Walks the firmware-update path end to end with a StandInBpm on firmware 4. The meter screen is
 * opened through a real search and connect, and its update dialog is accepted.
 * ShowUpdateInfoActivity must show V4.0.0 against V5.0.0, and its update button must switch the
 * meter's image to 'A'. A second search and connect must then open UpdateFwActivity instead of the
 * meter screen. connectFromSearch is shared by both connects and returns the first non-service
 * screen started after the pick.
 */
package com.galnovan.boxassistant.healthy.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bpm.ble.BleService;
import com.galnovan.boxassistant.healthy.bpm.updateFw.ShowUpdateInfoActivity;
import com.galnovan.boxassistant.healthy.bpm.updateFw.UpdateFwActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StandInBpm;

/**
 * A meter with firmware B v4 meets the asset's B v5: the meter screen offers the update, the update
 * screen sends command 1, the meter restarts in its update image and, found again, opens UpdateFwActivity.
 */
public class BpmFirmwareTest extends HealthyTestBase {

    @Test
    public void newerAssetLeadsToTheUpdateCommandAndUpdateScreen() throws Exception {
        final StandInBpm meter = new StandInBpm("E0:11:22:33:44:77", "BPM-01", 4);
        device = meter.advertise();
        Robolectric.buildActivity(MainActivity.class, connectFromSearch()).setup();
        // The update offer appears only after the service has connected and read the meter's
        // firmware, so the test polls for any dialog.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the ShowUpdateInfoActivity intent is queued before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowUpdateInfoActivity.class.getName(), show.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(ShowUpdateInfoActivity.class, show).setup().get();
        assertEquals("当前血压计固件版本:V4.0.0\n最新血压计固件版本:V5.0.0", text(info, R.id.update_info));
        ((Button) info.findViewById(R.id.button_update)).performClick();
        // The button sends the update command; the meter restarting into image 'A' is the sign
        // that the command was received.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return meter.image == 'A';
            }
        }));

        // The meter now advertises its update image, so picking it again must lead to the update
        // screen rather than MainActivity.
        Intent next = connectFromSearch();
        assertEquals(UpdateFwActivity.class.getName(), next.getComponent().getClassName());
        Activity update = Robolectric.buildActivity(UpdateFwActivity.class, next).setup().get();
        // Checked with endsWith because only the version lines at the end of the text are fixed.
        assertTrue(text(update, R.id.update_info).endsWith("当前血压计固件:V4.0.0\n升级固件:V5.0.0"));
    }

    /** Picks the meter on the search screen and returns the screen it opens once connected. */
    private Intent connectFromSearch() throws Exception {
        final Activity search = Robolectric.buildActivity(BPMSearchActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.discovery_list);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }));
        // Picks row 0, the only row; no child view is passed, so the click relies on position
        // alone.
        list.performItemClick(null, 0, 0);
        // A one-slot array lets the anonymous Callable hand the found intent back to this method.
        final Intent[] next = new Intent[1];
        // Each poll takes one started intent and discards any that is for BleService. The search
        // starts that service while connecting, so the first other intent is the screen opened
        // once connected.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null && !next[0].getComponent().getClassName().equals(BleService.class.getName());
            }
        }));
        return next[0];
    }
}
