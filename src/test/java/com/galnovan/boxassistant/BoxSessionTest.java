/*
 * Drives the ConnectionManager singleton over loopback sockets. Some tests play the box by hand
 * through a ServerSocket on 127.0.0.x port 20020, and others use StandInBox. A frame is an 18-byte
 * ASCII head, made of a 12-character version and a 6-character right-aligned byte length, followed
 * by the body. The body starts with a 12-character space-padded module name. The tests wait
 * through await, which advances the Robolectric main looper while the connection threads work.
 * After each test, disconnect resets the shared session.
 */
package com.galnovan.boxassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovan.boxassistant.home.ConnectionManager;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.box.StandInBox;

/** The box command session under the jobs: framing, the handshake's deny and version branches, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BoxSessionTest {
    static final ConnectionManager CM = ConnectionManager.getInstance();

    @After
    public void disconnect() {
        // ConnectionManager is a singleton shared by all tests, so each one ends disconnected.
        CM.disconnect();
    }

    static BoxInfo box(String addr, String shortNum) throws Exception {
        BoxInfo b = new BoxInfo();
        b.boxAddr = InetAddress.getByName(addr);
        b.cmdPort = 20020;
        b.stbId = "box" + addr;
        b.boxShortNum = shortNum;
        b.stbFrom = BoxInfo.STB_FROM_LOCAL;
        return b;
    }

    static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The deadline is 20 seconds of real time. Each pass also runs 100 ms of main-looper time,
        // so posted callbacks fire.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Accepts the phone on addr:20020 and returns its socket after reading its first frame into first[0]. */
    static Socket accept(ServerSocket server, String[] first) throws Exception {
        Socket s = server.accept();
        s.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[18];
        in.readFully(head);
        // Bytes 12 to 17 hold the body length, trimmed before parsing. A head "v002.000.001    53"
        // gives 53 body bytes.
        byte[] body = new byte[Integer.parseInt(new String(head, 12, 6, StandardCharsets.US_ASCII).trim())];
        in.readFully(body);
        first[0] = new String(head, StandardCharsets.US_ASCII) + new String(body, StandardCharsets.UTF_8);
        return s;
    }

    static ServerSocket listen(String addr) throws Exception {
        ServerSocket server = new ServerSocket();
        // Lets tests that run one after another rebind the same address and port.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, 20020));
        // A 5-second accept timeout makes a phone that never connects fail the test instead of
        // hanging it.
        server.setSoTimeout(5000);
        return server;
    }

    static void write(OutputStream out, String bytes) throws Exception {
        out.write(bytes.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // The pause gives the phone side time to read each write before the next one arrives.
        Thread.sleep(50);
    }

    /** Records the results a connection listener gets; a "once" listener leaves on success, as the screens do. */
    static class Outcomes implements ConnectionManager.OnConnectionListener {
        /**
         * Listener calls add to this list while the await loop reads it.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        final boolean once;

        Outcomes(boolean once) {
            this.once = once;
            CM.addOnConnectionListener(this);
        }

        public void connectProgress(BoxInfo b, int p) {
        }

        public void connectedSuccess(BoxInfo b) {
            // 0 records success. Failures record their own code.
            codes.add(0);
            if (once) {
                CM.removeOnConnectionListener(this);
            }
        }

        public void connectedFailed(BoxInfo b, int code) {
            codes.add(code);
        }

        public void disconnected(BoxInfo b) {
        }
    }

    @Test
    public void framesSplitPaddedMultibyteAndBadLength() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<String>();
        ProtocolHub.getInstance().setModuleHandler("test", new ProtocolHandler() {
            public void OnProtocolCome(String data) {
                got.add(data);
            }
        });
        ServerSocket server = listen("127.0.0.4");
        new Outcomes(true);
        Outcomes next = new Outcomes(false);
        CM.connect(box("127.0.0.4", "4"));
        String[] first = new String[1];
        Socket s = accept(server, first);
        // 30 is the 18-byte head plus the 12-byte module name, so this leaves the JSON payload.
        String payload = first[0].substring(30);
        assertTrue(first[0], first[0].startsWith("v002.000.001" + String.format("%6d", 12 + payload.getBytes(StandardCharsets.UTF_8).length) + "connection  {\"id\":"));
        OutputStream out = s.getOutputStream();
        // The handshake reply is split inside the module name, to check that the phone joins
        // partial reads into one frame. 53 is 12 plus the 41-byte JSON.
        write(out, "v002.000.001    53conn");
        write(out, "ection  {\"boxno\":\"44\",\"protocolVersion\":\"v2.0.1\"}");
        // The once listener removes itself inside connectedSuccess, so this checks that the
        // listener after it is still told.
        await("connected, and told to the listener after one that left", () -> next.codes.contains(0));
        assertEquals("44", CM.getTarget().boxNum);
        // The reply's "v2.0.1" is expected as 2000001.
        assertEquals(2000001, CM.getTarget().protocolVersion);
        // The length 18 is 12 module bytes plus 6 UTF-8 bytes, three for each of the two CJK
        // characters. This shows the length counts bytes, not chars.
        write(out, "v002.000.001000018test        名字");
        await("multibyte payload", () -> got.contains("名字"));
        // A declared length of 5 is shorter than the 12-byte module name.
        write(out, "v002.000.001     5test ");
        await("bad length ends the session", () -> CM.getTarget() == null);
        s.close();
        server.close();
    }

    @Test
    public void refusedHandshakeTellsHolderAndIsNotRetried() throws Exception {
        StandInBox box = new StandInBox("Held", "box5", "127.0.0.5", 20020).start();
        box.denyHolder = "and000000000009";
        final Outcomes failed = new Outcomes(false);
        CM.connect(box("127.0.0.5", "5"));
        await("refused", () -> failed.codes.contains(SessionInfo.CONNECT_UNKNOWN_REASON));
        assertTrue(InitialInfoSync.getInstance().isConnectedByOther());
        assertEquals("and000000000009", InitialInfoSync.getInstance().connectedPhoneId);
        // Exactly one connection frame shows that the refusal was not retried.
        assertEquals(1, box.received("connection").size());
        assertNull(CM.getTarget());
        box.stop();
    }

    @Test
    public void boxTappedWhileAnotherConnectsIsNotTakenAsConnected() throws Exception {
        ServerSocket server = listen("127.0.0.4");
        final Outcomes got = new Outcomes(false);
        CM.connect(box("127.0.0.4", "4"));
        Socket s = accept(server, new String[1]);
        // Disconnects from the first box while its handshake is still unanswered, then starts a
        // second connect to an address where nothing listens.
        CM.disconnect(); // a tap on a box that is down (127.0.0.9), as the box lists do
        CM.connect(box("127.0.0.9", "9"));
        // The first box answers only now, after the phone has moved on.
        write(s.getOutputStream(), "v002.000.001    53connection  {\"boxno\":\"44\",\"protocolVersion\":\"v2.0.1\"}");
        await("both told", () -> got.codes.size() == 2);
        // Both attempts fail with code 255. The late reply does not count as a connection.
        assertEquals(Arrays.asList(255, 255), got.codes);
        assertNull(CM.getTarget());
        s.close();
        server.close();
    }

    @Test
    public void oldBoxGetsOldVersionAndNextBoxTheNewOne() throws Exception {
        ServerSocket server = listen("127.0.0.6");
        final Outcomes ok = new Outcomes(false);
        String[] first = new String[1];
        // A null short number makes the phone open with the old v001.000.000 version.
        CM.connect(box("127.0.0.6", null));
        Socket s = accept(server, first);
        assertTrue(first[0], first[0].startsWith("v001.000.000"));
        write(s.getOutputStream(), "v001.000.000    52connection  {\"boxno\":\"6\",\"protocolVersion\":\"v2.0.0\"}");
        await("connected", () -> ok.codes.contains(0));
        // The reply's v2.0.0 maps to ProtocolHub.VERSION_2000000.
        assertEquals(ProtocolHub.VERSION_2000000, CM.getTarget().protocolVersion);
        CM.disconnect();
        s.close();
        // With a short number, the same box is greeted with v002.000.001.
        CM.connect(box("127.0.0.6", "6"));
        s = accept(server, first);
        assertTrue(first[0], first[0].startsWith("v002.000.001"));
        s.close();
        server.close();
    }

    @Test
    public void boxInfoWithEmptyNumbersAndSpacedValuesStillConnects() throws Exception {
        ServerSocket server = listen("127.0.0.4");
        final Outcomes got = new Outcomes(false);
        CM.connect(box("127.0.0.4", "4"));
        Socket s = accept(server, new String[1]);
        // Closing the listener leaves the accepted socket open. This test needs no second accept.
        server.close();
        // 101 is 12 plus the 89-byte JSON, which has empty values and spaces after the colons.
        write(s.getOutputStream(), "v002.000.001   101connection  {\"volume\": \"\", \"dtv_type\": \"\", \"boxno\": \"44\", \"name\": \"Den\", \"protocolVersion\": \"v2.0.1\"}");
        await("told", () -> !got.codes.isEmpty());
        assertEquals(Arrays.asList(0), got.codes);
        assertEquals("Den", CM.getTarget().stbName);
        assertEquals("44", CM.getTarget().boxNum);
        s.close();
    }

    @Test
    public void droppedSessionIsReconnectedUntilTheBoxIsBack() throws Exception {
        StandInBox box = new StandInBox("Den", "box7", "127.0.0.7", 20020).start();
        final Outcomes got = new Outcomes(false);
        CM.connect(box("127.0.0.7", "7"));
        await("connected", () -> got.codes.contains(0));
        box.stop();
        // Each reconnect attempt while the box is stopped reports CONNECT_UNKNOWN_REASON.
        await("reconnect failed while the box is away", () -> got.codes.contains(SessionInfo.CONNECT_UNKNOWN_REASON));
        box.start();
        // A 0 at an index above 0 means a second success after the first.
        await("reconnected", () -> got.codes.lastIndexOf(0) > 0);
        // Two connection frames mean one handshake per session. Attempts made while the box was
        // down never reached it.
        assertEquals(2, box.received("connection").size());
        box.stop();
    }
}
