package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnovan.boxassistant.p2proxy.RemoteTestBase;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.healthy.HealthyFragment;
import com.galnovan.boxassistant.p2proxy.P2PConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ble.StandInScale;
import stubs.cloud.CloudAccounts;
import stubs.relay.RelayNode;
import stubs.relay.StandInRelay;

/** A result weighed on this phone reaches the family's other phone, and theirs shows here with a badge. */
public class ScaleShareTest extends HealthyTestBase {
    StandInRelay relay;
    /** The family's other phone of the account, a bare node of the relay. */
    RelayNode family;

    /**
     * Runs after each test: the app's P2P client is shut down first, the family node logs out if
     * it was created, and the relay is stopped last.
     */
    @After
    public void down() {
        RemoteTestBase.p2pDown();
        if (family != null) {
            family.logout();
        }
        relay.stop();
    }

    @Test
    public void resultSharedOverTheAccountsMessaging() throws Exception {
        String xmpp = CloudAccounts.of(standIns.cloud).account("alice").xmppPassword;
        relay = new StandInRelay(StandInRelay.PORT).password("alice", xmpp).start();
        final Account bob = new Account();
        bob.role = 2;
        bob.roleName = "bob";
        bob.bBinded = true;
        alice.famillyList.add(bob);
        // A plain FragmentActivity hosts HealthyFragment; executePendingTransactions adds it now,
        // so its list is in the view tree before it is looked up.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HealthyFragment()).commit();
        home.getSupportFragmentManager().executePendingTransactions();
        P2PConnection.getInstance().restartP2P(); // as AppService does once signed in
        family = new RelayNode(null);
        assertEquals(RelayNode.OK, family.login("127.0.0.1", StandInRelay.PORT, "alice", xmpp, "and-family", ""));
        // This phone's full address on the relay, the account's address plus the app's resource
        // id; the family node waits for it and then sends and receives with it.
        final String me = "alice@xmpp.example/" + UserAccountManager.getInstance().xmppResourceId();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return family.isBuddyOnline(me);
            }
        }));

        final StandInScale scale = new StandInScale("C0:11:22:33:44:66");
        device = scale.advertise();
        Robolectric.buildActivity(ScaleMainFragActivity.class).setup();
        // The scale's height reaching 170 shows the app has connected and written the profile, so
        // weighing can start.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scale.height == 170;
            }
        }));
        scale.weigh(65.5f, new StandInScale.Body(21.5f, 55.2f, 2.8f, 40.1f, 8f, 1450f, 25f));
        // A one-element array lets the anonymous Callable hand the received message out; element 1
        // of that message is read as its payload bytes.
        final Object[][] got = new Object[1][];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                got[0] = family.recv(me, 10);
                return got[0] != null;
            }
        }));
        String text = new String((byte[]) got[0][1], StandardCharsets.UTF_8);
        String prefix = "v002.000.001:fatscale:send_result_to_friends:";
        // The payload is this fixed prefix followed by the result JSON; genId 1 and weight 655
        // (65.5 kg in tenths) match the weigh-in above.
        assertTrue(text, text.startsWith(prefix));
        JSONObject sent = new JSONObject(text.substring(prefix.length()));
        assertEquals(1, sent.getInt("genId"));
        assertEquals(655, new JSONObject(sent.getString("infos")).getInt("weight"));

        // The reply reuses the received record with a new genId and weight 805, which is 80.5 kg;
        // the row shows 161.0, twice 80.5.
        sent.put("genId", 2);
        sent.put("infos", "{\"height\":1800,\"weight\":805,\"bmi\":248,\"water\":0,\"bone\":0,\"muscle\":0,"
                + "\"visceralFat\":0,\"fat\":0,\"calorie\":0,\"bodyAge\":0}");
        family.send(me, (prefix + sent).getBytes(StandardCharsets.UTF_8));
        final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.info_list);
        final View[] row = new View[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getChildView gets a null convertView, so each poll builds a fresh row from the
                // current data; group 1, child 1 is the row being checked.
                row[0] = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
                return ((TextView) row[0].findViewById(R.id.content)).getText().toString().equals("体重:161.0斤");
            }
        }));
        TextView badge = (TextView) row[0].findViewById(R.id.badge_content);
        // The badge counts the one result received from the other phone.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }
}
