package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovan.boxassistant.AppService;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.security.DoorAlarmRunning;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.box.RemoteBoxLink;
import stubs.box.StandInBox;
import stubs.cloud.CloudAccounts;
import stubs.cloud.StandInCloud;
import stubs.p2p.ShadowDeviceNode;
import stubs.p2p.ShadowIceNegoHelper;
import stubs.p2p.ShadowTxRudp;
import stubs.relay.StandInRelay;

/** Base of the remote-access tests: the cloud, the relay (taking the account's XMPP password from the cloud) and a remote-only box. */
public abstract class RemoteTestBase {
    static class Recorder implements ConnectionManager.OnConnectionListener {
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();

        public void connectProgress(BoxInfo box, int p) {
            progress.add(p);
        }

        public void connectedSuccess(BoxInfo box) {
            codes.add(0);
        }

        public void connectedFailed(BoxInfo box, int code) {
            codes.add(code);
        }

        public void disconnected(BoxInfo box) {
        }
    }

    /** Tests of one class share the app's singletons, so each test has its own account and box. */
    static int run;
    String user;
    String xmpp;
    StandInCloud cloud;
    StandInRelay relay;
    StandInBox box;
    RemoteBoxLink link;

    @Before
    public void up() throws Exception {
        run++;
        user = "remo" + run;
        cloud = new StandInCloud(9999).start();
        xmpp = CloudAccounts.serve(cloud).addAccount(user, "pass123", "1330000002" + run).xmppPassword;
        relay = new StandInRelay(StandInRelay.PORT).password(user, xmpp).start();
        box = new StandInBox("Far box", "box5550000000" + run, "127.0.0.3", 20020);
        link = new RemoteBoxLink(box, user, xmpp);
        assertEquals(0, link.join());
        // The Safe tab of MainActivity binds DoorAlarmService, which AssistantApplication starts.
        DoorAlarmRunning.bindable();
    }

    @After
    public void down() {
        ConnectionManager.getInstance().disconnect();
        p2pDown();
        link.leave();
        relay.stop();
        cloud.stop();
    }

    /** Signs the phone's P2P node out and clears the shadows' state, so the next test starts afresh. */
    public static void p2pDown() {
        P2PConnection.getInstance().logoutP2P();
        ShadowDeviceNode.reset();
        ShadowIceNegoHelper.reset();
        ShadowTxRudp.reset();
    }

    public static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 750 && !c.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", c.call());
    }

    BoxInfo remoteBox() {
        for (BoxInfo b : MyBoxManager.getInstance().getBoxes()) {
            if (b.stbId.equals(box.info.get("stb_id"))) {
                return b;
            }
        }
        return null;
    }

    /** Signs in as AppService does on a valid network; returns once the box is listed as remote. */
    void signIn() throws Exception {
        Robolectric.buildService(AppService.class).create();
        final Field listener = CloudCommunicateManager.class.getDeclaredField("loginListener");
        listener.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return listener.get(CloudCommunicateManager.getInstance()) != null;
            }
        });
        CloudCommunicateManager.getInstance().login(user, "pass123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return remoteBox() != null && remoteBox().stbFrom == BoxInfo.STB_FROM_P2P;
            }
        });
    }

    /** Returns once the listeners are told of the connection, as the screens a user sees are. */
    void connect() throws Exception {
        final Recorder told = new Recorder();
        ConnectionManager.getInstance().addOnConnectionListener(told);
        ConnectionManager.getInstance().connect(remoteBox());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return told.codes.contains(0) && ConnectionManager.getInstance().isConnectedByP2P();
            }
        });
        ConnectionManager.getInstance().removeOnConnectionListener(told);
    }
}
