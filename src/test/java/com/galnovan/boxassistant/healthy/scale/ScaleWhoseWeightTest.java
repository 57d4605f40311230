package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleManager;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.ble.StandInScale;
import stubs.cloud.CloudAccounts;

/** Weighing, weight-only branch: a weight near another member's last one (from the cloud) asks whose it is, and is saved once for that member. */
public class ScaleWhoseWeightTest extends HealthyTestBase {

    @Test
    public void weightOnlyCloseToAnotherMemberAsksWhoseItIs() throws Exception {
        // The member is returned so the test can watch its weightDataList, which the page fills
        // from the cloud and then from the scale.
        final Account bob = bobAndLastWeights();
        final StandInScale scale = new StandInScale("C0:11:22:33:44:55");
        device = scale.advertise();
        final Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        // Waits until the page has sent the height 170 to the scale and the member's single cloud
        // record has loaded. Weighing earlier would run the closeness check without the member's
        // last weight.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scale.height == 170 && bob.weightDataList.size() == 1;
            }
        }));
        // 79.5 is 0.5 from the member's 80.0 and 19.5 from the account's own 60.0, so the weight
        // is near the member's.
        scale.weigh(79.5f, null);
        assertTrue(waitText(a, R.id.scale_weight_txt, "79.5"));
        // Advances the main looper's clock 5 s, so work the page posted with a delay, such as the
        // question dialog, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("这是bob的体重么?", shadowOf(d).getMessage().toString());
        // The positive answer gives the weight to the member named in the message.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new record goes in at index 0, ahead of the cloud record.
        assertEquals(2, bob.weightDataList.size());
        assertEquals(79.5f, bob.weightDataList.get(0).getWeight(), 0.01f);
        // BMI uses the member's height of 180: 79.5 / (1.80 × 1.80) = 79.5 / 3.24 ≈ 24.54, which
        // is within 0.01 of 24.5.
        assertEquals(24.5f, bob.weightDataList.get(0).getBmi(), 0.01f);
        // The account's own list still holds only its cloud record, so the weight was saved once
        // and only for the member.
        assertEquals(1, alice.weightDataList.size());
    }

    /** The members' last weights, answered while the page opens (a slow network), leave the page's own weight (alice's) shown. */
    @Test
    public void membersLastWeightsLeaveThePagesOwnWeight() throws Exception {
        bobAndLastWeights();
        // Released only after the page is built, so the first query's answer is held up until
        // then.
        final CountDownLatch open = new CountDownLatch(1);
        // Counts both queries' answers, the held one and the one sent after the page opens.
        final CountDownLatch answered = new CountDownLatch(2);
        RemoteProcessListener l = new RemoteProcessListener() {
            public void onProcessStatus(int type, int auth, int status, Object result) {
                try {
                    // Blocks the answering thread for up to 15 s. This is what makes the first
                    // reply arrive late.
                    open.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                answered.countDown();
            }
        };
        // This query is sent before the page exists; its reply waits on the open latch.
        CloudCommunicateManager.getInstance().queryDevice(alice, new Device(), "", l);
        Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        open.countDown();
        // A second query is sent after the page is up, so one answer comes in on either side of
        // the page opening.
        CloudCommunicateManager.getInstance().queryDevice(alice, new Device(), "", l);
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The account's own cloud record is 60.0. Had a member's answer replaced it, the text
        // would show 80.0.
        assertEquals("60.0 千克", text(a, R.id.scale_weight_txt));
    }

    /** Member bob (role 2) of alice, the known scale, and one cloud record each: alice 60.0, bob 80.0. */
    private Account bobAndLastWeights() throws Exception {
        // Role 2 matches the genId of the second cloud record below.
        Account bob = new Account();
        bob.role = 2;
        bob.roleName = "bob";
        bob.height = 180;
        alice.famillyList.add(bob);
        BTScaleDevice known = new BTScaleDevice();
        known.setMac("C0:11:22:33:44:55");
        known.stamp = "fatscale-C01122334455";
        BTScaleManager.getInstance().setmCurrentScale(known);
        // Each pair is {genId, weight in tenths}: 600 stands for 60.0 and 800 for 80.0. Both
        // records share one stamp, time and height, and differ only in owner id and weight.
        for (int[] r : new int[][] { { 1, 600 }, { 2, 800 } }) {
            CloudAccounts.of(standIns.cloud).addDeviceData("alice", new JSONObject().put("eqptType", "fatscale")
                    .put("eqptStamp", known.stamp).put("genId", r[0]).put("genTime", "2024-01-01 08:00:00")
                    .put("infos", "{\"weight\":" + r[1] + ",\"height\":1700,\"bmi\":0,\"water\":0,"
                            + "\"bone\":0,\"muscle\":0,\"visceralFat\":0,\"fat\":0,\"calorie\":0,\"bodyAge\":0}"));
        }
        // The member has no weights yet; the test waits for its single cloud record to load.
        return bob;
    }
}
