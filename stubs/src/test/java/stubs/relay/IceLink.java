/*
 * Stand-in for a negotiated ICE session: a loopback endpoint (a TCP server socket on 127.0.0.1, the local
 * "candidate") paired with the peer's endpoint by an offer/answer sent through the relay. Channels (TxRudp
 * components 1 "cmd", 2 "data", 3 "file_data") are reliable streams: the connecting side opens a TCP
 * connection to the peer's endpoint and names the component in one byte; the peer acks it (1) when that
 * component is listened on within LISTEN_WAIT_MS, else refuses it (0).
 */
package stubs.relay;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IceLink {
    public static final int CMD = 1, DATA = 2, FILE_DATA = 3;
    private static final long LISTEN_WAIT_MS = 5000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String peerJid;
    private final ServerSocket endpoint;
    private volatile int peerPort;
    private final Map<Integer, BlockingQueue<Socket>> listeners =
            new ConcurrentHashMap<Integer, BlockingQueue<Socket>>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private volatile boolean closed;

    private IceLink(String peerJid) throws IOException {
        this.peerJid = peerJid;
        endpoint = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        thread("ice-endpoint", new Runnable() {
            public void run() {
                while (!closed) {
                    try {
                        final Socket s = endpoint.accept();
                        thread("ice-channel", new Runnable() {
                            public void run() {
                                handle(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Offers a link to peerJid through the relay; null when the peer is offline, refuses or does not answer. */
    public static IceLink connect(RelayNode node, String peerJid, long timeoutMs) {
        if (node == null || !node.isBuddyOnline(peerJid)) {
            return null;
        }
        String sid = Long.toHexString(RANDOM.nextLong());
        BlockingQueue<String> answer = node.expectAnswer(sid);
        IceLink link = null;
        try {
            link = new IceLink(peerJid);
            if (node.ice(peerJid, "offer " + sid + " " + link.endpoint.getLocalPort()) == RelayNode.OK) {
                String a = answer.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (a != null && a.startsWith("answer ")) {
                    link.peerPort = Integer.parseInt(a.substring(7));
                    return link;
                }
            }
        } catch (IOException e) {
            // no endpoint
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            node.forget(sid);
        }
        if (link != null) {
            link.close();
        }
        return null;
    }

    /** Answers an offer {from, sid, port} (RelayNode.nextOffer), listening on the given components first. */
    public static IceLink answer(RelayNode node, String[] offer, int... listenComps) throws IOException {
        IceLink link = new IceLink(offer[0]);
        link.peerPort = Integer.parseInt(offer[2]);
        for (int c : listenComps) {
            link.listen(c);
        }
        node.ice(offer[0], "answer " + offer[1] + " " + link.endpoint.getLocalPort());
        return link;
    }

    public static void reject(RelayNode node, String[] offer) {
        node.ice(offer[0], "reject " + offer[1]);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Accepts channels of this component from the peer; false when closed or already listened on. */
    public boolean listen(int comp) {
        return !closed && listeners.put(comp, new LinkedBlockingQueue<Socket>()) == null;
    }

    public void unlisten(int comp) {
        BlockingQueue<Socket> q = listeners.remove(comp);
        if (q != null) {
            for (Socket s : q) {
                close(s);
            }
        }
    }

    /** Next channel of a listened component; null on timeout (timeoutMs <= 0 waits for ever). */
    public Socket accept(int comp, long timeoutMs) throws IOException {
        BlockingQueue<Socket> q = listeners.get(comp);
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (q != null && !closed && listeners.get(comp) == q) {
                Socket s = q.poll(200, TimeUnit.MILLISECONDS);
                if (s != null) {
                    return s;
                }
                if (timeoutMs > 0 && System.currentTimeMillis() >= end) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        throw new IOException("not listening");
    }

    /** Opens a channel of a component to the peer; null when the peer does not take it. */
    public Socket connect(int comp, int timeoutMs) {
        if (closed) {
            return null;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), peerPort), timeoutMs);
            s.setTcpNoDelay(true);
            s.setSoTimeout(timeoutMs);
            s.getOutputStream().write(comp);
            s.getOutputStream().flush();
            if (s.getInputStream().read() == 1) {
                s.setSoTimeout(0);
                track(s);
                return s;
            }
        } catch (IOException e) {
            // refused or timed out
        }
        close(s);
        return null;
    }

    public void close() {
        closed = true;
        try {
            endpoint.close();
        } catch (IOException e) {
            // closing
        }
        for (Integer c : listeners.keySet()) {
            unlisten(c);
        }
        for (Socket s : sockets) {
            close(s);
        }
    }

    private void handle(Socket s) {
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout((int) LISTEN_WAIT_MS);
            InputStream in = s.getInputStream();
            int comp = in.read();
            long end = System.currentTimeMillis() + LISTEN_WAIT_MS;
            BlockingQueue<Socket> q;
            while ((q = listeners.get(comp)) == null && !closed && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            if (q != null && !closed) {
                s.setSoTimeout(0);
                track(s);
                s.getOutputStream().write(1);
                s.getOutputStream().flush();
                q.add(s);
                return;
            }
            s.getOutputStream().write(0);
        } catch (IOException e) {
            // the peer left
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(s);
    }

    private void track(Socket s) {
        for (Socket old : sockets) {
            if (old.isClosed()) {
                sockets.remove(old);
            }
        }
        sockets.add(s);
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // closing
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
