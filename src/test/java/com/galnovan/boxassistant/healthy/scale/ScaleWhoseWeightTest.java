package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.mainmenu.Account;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.ble.StandInScale;

/** L job 2, weight-only branch: a weight near another member's last one asks whose it is, and is saved once for that member. */
public class ScaleWhoseWeightTest extends HealthyTestBase {

    @Test
    public void weightOnlyCloseToAnotherMemberAsksWhoseItIs() throws Exception {
        alice.weightDataList.add(result(60f));
        Account bob = new Account();
        bob.role = 2;
        bob.roleName = "bob";
        bob.height = 180;
        bob.weightDataList.add(result(80f));
        alice.famillyList.add(bob);
        final StandInScale scale = new StandInScale("C0:11:22:33:44:55");
        device = scale.advertise();
        final Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scale.height == 170;
            }
        }));
        scale.weigh(79.5f, null);
        assertTrue(waitText(a, R.id.scale_weight_txt, "79.5"));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("这是bob的体重么?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bob.weightDataList.size());
        assertEquals(79.5f, bob.weightDataList.get(0).getWeight(), 0.01f);
        assertEquals(24.5f, bob.weightDataList.get(0).getBmi(), 0.01f);
        assertEquals(1, alice.weightDataList.size());
    }

    private static ScaleResult result(float kg) {
        ScaleResult r = new ScaleResult();
        r.setWeight(kg);
        r.setScaleTime("2024-01-01 08:00:00");
        return r;
    }
}
