/*
 * Checks that an account signed in earlier is restored once connectivity returns. The test logs in
 * through CloudCommunicateManager and saves a nickname and one member. It then takes the network
 * down, creates AppService and waits until no account is logged in. Next it wipes the local
 * account's nickname, house list and family list, brings the network back, and polls until they
 * are filled again. Both helpers idle the main looper so that queued broadcasts and callbacks run.
 */
package com.galnovan.boxassistant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galnovan.boxassistant.AppService;
import com.galnovan.boxassistant.mainmenu.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StandIns;
import stubs.cloud.CloudAccounts;

/** The remembered account signs in again by itself when the network comes back, and its data loads. */
@RunWith(RobolectricTestRunner.class)
public class AccountRestoreJobTest {

    /**
     * Polls c up to 500 times, 30 ms apart (about 15 s), idling the main looper after each sleep.
     * The final call to c decides pass or fail, so a condition that becomes true on the last idle
     * still passes.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", c.call());
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with Wi-Fi info that is CONNECTED
     * or DISCONNECTED, then broadcasts CONNECTIVITY_ACTION. It idles the looper so receivers see
     * the change before the method returns.
     */
    static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Availability stays true in both cases; only the detailed state and the connected flag
        // follow up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastAccountSignsInAgainWhenTheNetworkComesBack() throws Exception {
        // Started before any cloud call and stopped in finally, so a failed assertion still stops
        // it.
        StandIns s = StandIns.start();
        try {
            CloudAccounts cloud = CloudAccounts.of(s.cloud);
            cloud.addAccount("nina", "pass123", "13200000013");
            CloudCommunicateManager ccm = CloudCommunicateManager.getInstance();
            ccm.login("nina", "pass123");
            // The nickname and the member are set on a copy passed to setUserInfo and addMember,
            // not on the live account object.
            Account earlier = UserAccountManager.getInstance().getAccount().copy();
            earlier.nickName = "Nina";
            ccm.setUserInfo(earlier, null);
            ccm.addMember(earlier, new ArrayList<String>(Arrays.asList("Grandma")), null);

            // The network is down before AppService is created, and the first wait passes only
            // once no account is logged in.
            network(false);
            Robolectric.buildService(AppService.class).create();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return CloudCommunicateManager.getInstance().currentLoginAccount() == null;
                }
            });
            // Once these fields are cleared, the next wait can pass only if they are reloaded
            // after the network returns. The wait reads this same object, so the reload must fill
            // it rather than a replacement.
            final Account account = UserAccountManager.getInstance().getAccount();
            account.famillyList.clear();
            account.houseList.clear();
            account.nickName = null;
            network(true);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "Nina".equals(account.nickName) && !account.houseList.isEmpty() && account.famillyList.size() == 1;
                }
            });
            assertEquals("nina", ccm.currentLoginAccount());
            assertTrue(account.mBOnLine);
            // The expected id comes from the cloud's record for nina, so the restored current
            // house must be that account's house.
            assertEquals(cloud.account("nina").house.id, account.getCurrentHouse().id);
            assertEquals("Grandma", account.famillyList.get(0).roleName);
        } finally {
            s.stop();
        }
    }
}
