/*
 * A node's connection to the stand-in relay (StandInRelay): login, presence of the account's other nodes,
 * messages and ICE signalling. Used by the DeviceNode/IceNegoHelper shadows (the phone) and by the stand-in
 * box's RemoteBoxLink. Return codes follow DeviceNode's Conn* constants.
 */
package stubs.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one line-based TCP connection to a relay. login sends LOGIN with the password and payload
 * in Base64, waits up to 5 s for OK or a FAIL code, then starts a daemon reader thread. That
 * thread puts ONLINE/OFFLINE into the buddy map and hands them to the listener on one callback
 * thread. MSG lines go into a queue that drops its oldest entry past 256, which recv waits on. An
 * ICE offer goes into a queue capped at 16; any other ICE reply goes to the queue expectAnswer
 * registered for its sid. If the connection breaks without logout, every buddy is reported offline
 * and then lost. Either way the callback executor is then shut down, so no later listener events
 * are delivered.
 */
public class RelayNode {
    /** Presence events, delivered in order on one callback thread. */
    public interface Listener {
        void online(String jid, String payload);

        void offline(String jid);

        /** The relay connection broke (not by logout). */
        void lost();
    }

    public static final int OK = 0, IO_ERROR = -7, PARSE_ERROR = -8, REFUSED = -9, DNS_ERROR = -10,
            AUTH_FAILED = -16, NOT_CONNECTED = -18;
    private static final int QUEUE_MAX = 256;

    private final Listener listener;
    /** Online buddies: full JID -> payload. */
    private final Map<String, String> buddies = new ConcurrentHashMap<String, String>();
    /** Received messages: {from JID, data}; guarded by itself. */
    private final LinkedList<Object[]> messages = new LinkedList<Object[]>();
    /** Received ICE offers: {from JID, sid, port}. */
    private final LinkedBlockingQueue<String[]> offers = new LinkedBlockingQueue<String[]>();
    private final Map<String, BlockingQueue<String>> answers = new ConcurrentHashMap<String, BlockingQueue<String>>();
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "relay-node-callbacks");
            t.setDaemon(true);
            return t;
        }
    });
    private Socket socket;
    private Writer out;
    private volatile String jid;
    private volatile boolean closing;

    public RelayNode(Listener listener) {
        this.listener = listener;
    }

    /** Logs in; 0 when online, else AUTH_FAILED, REFUSED, DNS_ERROR, IO_ERROR. */
    public int login(String host, int port, String account, String pass, String resource, String payload) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            final BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            line("LOGIN " + account + " " + enc(pass) + " " + resource + " " + enc(payload));
            String[] r = StandInRelay.split(in.readLine(), 2);
            if (!"OK".equals(r[0])) {
                socket.close();
                return "FAIL".equals(r[0]) ? Integer.parseInt(r[1]) : PARSE_ERROR;
            }
            socket.setSoTimeout(0);
            jid = r[1];
            Thread t = new Thread(new Runnable() {
                public void run() {
                    read(in);
                }
            }, "relay-node " + jid);
            t.setDaemon(true);
            t.start();
            return OK;
        } catch (UnknownHostException e) {
            return DNS_ERROR;
        } catch (ConnectException e) {
            return REFUSED;
        } catch (IOException e) {
            return IO_ERROR;
        } catch (RuntimeException e) {
            return PARSE_ERROR;
        }
    }

    public String jid() {
        return jid;
    }

    public boolean isOnline() {
        return jid != null && !closing && !socket.isClosed();
    }

    public boolean isBuddyOnline(String jid) {
        return jid != null && buddies.containsKey(jid.trim());
    }

    public void logout() {
        closing = true;
        try {
            line("BYE");
        } catch (IOException e) {
            // already gone
        }
        close();
        callbacks.shutdown();
    }

    /** Updates this node's online payload. */
    public int presence(String payload) {
        return send("PRESENCE " + enc(payload));
    }

    public int send(String to, byte[] data) {
        return send("MSG " + to + " " + Base64.getEncoder().encodeToString(data));
    }

    /** Next message {from, byte[]} (from a given JID when from != null); null on timeout or logout. */
    public Object[] recv(String from, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (messages) {
            while (isOnline()) {
                for (Iterator<Object[]> it = messages.iterator(); it.hasNext();) {
                    Object[] m = it.next();
                    if (from == null || from.equals(m[0])) {
                        it.remove();
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    messages.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    /** Sends ICE signalling text to a node of the account. */
    public int ice(String to, String text) {
        return send("ICE " + to + " " + enc(text));
    }

    /** Next ICE offer {from, sid, port}; null on timeout. */
    public String[] nextOffer(long timeoutMs) throws InterruptedException {
        return offers.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Registers for the answer to offer sid ("answer <port>" or "reject"); forget(sid) when done. */
    BlockingQueue<String> expectAnswer(String sid) {
        BlockingQueue<String> q = new LinkedBlockingQueue<String>();
        answers.put(sid, q);
        return q;
    }

    void forget(String sid) {
        answers.remove(sid);
    }

    private int send(String line) {
        if (!isOnline()) {
            return NOT_CONNECTED;
        }
        try {
            line(line);
            return OK;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    private synchronized void line(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing
        }
        synchronized (messages) {
            messages.notifyAll();
        }
    }

    private void read(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                final String[] f = StandInRelay.split(line, 3);
                if ("ONLINE".equals(f[0])) {
                    buddies.put(f[1], dec(f[2]));
                    callback(new Runnable() {
                        public void run() {
                            listener.online(f[1], dec(f[2]));
                        }
                    });
                } else if ("OFFLINE".equals(f[0])) {
                    buddies.remove(f[1]);
                    callback(new Runnable() {
                        public void run() {
                            listener.offline(f[1]);
                        }
                    });
                } else if ("MSG".equals(f[0])) {
                    synchronized (messages) {
                        if (messages.size() >= QUEUE_MAX) {
                            messages.removeFirst();
                        }
                        messages.add(new Object[] {f[1], Base64.getDecoder().decode(f[2])});
                        messages.notifyAll();
                    }
                } else if ("ICE".equals(f[0])) {
                    String[] t = dec(f[2]).split(" ");
                    BlockingQueue<String> q = answers.get(t[1]);
                    if ("offer".equals(t[0]) && offers.size() < 16) {
                        offers.add(new String[] {f[1], t[1], t[2]});
                    } else if (q != null) {
                        q.add(t[0] + (t.length > 2 ? " " + t[2] : ""));
                    }
                }
            }
        } catch (IOException e) {
            // connection broke
        } catch (RuntimeException e) {
            // malformed line
        }
        close();
        if (!closing) {
            for (final String b : buddies.keySet()) {
                buddies.remove(b);
                callback(new Runnable() {
                    public void run() {
                        listener.offline(b);
                    }
                });
            }
            callback(new Runnable() {
                public void run() {
                    listener.lost();
                }
            });
        }
        callbacks.shutdown();
    }

    private void callback(Runnable r) {
        if (listener != null && !callbacks.isShutdown()) {
            callbacks.execute(r);
        }
    }

    static String enc(String s) {
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    static String dec(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
