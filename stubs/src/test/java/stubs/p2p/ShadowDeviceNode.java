/*
 * Robolectric shadow standing in for the native txp2pjni node behind com.galnovan.p2p.DeviceNode: logs the
 * node into the stand-in relay (stubs.relay.StandInRelay on the host given to init, port
 * -Dboxassistant.relayPort, default 5222) and turns the relay's presence into DeviceNode's own native
 * callbacks buddyOnline(jid, payload) / buddyOffline(jid); a lost relay connection ends with
 * buddyOffline(null), the app's signal to log in again. Messages go through the relay to the account's nodes.
 */
package stubs.p2p;

import com.galnovan.p2p.DeviceNode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.relay.RelayNode;
import stubs.relay.StandInRelay;

@Implements(value = DeviceNode.class, isInAndroidSdk = false)
public class ShadowDeviceNode {
    /** What recv/recvAll wait for timeout -1 ("the socket's default timeout"). */
    static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final List<ShadowDeviceNode> LIVE = new CopyOnWriteArrayList<ShadowDeviceNode>();

    @RealObject
    private DeviceNode real;
    private volatile RelayNode node;

    /**
     * Declared (server, devid, pswd, subdomain, accdomain), but P2PConnection passes
     * (account, xmppPass, "xmpp.example", resource) and the constructor's "phone"; this follows the caller.
     */
    @Implementation
    protected int init(String account, String xmppPass, String server, String resource, String accdomain) {
        term();
        final RelayNode n = new RelayNode(new RelayNode.Listener() {
            public void online(String jid, String payload) {
                callback("buddyOnline", jid, payload);
            }

            public void offline(String jid) {
                callback("buddyOffline", jid);
            }

            public void lost() {
                callback("buddyOffline", (String) null);
            }
        });
        node = n;
        int ret = n.login(server, Integer.getInteger("boxassistant.relayPort", StandInRelay.PORT), account, xmppPass,
                resource, "");
        if (ret != RelayNode.OK) {
            node = null;
            return ret;
        }
        LIVE.add(this);
        return ret;
    }

    @Implementation
    protected int term() {
        RelayNode n = node;
        node = null;
        LIVE.remove(this);
        if (n != null) {
            n.logout();
        }
        return DeviceNode.ConnNoError;
    }

    @Implementation
    protected int send(String to, byte[] data, int len) {
        RelayNode n = node;
        return n == null ? DeviceNode.ConnNotConnected : n.send(to, Arrays.copyOf(data, Math.min(len, data.length)));
    }

    /** The sender's full JID, the text in data and its length in len[0]; null when nothing came in time. */
    @Implementation
    protected String recvAll(byte[] data, int[] len, int timeoutMs) {
        Object[] m = receive(null, data, len, timeoutMs);
        return m == null ? null : (String) m[0];
    }

    @Implementation
    protected int recv(String from, byte[] data, int[] len, int timeoutMs) {
        if (isOnline() != 1) {
            return DeviceNode.ConnNotConnected;
        }
        receive(from, data, len, timeoutMs);
        return DeviceNode.ConnNoError;
    }

    /** 1 when online (P2PSessionInfo tests == 1). */
    @Implementation
    protected int isBuddyOnline(String jid) {
        RelayNode n = node;
        return n != null && n.isBuddyOnline(jid) ? 1 : 0;
    }

    @Implementation
    protected int isOnline() {
        RelayNode n = node;
        return n != null && n.isOnline() ? 1 : 0;
    }

    /** The node's relay connection (null when not logged in), for the ICE shadow and tests. */
    public RelayNode relayNode() {
        return node;
    }

    /**
     * Logs out every node. Tests call it (and ShadowIceNegoHelper/ShadowTxRudp.reset) from @After: Robolectric
     * runs @Resetter methods of a project's own shadows only when its annotation processor made them.
     */
    public static void reset() {
        for (ShadowDeviceNode s : LIVE) {
            s.term();
        }
    }

    private Object[] receive(String from, byte[] data, int[] len, int timeoutMs) {
        if (len != null && len.length > 0) {
            len[0] = 0;
        }
        RelayNode n = node;
        if (n == null || !n.isOnline()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
        Object[] m = n.recv(from, timeoutMs < 0 ? DEFAULT_TIMEOUT_MS : timeoutMs);
        if (m != null) {
            byte[] b = (byte[]) m[1];
            int k = Math.min(b.length, data.length);
            System.arraycopy(b, 0, data, 0, k);
            if (len != null && len.length > 0) {
                len[0] = k;
            }
        }
        return m;
    }

    /** Calls DeviceNode's private callback the native layer would call (by name and signature). */
    private void callback(String method, String... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        try {
            ReflectionHelpers.callInstanceMethod(real, method, params);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
