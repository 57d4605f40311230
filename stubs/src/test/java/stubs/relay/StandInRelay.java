/*
 * Stand-in P2P/XMPP relay (the server behind the native txp2p libraries, not rebuilt but stood in for):
 * an XMPP-like presence and message relay on loopback TCP. Nodes log in as account@xmpp.example/resource
 * with the account's XMPP password; each node is told of its account's other nodes going online (with
 * their payload text) and offline; messages and ICE offers/answers are relayed between an account's nodes.
 * One text line per message: fields split by spaces, free text Base64 (see RelayNode).
 */
package stubs.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRelay {
    public static final String DOMAIN = "xmpp.example";
    /** The XMPP client port; the shadows use it unless -Dboxassistant.relayPort says otherwise. */
    public static final int PORT = 5222;

    /** Every login, logout and relayed message, in order ("LOGIN jid", "MSG from to", "ICE from to"). */
    public final List<String> log = new CopyOnWriteArrayList<String>();
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, Conn> online = new ConcurrentHashMap<String, Conn>();
    private final int port;
    private ServerSocket server;

    public StandInRelay(int port) {
        this.port = port;
    }

    /** Sets the XMPP password an account must log in with; without one the given password is accepted. */
    public StandInRelay password(String account, String xmppPass) {
        passwords.put(account.toLowerCase(), xmppPass);
        return this;
    }

    public int port() {
        return server == null ? port : server.getLocalPort();
    }

    public synchronized StandInRelay start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread("relay-accept", new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Conn c = new Conn(server.accept());
                        thread("relay-conn", new Runnable() {
                            public void run() {
                                c.serve();
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return this;
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing
        }
        for (Conn c : online.values()) {
            c.close();
        }
    }

    /** Full JIDs of the account's online nodes. */
    public List<String> online(String account) {
        List<String> out = new ArrayList<String>();
        for (Conn c : online.values()) {
            if (c.account.equals(account.toLowerCase())) {
                out.add(c.jid);
            }
        }
        return out;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** One node's connection. */
    private class Conn {
        final Socket socket;
        Writer out;
        String account = "";
        String jid;
        String payload = "";

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }

        void serve() {
            try {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String[] login = split(in.readLine(), 5);
                if (!"LOGIN".equals(login[0]) || login[1].isEmpty() || login[3].isEmpty()) {
                    send("FAIL -8");
                    close();
                    return;
                }
                String expected = passwords.get(login[1].toLowerCase());
                if (expected != null && !expected.equals(RelayNode.dec(login[2]))) {
                    log.add("DENIED " + login[1]);
                    send("FAIL -16");
                    close();
                    return;
                }
                account = login[1].toLowerCase();
                jid = login[1] + "@" + DOMAIN + "/" + login[3];
                payload = RelayNode.dec(login[4]);
                Conn old = online.put(jid, this);
                if (old != null) {
                    old.close();
                }
                send("OK " + jid);
                log.add("LOGIN " + jid);
                for (Conn c : online.values()) {
                    if (c != this && c.account.equals(account)) {
                        send("ONLINE " + c.jid + " " + RelayNode.enc(c.payload));
                    }
                }
                announce("ONLINE " + jid + " " + RelayNode.enc(payload));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = split(line, 3);
                    if ("PRESENCE".equals(f[0])) {
                        payload = RelayNode.dec(f[1]);
                        announce("ONLINE " + jid + " " + RelayNode.enc(payload));
                    } else if ("MSG".equals(f[0]) || "ICE".equals(f[0])) {
                        Conn to = online.get(f[1]);
                        if (to != null && to.account.equals(account)) {
                            log.add(f[0] + " " + jid + " " + f[1]);
                            to.send(f[0] + " " + jid + " " + f[2]);
                        }
                    } else if ("BYE".equals(f[0])) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the node left
            } catch (RuntimeException e) {
                // a malformed line ends the connection
            }
            close();
            if (jid != null && online.remove(jid, this)) {
                log.add("LOGOUT " + jid);
                announce("OFFLINE " + jid);
            }
        }

        /** Tells the account's other nodes. */
        void announce(String line) {
            for (Conn c : online.values()) {
                if (c != this && c.account.equals(account)) {
                    c.send(line);
                }
            }
        }
    }

    static String[] split(String line, int n) {
        if (line == null) {
            throw new IllegalArgumentException("no line");
        }
        String[] f = line.split(" ", n);
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = i < f.length ? f[i] : "";
        }
        return out;
    }

    /** Runs the relay alone: StandInRelay [port] [account xmppPass]... */
    public static void main(String[] args) throws Exception {
        StandInRelay relay = new StandInRelay(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        for (int i = 1; i + 1 < args.length; i += 2) {
            relay.password(args[i], args[i + 1]);
        }
        relay.start();
        System.out.println("stand-in relay " + DOMAIN + " on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
