/*
 * Runs a whole bind and unbind against StandIns, which provides a cloud and a box. The test
 * creates AppService, waits for CloudCommunicateManager's private loginListener, and connects the
 * first box that discovery reports. It then logs in as a new account and waits until MyBoxManager
 * lists the box with that account. Next it registers the box as a device in the account's current
 * house and unbinds it through MyBoxActivity's confirm dialog. The checks then show that the box,
 * the cloud device, the connection and the remembered last box are all cleared.
 */
package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.galnovan.boxassistant.AppService;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;
import stubs.cloud.CloudAccounts;

/** The connected box bound to the signed-in account (key check), then unbound from MyBoxActivity. */
@RunWith(RobolectricTestRunner.class)
public class BoxBindJobTest {

    /**
     * Tries up to 500 times, 30 ms apart, about 15 s, idling the main looper each time, then
     * asserts the condition once more.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", c.call());
    }

    /**
     * The box with this stbId in MyBoxManager's list, or null when none has it.
     */
    static BoxInfo mine(String stbId) {
        for (BoxInfo b : MyBoxManager.getInstance().getBoxes()) {
            if (b.stbId.equals(stbId)) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void bindAndUnbindTheConnectedBox() throws Exception {
        final StandIns s = StandIns.start();
        try {
            final CloudAccounts cloud = CloudAccounts.of(s.cloud);
            cloud.addAccount("mike", "pass123", "13300000012");
            Robolectric.buildService(AppService.class).create();
            // Read by reflection only to see when the field becomes non-null after the service is
            // created.
            final java.lang.reflect.Field listener = CloudCommunicateManager.class.getDeclaredField("loginListener");
            listener.setAccessible(true);
            // This wait keeps the login below from running before the field is set.
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return listener.get(CloudCommunicateManager.getInstance()) != null;
                }
            });
            final ConnectionManager cm = ConnectionManager.getInstance();
            cm.searchForBox(new DiscoverListener() {
                public void DiscoveredBox(ArrayList<BoxInfo> boxes) {
                    // Discovery may report more than once; the guard connects to the first box
                    // only while nothing is connecting or connected.
                    if (!boxes.isEmpty() && !cm.isConnecting() && !cm.isConnected()) {
                        cm.connect(boxes.get(0));
                    }
                }
            });
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return cm.isConnected();
                }
            });
            CloudCommunicateManager.getInstance().login("mike", "pass123");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A house is needed too, since the device below is added to the current house.
                    return mine("box12345678910") != null && !UserAccountManager.getInstance().getAccount().houseList.isEmpty();
                }
            });
            assertEquals("mike", s.box.info.get("account"));
            assertEquals("mike", mine("box12345678910").account);

            Account account = UserAccountManager.getInstance().getAccount();
            Device stb = new Device();
            stb.kind = 2;
            // The device takes the current house's id and the box number as its stamp; its name is
            // "stb-" plus that number.
            stb.id = account.getCurrentHouse().id;
            stb.eqptType = "stb";
            stb.stamp = cm.getTarget().boxNum;
            CloudCommunicateManager.getInstance().addDevice(account, stb, "stb-" + stb.stamp, null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Exactly one device before unbinding, so the later empty check shows the
                    // unbind removed it.
                    return cloud.devices().size() == 1;
                }
            });
            MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
            // A detached button with the unbind label stands as the clicked view, passed with code
            // 1002 and the connected box.
            Button unbind = new Button(a);
            unbind.setText(R.string.unbind_this_box);
            a.onBtnClick(unbind, 1002, cm.getTarget());
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming starts the unbind; the wait below needs the box gone locally, no cloud
            // device and the connection closed.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return mine("box12345678910") == null && cloud.devices().isEmpty() && !cm.isConnected();
                }
            });
            // The box's account entry and the remembered last box id are both cleared.
            assertEquals("", s.box.info.get("account"));
            assertEquals("", cm.getLastConnectedBoxId());
            MyBoxActivity reopened = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A freshly built MyBoxActivity must list no box in group 0.
            assertEquals("no box under My box", 0, ((ExpandableListView) reopened.findViewById(R.id.my_box_list)).getExpandableListAdapter().getChildrenCount(0));
        } finally {
            s.stop();
        }
    }
}
