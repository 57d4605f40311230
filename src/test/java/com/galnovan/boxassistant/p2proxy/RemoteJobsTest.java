/*
 * Exercises a phone's remote access to the account's box. It covers listing the box after sign-in,
 * connecting with progress reports, forwarding the box's data stream as UDP datagrams, and XMPP
 * module messages between two phones, including across a P2P restart. It also covers how presence
 * payloads create or update a box, and the ways a connect can fail. Each test starts from
 * RemoteTestBase's fresh account, relay and box link, and it reaches the app's singletons through
 * signIn, connect and waitFor. row and state read the box list's first row as a user would see it.
 */
package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.boxmanager.BoxManagerActivity;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.xmpp.XmppProtocolHandler;
import com.galnovan.boxassistant.xmpp.XmppProtocolHub;
import com.galnovan.boxassistant.xmpp.XmppSessionInfo;
import com.galnovan.p2p.DeviceNode;
import com.galnovan.p2p.IceNegoHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.box.BoxManagerModule;
import stubs.p2p.ShadowIceNegoHelper;

/** The account's boxes reached remotely through the P2P node and the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest extends RemoteTestBase {

    /**
     * Idles the main looper so pending list updates are applied. It then asks the adapter for
     * child 0 of group 0 with no view to reuse, so the returned view reflects the current data.
     */
    static View row(MyBoxActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.my_box_list);
        return list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
    }

    /**
     * The ip_value field of the row shows the online or offline label for a remote box.
     */
    static String state(MyBoxActivity a) {
        return ((TextView) row(a).findViewById(R.id.ip_value)).getText().toString();
    }

    /** After sign-in the box is listed as remote (online); going offline updates it and drops the session. */
    @Test
    public void remoteBoxListedAfterSignInAndDroppedOffline() throws Exception {
        signIn();
        MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
        assertEquals(a.getString(R.string.on_line), state(a));
        assertEquals("Far box", remoteBox().stbName);
        assertEquals(link.jid(), remoteBox().rpd.jid);
        // The session must be up before the box leaves, so that both the connection drop and the
        // list update are tested.
        connect();
        link.leave();
        // Waits until the connection is gone and the box's stbFrom is -1, the value for a box no
        // longer reachable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionManager.getInstance().isConnected() && remoteBox().stbFrom == -1;
            }
        });
        assertEquals(a.getString(R.string.off_line), state(a));
    }

    /** "Connect this box" in MyBoxActivity, progress steps, "(远程)" title, commands over the cmd channel. */
    @Test
    public void connectRemotelyFromMyBoxes() throws Exception {
        // Marks the box as locked, so the box manager screen later has a lock status to show.
        BoxManagerModule.on(box).locked = true;
        signIn();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        final Recorder r = new Recorder();
        // Recorder is added before the click, so the first progress step is not missed.
        ConnectionManager.getInstance().addOnConnectionListener(r);
        MyBoxActivity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
        row(a).findViewById(R.id.link_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return r.codes.contains(0);
            }
        });
        ConnectionManager.getInstance().removeOnConnectionListener(r);
        // Progress must arrive in exactly these six steps and in this order.
        assertEquals(Arrays.asList(0, 20, 60, 70, 80, 100), r.progress);
        assertTrue(ConnectionManager.getInstance().isConnectedByP2P());
        shadowOf(Looper.getMainLooper()).idle();
        // The head title joins the live-TV label, the box's name and a remote suffix.
        assertEquals(main.getString(R.string.tx_live) + "-Far box(远程)",
                ((TextView) main.findViewById(R.id.headTitle)).getText().toString());
        final BoxManagerActivity m = Robolectric.buildActivity(BoxManagerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            // The lock status is fetched over the command channel after the screen opens, so it is
            // polled.
            public Boolean call() {
                return "已锁定".equals(((TextView) m.findViewById(R.id.boxmanager_lockstatus)).getText().toString());
            }
        });
        // The box must have received at least one message for its live module over the session.
        assertFalse(box.received("live").isEmpty());
        // closed as leaving it does, so it takes no part in the next tests
        home.pause().stop().destroy();
    }

    /** What the box sends on the data channel arrives as UDP datagrams on 127.0.0.1:8765. */
    @Test
    public void liveStreamRelayedTo8765() throws Exception {
        DatagramSocket player = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8765));
        try {
            // Each receive gives up after 3 s with a SocketTimeoutException, so a stalled stream
            // fails the test instead of hanging it.
            player.setSoTimeout(3000);
            signIn();
            connect();
            // 30 packets of 188 bytes (the MPEG-TS packet size) make 5640 bytes; seed 7 makes the
            // content the same on every run.
            byte[] ts = new byte[188 * 30];
            new Random(7).nextBytes(ts);
            OutputStream data = link.openData();
            data.write(ts);
            data.flush();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Each datagram carries at most 1316 bytes (7 × 188) from a source port in 9000–9099,
            // so 5640 bytes need at least 5 datagrams. The byte-for-byte check afterwards also
            // needs them in order.
            while (got.size() < ts.length) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                player.receive(p);
                assertTrue(p.getLength() <= 1316 && p.getPort() >= 9000 && p.getPort() < 9100);
                got.write(buf, 0, p.getLength());
            }
            assertArrayEquals(ts, got.toByteArray());
        } finally {
            player.close();
        }
    }

    /**
     * Records each message as the hub tag, a space and the trimmed payload, so one list can hold
     * what both phones received.
     */
    static XmppProtocolHandler collect(final String who, final List<String> got) {
        return new XmppProtocolHandler() {
            public void OnProtocolCome(XmppSessionInfo session, String data) {
                got.add(who + " " + data.trim());
            }
        };
    }

    /**
     * Resends on every poll until the expected entry appears, since a send made before the peer is
     * seen online may go nowhere. Later copies can still arrive, so the list may hold duplicates.
     */
    static void sendUntil(final XmppProtocolHub from, final String data, final List<String> got, final String expect)
            throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (!got.contains(expect)) {
                    from.sendData("fatscale", data);
                }
                return got.contains(expect);
            }
        });
    }

    /**
     * Counts the live threads named XmppProtocolThread, the hubs' readers.
     */
    static int readers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.isAlive() && "XmppProtocolThread".equals(t.getName()) ? 1 : 0;
        }
        return n;
    }

    /** Module messages between two signed-in phones; a node restart while a message is handled leaves one reader. */
    @Test
    public void messagesBetweenTheAccountsPhones() throws Exception {
        signIn();
        // Hub a is the app's singleton; hub b is a second instance that plays the account's other
        // phone.
        final XmppProtocolHub a = XmppProtocolHub.getInstance();
        final XmppProtocolHub b = new XmppProtocolHub();
        P2PConnection.getInstance().setXmppOnLineListener(a);
        final List<String> got = new CopyOnWriteArrayList<String>();
        final CountDownLatch restarted = new CountDownLatch(1);
        // A's handler blocks for up to 3 s on "hold" until the restart latch is released; for any
        // other message, await(0) returns at once.
        a.addModuleHandler("fatscale", new XmppProtocolHandler() {
            public void OnProtocolCome(XmppSessionInfo session, String data) {
                got.add("A " + data.trim());
                try {
                    restarted.await(data.trim().equals("hold") ? 3 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        b.addModuleHandler("fatscale", collect("B", got));
        // Phone B gets its own DeviceNode whose buddy callbacks feed hub b; an offline call with a
        // null id is ignored.
        DeviceNode nodeB = new DeviceNode("phone");
        assertEquals(0, nodeB.init(user, xmpp, "xmpp.example", "and-phoneb", new DeviceNode.BuddyListener() {
            public int buddySub(DeviceNode dev, String id) {
                return 0;
            }

            public int buddyUnsub(DeviceNode dev, String id) {
                return 0;
            }

            public int buddyOnline(DeviceNode dev, String id, String loc) {
                b.buddyOnline(dev, jid(id), loc);
                return 0;
            }

            public int buddyOffline(DeviceNode dev, String id) {
                if (id != null) {
                    b.buddyOffline(dev, jid(id));
                }
                return 0;
            }
        }));
        // Hub b goes online with B's full resource, so each phone can now see the other.
        b.onXmppOnLineStatus(nodeB, user + "@xmpp.example/and-phoneb");
        sendUntil(a, "{\"weight\":61.5}", got, "B {\"weight\":61.5}");
        sendUntil(b, "{\"weight\":70}", got, "A {\"weight\":70}");
        // A's own message must not be delivered back to A.
        assertFalse(got.contains("A {\"weight\":61.5}"));

        // From here A's reader thread is held inside the handler while the node restarts.
        sendUntil(b, "hold", got, "A hold");
        final DeviceNode old = P2PConnection.getInstance().myDeviceNode();
        P2PConnection.getInstance().restartP2P();
        // The restart is done once myDeviceNode returns a new non-null object.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DeviceNode n = P2PConnection.getInstance().myDeviceNode();
                return n != null && n != old;
            }
        });
        // Releasing the latch lets the held handler return on the old reader.
        restarted.countDown();
        // Two readers, one per hub, means the restart left no extra reader for A.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return readers() == 2;
            }
        });
        // A must still receive messages after the restart.
        sendUntil(b, "{\"weight\":71}", got, "A {\"weight\":71}");
        // Takes B offline and terminates its node, so no B thread outlives the test.
        b.onXmppOnLineStatus(null, null);
        nodeB.term();
    }

    /**
     * JID is an inner class of the listener singleton, so it is built through that instance;
     * checked exceptions are wrapped.
     */
    static RemoteBuddyStatusListener.JID jid(String id) {
        try {
            return RemoteBuddyStatusListener.getInstance().new JID(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear search of the account's boxes by stbId; returns null when none matches.
     */
    BoxInfo mine(String stbId) {
        for (BoxInfo b : MyBoxManager.getInstance().getBoxes()) {
            if (b.stbId.equals(stbId)) {
                return b;
            }
        }
        return null;
    }

    /** Presence payloads: too short ignored, a new box from its fields, a foreign boxId stops parsing, gateway moves. */
    @Test
    public void presenceParsing() throws Exception {
        signIn();
        // The phone's Wi-Fi BSSID is set so that presence gateway lists can be compared with it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:99");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        RemoteBuddyStatusListener l = RemoteBuddyStatusListener.getInstance();
        String jid = user + "@xmpp.example/stbproxy-777";
        int boxes = MyBoxManager.getInstance().getBoxes().size();
        // The resource "stbproxy" has no numeric suffix, so the payload is dropped and the box
        // count stays the same.
        l.buddyOnline(null, user + "@xmpp.example/stbproxy", "{\"model\":\"T9\",\"name\":\"Den\"}");
        assertEquals("no box from a resource without a number", boxes, MyBoxManager.getInstance().getBoxes().size());
        // A payload without box fields creates nothing.
        l.buddyOnline(null, jid, "{\"a\":1}");
        assertNull(mine("box777"));
        // The box number 777 comes from the resource suffix, not from the payload. pvr "no"
        // becomes false.
        l.buddyOnline(null, jid, "{\"model\":\"T9\",\"boxId\":\"box777\",\"name\":\"Den\",\"pvr\":\"no\","
                + "\"maciplist\":\"001a2b3c4d77-10.0.0.7#0a1b2c3d4e01\",\"ssid\":\"Home\"}");
        BoxInfo b = mine("box777");
        assertEquals(BoxInfo.STB_FROM_P2P, b.stbFrom);
        assertEquals(jid, b.rpd.jid);
        assertEquals("777", b.boxNum);
        assertEquals("T9 Den false Home", b.boxModel + " " + b.stbName + " " + b.pvrSupported + " " + b.ssid);
        // Model comes before the foreign boxId in this payload and is applied; name comes after it
        // and is not, so T10 pairs with the old name.
        l.buddyOnline(null, jid, "{\"model\":\"T10\",\"boxId\":\"box000\",\"name\":\"Other\"}");
        assertEquals("T10 Den", b.boxModel + " " + b.stbName);

        // Makes the box local with a LAN address, to check when presence may move it back to P2P.
        b.stbFrom = BoxInfo.STB_FROM_LOCAL;
        b.boxAddr = InetAddress.getByName("10.0.0.7");
        // The part after "#" includes 0a1b2c3d4e99, the phone's BSSID without colons, so the box
        // is taken as on the same network and stays local.
        l.buddyOnline(null, jid, "{\"maciplist\":\"001a2b3c4d77-10.0.0.7#0a1b2c3d4e02-0a1b2c3d4e99\"}");
        assertEquals(BoxInfo.STB_FROM_LOCAL, b.stbFrom);
        assertEquals("10.0.0.7", b.boxAddr.getHostAddress());
        // This gateway list lacks the phone's BSSID, so the box becomes P2P and its local address
        // is cleared.
        l.buddyOnline(null, jid, "{\"maciplist\":\"001a2b3c4d77-10.0.0.7#0a1b2c3d4e03-0a1b2c3d4e55\"}");
        assertEquals(BoxInfo.STB_FROM_P2P, b.stbFrom);
        assertNull(b.boxAddr);
        // Going offline resets stbFrom to -1 and empties the box's jid.
        l.buddyOffline(null, jid);
        assertEquals(-1, b.stbFrom);
        assertEquals("", b.rpd.jid);
    }

    /**
     * Connect branches: ICE refused gives "net unreachable" (2); a disconnect before the success is reported makes it a
     * failure (255) and later connects still run; no direct path retries over TURN; an offline box fails.
     */
    @Test
    public void connectBranches() throws Exception {
        signIn();
        final Recorder r = new Recorder();
        ConnectionManager.getInstance().addOnConnectionListener(r);
        // With ICE refused by the box link, the connect must report code 2 and leave no
        // connection.
        link.refuseIce = true;
        ConnectionManager.getInstance().connect(remoteBox());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !r.codes.isEmpty();
            }
        });
        assertEquals(Arrays.asList(2), r.codes);
        assertFalse(ConnectionManager.getInstance().isConnected());

        link.refuseIce = false;
        r.codes.clear();
        // This listener disconnects at progress 100, before success is reported. It overrides
        // connectProgress and so records nothing itself; r gets the outcome.
        Recorder cancel = new Recorder() {
            public void connectProgress(BoxInfo box, int p) {
                if (p == 100) {
                    ConnectionManager.getInstance().disconnect();
                }
            }
        };
        ConnectionManager.getInstance().addOnConnectionListener(cancel);
        ConnectionManager.getInstance().connect(remoteBox());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !r.codes.isEmpty();
            }
        });
        ConnectionManager.getInstance().removeOnConnectionListener(cancel);
        // Only failure code 255 may be reported, with no success before it.
        assertEquals(Arrays.asList(255), r.codes);

        // With the direct path blocked, the connect falls back to TURN and the session is a relay.
        ShadowIceNegoHelper.setDirectPathBlocked(true);
        connect();
        assertEquals(IceNegoHelper.P2P_TYPE_RELAY, ProtocolHub.getInstance().getSessionInfo().getNatType());
        ConnectionManager.getInstance().disconnect();

        // Once the box has left and is marked -1, a connect attempt must fail with 255.
        link.leave();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return remoteBox().stbFrom == -1;
            }
        });
        r.codes.clear();
        ConnectionManager.getInstance().connect(remoteBox());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !r.codes.isEmpty();
            }
        });
        ConnectionManager.getInstance().removeOnConnectionListener(r);
        assertEquals(Arrays.asList(255), r.codes);
    }
}
