/*
 * Robolectric shadow standing in for the native reliable-UDP channels (udt/txp2p) behind
 * com.galnovan.p2p.TxRudp: a channel is a reliable loopback stream of the session's stand-in link
 * (stubs.relay.IceLink), component 1 "cmd", 2 "data", 3 "file_data". The callers pass (buf, length, 0)
 * where the declaration says (data, offset, len), and their timeouts are
 * milliseconds (5 s accept, 30 s command read, 6 s data read); this follows the callers. recv2 returns the
 * bytes read, -2 on timeout, -1 when the channel is closed.
 */
package stubs.p2p;

import com.galnovan.p2p.IceSession;
import com.galnovan.p2p.TxRudp;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import stubs.relay.IceLink;

@Implements(value = TxRudp.class, isInAndroidSdk = false)
public class ShadowTxRudp {
    static final int CONNECT_TIMEOUT_MS = 6000;
    private static final Set<ShadowTxRudp> OPEN =
            Collections.newSetFromMap(new ConcurrentHashMap<ShadowTxRudp, Boolean>());

    @RealObject
    private TxRudp real;
    private volatile IceLink link;
    private int comp;
    private int port;
    private volatile Socket socket;
    private volatile boolean listening;
    private final Object writeLock = new Object();
    /** Bytes sent [0] and received [1], and the counts and time at the last getSpeed. */
    private final AtomicLong[] bytes = {new AtomicLong(), new AtomicLong()};
    private final long[] lastBytes = new long[2];
    private final long[] lastTime = {System.currentTimeMillis(), System.currentTimeMillis()};

    /** A fresh start: channels left from before are closed (initWrapper also frees every port slot). */
    @Implementation
    protected static void init() {
        term();
    }

    @Implementation
    protected static void term() {
        for (ShadowTxRudp t : OPEN) {
            t.destroy();
        }
    }

    /** Sets this channel up on the session's link; returns this channel, or null without a live session. */
    @Implementation
    protected TxRudp create(IceSession owner, int compId, String targetDevice) {
        IceLink l = ShadowIceSession.linkOf(owner);
        if (l == null || l.isClosed()) {
            return null;
        }
        destroy();
        link = l;
        comp = compId;
        OPEN.add(this);
        return real;
    }

    /** The local port slot (9000-9199) the wrapper hands out; the stream itself rides on the link. */
    @Implementation
    protected int bind(int port) {
        if (link == null || this.port != 0) {
            return -1;
        }
        this.port = port;
        return 0;
    }

    @Implementation
    protected int connect() {
        IceLink l = link;
        Socket s = l == null ? null : l.connect(comp, CONNECT_TIMEOUT_MS);
        if (s == null) {
            return -1;
        }
        socket = s;
        return 0;
    }

    @Implementation
    protected int listen() {
        IceLink l = link;
        if (l == null || !l.listen(comp)) {
            return -1;
        }
        listening = true;
        return 0;
    }

    @Implementation
    protected TxRudp accept() throws Exception {
        return accept2(0);
    }

    /** The next channel the peer opened on this component; null on timeout. */
    @Implementation
    protected TxRudp accept2(int timeoutMs) throws Exception {
        IceLink l = link;
        if (l == null || !listening) {
            throw new Exception("TxRudp not listening");
        }
        Socket s;
        try {
            s = l.accept(comp, timeoutMs);
        } catch (IOException e) {
            throw new Exception("TxRudp accept: " + e.getMessage());
        }
        if (s == null) {
            return null;
        }
        TxRudp t = new TxRudp();
        ShadowTxRudp st = (ShadowTxRudp) Shadow.extract(t);
        st.link = l;
        st.comp = comp;
        st.socket = s;
        OPEN.add(st);
        return t;
    }

    @Implementation
    protected int send(byte[] data, int len, int offset) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            synchronized (writeLock) {
                s.getOutputStream().write(data, offset, len);
                s.getOutputStream().flush();
            }
            bytes[0].addAndGet(len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int sendall(byte[] data, int len, int offset) {
        return send(data, len, offset);
    }

    @Implementation
    protected int recv(byte[] data, int len, int offset) {
        return read(data, len, offset, 0);
    }

    @Implementation
    protected int recv2(byte[] data, int len, int offset, int timeoutMs) {
        return read(data, len, offset, Math.max(1, timeoutMs));
    }

    @Implementation
    protected int destroy() {
        IceLink l = link;
        if (listening && l != null) {
            l.unlisten(comp);
        }
        listening = false;
        port = 0;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing
            }
        }
        OPEN.remove(this);
        return 0;
    }

    /** Bytes per second since the last call (P2PChannelMonitor's bound 10240 is 80 kbit/s); -1 when closed. */
    @Implementation
    protected int getSpeed(boolean isSend) {
        if (socket == null) {
            return -1;
        }
        int i = isSend ? 0 : 1;
        synchronized (lastTime) {
            long now = System.currentTimeMillis();
            long n = bytes[i].get();
            long rate = (n - lastBytes[i]) * 1000 / Math.max(1, now - lastTime[i]);
            lastBytes[i] = n;
            lastTime[i] = now;
            return (int) Math.min(Integer.MAX_VALUE, rate);
        }
    }

    /** Closes every channel; a test calls it from @After. */
    public static void reset() {
        term();
    }

    private int read(byte[] data, int len, int offset, int timeoutMs) {
        Socket s = socket;
        if (s == null) {
            return -1;
        }
        try {
            s.setSoTimeout(timeoutMs);
            int r = s.getInputStream().read(data, offset, len);
            if (r > 0) {
                bytes[1].addAndGet(r);
            }
            return r < 0 ? -1 : r;
        } catch (SocketTimeoutException e) {
            return -2;
        } catch (IOException e) {
            return -1;
        }
    }
}
