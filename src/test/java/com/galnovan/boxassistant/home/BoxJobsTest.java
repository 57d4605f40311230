/*
 * Drives MyBoxActivity, BoxManagerActivity and UserInfoActivity under Robolectric against two
 * StandInBox objects started before each test. The tests cover discovery and the dropping of boxes
 * that stop answering, a bad port value, connecting and reconnecting, and refused or unreachable
 * connections. They also cover rename and test, lock management, a remote reboot through a cloud
 * and relay, and the older user-info screen. Helpers find a list row by scanning the visible text
 * of each child view for a box's stbId, and await polls conditions while idling the main looper.
 * After each test the ConnectionManager singleton is disconnected and cleared so that its state
 * does not carry into the next test.
 */
package com.galnovan.boxassistant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.boxmanager.BoxManagerActivity;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.p2proxy.P2PConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.box.BoxManagerModule;
import stubs.box.CommonModule;
import stubs.box.RemoteBoxLink;
import stubs.box.StandInBox;
import stubs.cloud.CloudAccounts;
import stubs.cloud.StandInCloud;
import stubs.relay.StandInRelay;

@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    StandInBox box1, box2;

    @Before
    public void boxes() throws Exception {
        // The two boxes differ by name, id and loopback address and share port 20020. box2's name
        // carries an apostrophe and double quotes, which the discovery test expects unchanged in
        // its row.
        box1 = new StandInBox("Living room", "box12345678910", "127.0.0.2", 20020).start();
        box2 = new StandInBox("Kid's \"den\"", "box22345678920", "127.0.0.3", 20020).start();
    }

    @After
    public void stop() {
        // ConnectionManager is obtained through getInstance and outlives each test, so its
        // connection, discovered boxes and last-connected record are reset here before the boxes
        // stop.
        ConnectionManager.getInstance().disconnect();
        ConnectionManager.getInstance().removeBoxes();
        ConnectionManager.getInstance().clearLastConnected();
        box1.stop();
        box2.stop();
    }

    /**
     * Polls done until it is true and fails with what after 15 s of wall-clock time. Each round
     * idles the main looper and then sleeps 20 ms, and the condition is checked once before any
     * idle.
     */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Walks the view tree depth-first, adding the text of each visible TextView, which includes
     * Buttons and EditTexts. Visibility is checked on each view alone, so a visible child of a
     * hidden parent is still collected.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The row of a box in MyBoxActivity's list (group 0 my boxes, 1 local boxes), or null. */
    static View row(Activity a, int group, String stbId) {
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.my_box_list);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        // Child views are requested with a null convertView, so the adapter cannot return a
        // recycled view. A row matches when its visible texts include stbId exactly.
        for (int i = 0; i < ad.getChildrenCount(group); i++) {
            View r = ad.getChildView(group, i, false, null, list);
            if (texts(r, new ArrayList<String>()).contains(stbId)) {
                return r;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the row so calls can be chained. If the row has no view with that id, findViewById
     * yields null and performClick throws.
     */
    static View click(View row, int id) {
        row.findViewById(id).performClick();
        return row;
    }

    /** Taps a box's link button in the list and waits for the connection. */
    static MyBoxActivity connect(String stbId) throws Exception {
        // Only group 1 is searched, so this helper serves boxes found on the local network. The
        // success text is looked for anywhere in the window's view tree.
        final MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
        await("listed " + stbId, () -> row(a, 1, stbId) != null);
        click(row(a, 1, stbId), R.id.link_btn);
        await("success shown", () -> texts(a.getWindow().getDecorView(), new ArrayList<String>()).contains("连接成功"));
        return a;
    }

    @Test
    public void discoverListsBoxesAndDropsSilentOnes() throws Exception {
        ActivityController<MyBoxActivity> c = Robolectric.buildActivity(MyBoxActivity.class).setup();
        final MyBoxActivity a = c.get();
        await("two rows", () -> row(a, 1, "box12345678910") != null && row(a, 1, "box22345678920") != null);
        assertTrue(texts(row(a, 1, "box22345678920"), new ArrayList<String>()).containsAll(Arrays.asList("Kid's \"den\"", "127.0.0.3", "Unbinded account")));
        box2.stop();
        // Moves only box2's discoveredTime back by 181000 ms. The pause and resume then rebuild
        // the list, and the wait requires box2 to be gone while box1 stays.
        for (BoxInfo b : ConnectionManager.getInstance().getDiscoveredBox()) {
            b.discoveredTime -= "box22345678920".equals(b.stbId) ? 181000 : 0;
        }
        c.pause().resume();
        await("silent box dropped", () -> row(a, 1, "box22345678920") == null && row(a, 1, "box12345678910") != null);
    }

    @Test
    public void boxWithBadPortDoesNotBreakTheSearch() throws Exception {
        // box2 gets a non-numeric http_server_port before the activity starts searching.
        box2.info.put("http_server_port", "eighty");
        ActivityController<MyBoxActivity> c = Robolectric.buildActivity(MyBoxActivity.class).setup();
        final MyBoxActivity a = c.get();
        Thread stopping = new Thread(ConnectionManager.getInstance()::searchStop); // as the list's pause does
        stopping.setDaemon(true); // a dead search thread leaves searchStop waiting for ever
        try {
            await("good box listed", () -> row(a, 1, "box12345678910") != null);
        } finally {
            // searchStop starts only after the good box is listed, or after that wait fails. The
            // 10 s join and the isAlive check turn a hang into a test failure.
            stopping.start();
            stopping.join(10000);
        }
        assertFalse("search did not stop", stopping.isAlive());
        assertEquals(null, row(a, 1, "box22345678920"));
        // probes holds box1's current search count, so the wait after pause and resume passes only
        // when a new search reaches it.
        int probes = box1.received("search").size();
        c.pause().resume();
        await("searched again", () -> box1.received("search").size() > probes);
    }

    @Test
    public void connectFromListKeepsAliveAndReconnectsLastBox() throws Exception {
        final MyBoxActivity a = connect("box12345678910");
        BoxInfo target = ConnectionManager.getInstance().getTarget();
        assertEquals("127.0.0.2", target.boxAddr.getHostAddress());
        assertEquals("12345678910", target.boxNum);
        assertTrue(texts(row(a, 1, "box12345678910"), new ArrayList<String>()).contains(a.getString(R.string.connected)));
        box1.push("heartbeat", "request");
        await("heartbeat answered", () -> box1.received("heartbeat").contains("reply"));
        assertEquals("box12345678910", SaveInstance.getInstance().getString("stb_id", ""));
        // With the connection dropped and the box list emptied, tryConnect must still reach box1,
        // seen as a second live message at the box, and the target must again be box1.
        ConnectionManager.getInstance().disconnect();
        ConnectionManager.getInstance().removeBoxes();
        ConnectionManager.getInstance().tryConnect();
        await("last box connected again", () -> box1.received("live").size() == 2);
        assertEquals("box12345678910", ConnectionManager.getInstance().getTarget().stbId);
    }

    @Test
    public void refusedOrUnreachableBoxShowsFailure() throws Exception {
        // box1 is given a denyHolder value, and box2 is stopped after it is listed, so one round
        // clicks box1 and the other a stopped box2. Each round builds a fresh activity and
        // finishes it at the end.
        box1.denyHolder = "and000000000001";
        for (String id : new String[] {"box12345678910", "box22345678920"}) {
            final MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
            await("listed", () -> row(a, 1, id) != null);
            box2.stop();
            click(row(a, 1, id), R.id.link_btn);
            await("failure shown", () -> texts(a.getWindow().getDecorView(), new ArrayList<String>()).contains(a.getString(R.string.con_failed)));
            assertEquals(null, ConnectionManager.getInstance().getTarget());
            a.finish();
        }
    }

    @Test
    public void testAndRenameBox() throws Exception {
        final MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
        await("listed", () -> row(a, 1, "box22345678920") != null);
        click(row(a, 1, "box22345678920"), R.id.rename_btn);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.rename_input_edittext)).setText("Study \"north\" \\ 2nd floor");
        d.findViewById(R.id.rename_send_btn).performClick();
        await("box renamed", () -> "Study \"north\" \\ 2nd floor".equals(box2.info.get("stb_name")));
        await("row shows it", () -> texts(row(a, 1, "box22345678920"), new ArrayList<String>()).contains("Study \"north\" \\ 2nd floor"));
        // The link button's tag holds the row's BoxInfo, which is handed to testBox. The wait
        // looks for test_stb among the search messages box2 received.
        ConnectionManager.getInstance().testBox((BoxInfo) row(a, 1, "box22345678920").findViewById(R.id.link_btn).getTag());
        await("test received", () -> box2.received("search").toString().contains("test_stb"));
    }

    @Test
    public void manageBoxLocks() throws Exception {
        // BoxManagerModule is attached and boxVersionCode is set on box1 before it is listed and
        // connected.
        BoxManagerModule lock = BoxManagerModule.on(box1);
        box1.info.put("boxVersionCode", "5017");
        MyBoxActivity list = connect("box12345678910");
        click(row(list, 1, "box12345678910"), R.id.rename_btn);
        // Clicking rename on the connected row starts an activity, and its intent is reused to
        // build BoxManagerActivity.
        final Activity a = Robolectric.buildActivity(BoxManagerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Before any action, the screen must show the unlocked status, no password and an enabled
        // lock switch. Each later wait checks both the screen and the module's field, so the
        // screen and the box agree.
        await("status read", () -> text(a, R.id.boxmanager_lockstatus).equals("正常(未锁定)") && text(a, R.id.boxmanager_passtv).equals("未设置")
                && a.findViewById(R.id.boxmanager_lockswitch).isEnabled());
        a.findViewById(R.id.boxmanager_passll).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_name_input)).setText("123456");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("password set", () -> text(a, R.id.boxmanager_passtv).equals("123456") && "123456".equals(lock.password));
        a.findViewById(R.id.boxmanager_lockbutton).performClick();
        await("locked", () -> text(a, R.id.boxmanager_lockstatus).equals("已锁定") && lock.locked);
        a.findViewById(R.id.boxmanager_lockswitch).performClick();
        // The boot-lock step also waits for the progress view to return to INVISIBLE.
        await("boot lock on", () -> lock.bootLock && a.findViewById(R.id.boxmanager_progress).getVisibility() == View.INVISIBLE);
        a.findViewById(R.id.boxmanager_unlockbutton).performClick();
        await("unlocked", () -> text(a, R.id.boxmanager_lockstatus).equals("正常(未锁定)") && !lock.locked);
    }

    @Test
    public void rebootLinkedRemoteBox() throws Exception {
        // The cloud on 9999, the relay on its PORT and the far box with a second port 20011 all
        // start before the try, so the finally stops all three.
        StandInCloud cloud = new StandInCloud(9999).start();
        StandInRelay relay = new StandInRelay(StandInRelay.PORT).start();
        StandInBox far = new StandInBox("Holiday home", "box32345678930", "127.0.0.8", 20020, 20011).start();
        CommonModule keys = CommonModule.on(far);
        try {
            CloudAccounts.serve(cloud).addAccount("alice", "secret1", "13800000000");
            // The far box joins alice with the xmpp password from her cloud record. alice then
            // logs in and P2P restarts, and the box is expected in group 0, not group 1.
            new RemoteBoxLink(far, "alice", CloudAccounts.of(cloud).account("alice").xmppPassword).join();
            assertTrue(CloudCommunicateManager.getInstance().login("alice", "secret1"));
            P2PConnection.getInstance().restartP2P();
            final MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
            await("remote box listed", () -> row(a, 0, "box32345678930") != null);
            click(row(a, 0, "box32345678930"), R.id.link_btn);
            await("linked", () -> texts(a.getWindow().getDecorView(), new ArrayList<String>()).contains("连接成功"));
            // After linking, the same link_btn shows the reboot text. Confirming the dialog must
            // lead to exactly one restart on the box and a null target.
            Button reboot = (Button) row(a, 0, "box32345678930").findViewById(R.id.link_btn);
            assertEquals(a.getString(R.string.reboot_this_box), reboot.getText().toString());
            reboot.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("box restarted", () -> keys.restarts.get() == 1 && ConnectionManager.getInstance().getTarget() == null);
        } finally {
            far.stop();
            relay.stop();
            cloud.stop();
        }
    }

    @Test
    public void oldBoxScreenListsAndConnects() throws Exception {
        final UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        final ViewGroup local = (ViewGroup) a.findViewById(R.id.userinfo_boxeslocal);
        // UserInfoActivity adds local boxes as direct children of userinfo_boxeslocal, so the wait
        // is for exactly two.
        await("two rows", () -> local.getChildCount() == 2);
        View row = local.getChildAt(texts(local.getChildAt(0), new ArrayList<String>()).contains("127.0.0.3") ? 0 : 1);
        click(row, R.id.boxinfo_switchbox);
        await("connected", () -> "已连接".equals(((TextView) row.findViewById(R.id.boxinfo_status)).getText().toString()));
        assertEquals("box22345678920", ConnectionManager.getInstance().getTarget().stbId);
    }
}
