/*
 * Stand-in set-top box (a device, not rebuilt): answers the phone's UDP discovery probe and serves the
 * framed TCP command protocol (VERSION(12) + LEN(6) + MODULE(12) + payload) on loopback. It keeps the
 * state that the phone's commands change; each area registers the modules it needs with module().
 */
package stubs.box;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start() binds the command server and two discovery sockets, one on the shared discovery port and
 * one on the box's own address. It runs each on a daemon loop that stop() closes and joins.
 * Discovery answers "search_stb" probes from the unicast socket with selected info keys and
 * applies "rename_stb". Each TCP connection or remote channel gets a Session that reads frames and
 * logs every message in received. The Session answers the first message with connectdeny when
 * denyHolder is set, or with the handshake when that message is "connection". It hands later
 * messages to the module registered under the frame's module name and ignores any name that has no
 * module.
 */
public class StandInBox {

    /** Handles one module's messages from the phone. */
    public interface Module {
        void onMessage(Session session, String payload) throws IOException;
    }

    public static final int DISCOVERY_PORT = 20010;
    public static final String VERSION = "v002.000.001";

    /** What the box tells about itself (discovery reply and connection handshake keys). */
    public final Map<String, String> info = new ConcurrentHashMap<String, String>();
    /** Every message the box got, as "module payload", in order. */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** Phone ids refused with connectdeny (the box "held" by another phone). */
    public volatile String denyHolder;

    private final Map<String, Module> modules = new ConcurrentHashMap<String, Module>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final String address;
    private final int discoveryPort;
    private volatile boolean running;
    private DatagramSocket discovery;
    /** The box's own address and discovery port: replies go out from it, test/rename come in on it. */
    private DatagramSocket unicast;
    private ServerSocket server;
    /** The discovery and accept loops: stop() waits for them, so the ports are free once it returns. */
    private final List<Thread> loops = new ArrayList<Thread>();

    public StandInBox(String name, String stbId, String address, int cmdPort) {
        this(name, stbId, address, cmdPort, DISCOVERY_PORT);
    }

    public StandInBox(String name, String stbId, String address, int cmdPort, int discoveryPort) {
        this.address = address;
        this.discoveryPort = discoveryPort;
        info.put("platform", "T2");
        info.put("cmd_port", String.valueOf(cmdPort));
        info.put("http_server_port", "8080");
        info.put("stb_id", stbId);
        info.put("stb_name", name);
        info.put("pvr_support", "yes");
        info.put("stb_num", stbId.replaceAll("\\D", ""));
        info.put("account", "");
        info.put("protocolVersion", "v2.0.1");
        info.put("boxmodel", "T2");
        info.put("areacode", "0755");
        info.put("area_name", "Shenzhen");
        info.put("program_version", "1");
        info.put("boxVersionCode", "1");
        module("heartbeat", new Module() {
            public void onMessage(Session s, String payload) throws IOException {
                if (payload.trim().equals("request")) {
                    s.send("heartbeat", "reply");
                }
            }
        });
    }

    public String address() {
        return address;
    }

    public int cmdPort() {
        return Integer.parseInt(info.get("cmd_port"));
    }

    public StandInBox module(String name, Module module) {
        modules.put(name, module);
        return this;
    }

    public synchronized StandInBox start() throws IOException {
        running = true;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), cmdPort()));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(discoveryPort));
        unicast = new DatagramSocket(null);
        unicast.setReuseAddress(true);
        unicast.bind(new InetSocketAddress(InetAddress.getByName(address), discoveryPort));
        for (final DatagramSocket in : new DatagramSocket[] {discovery, unicast}) {
            loops.add(thread("box-discovery", new Runnable() {
                public void run() {
                    discoveryLoop(in);
                }
            }));
        }
        loops.add(thread("box-accept", new Runnable() {
            public void run() {
                acceptLoop();
            }
        }));
        return this;
    }

    public synchronized void stop() {
        running = false;
        if (discovery != null) {
            discovery.close();
            unicast.close();
        }
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing
        }
        for (Session s : sessions) {
            s.close();
        }
        for (Thread t : loops) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        loops.clear();
    }

    /** Sends a message from the box to every connected phone (a push). */
    public void push(String module, String payload) {
        for (Session s : sessions) {
            try {
                s.send(module, payload);
            } catch (IOException e) {
                s.close();
            }
        }
    }

    public List<Session> sessions() {
        return Collections.unmodifiableList(new ArrayList<Session>(sessions));
    }

    /** The messages received on one module, payloads only. */
    public List<String> received(String module) {
        List<String> out = new ArrayList<String>();
        for (String r : received) {
            if (r.startsWith(module + " ")) {
                out.add(r.substring(module.length() + 1));
            }
        }
        return out;
    }

    private void discoveryLoop(DatagramSocket in) {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                in.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String[] parts = msg.split(":", 4);
                if (parts.length < 3 || !"search".equals(parts[1])) {
                    continue;
                }
                received.add("search " + parts[2] + (parts.length > 3 ? " " + parts[3] : ""));
                if ("search_stb".equals(parts[2])) {
                    byte[] reply = (parts[0] + ":search:search_response:" + json(discoveryKeys()))
                            .getBytes(StandardCharsets.UTF_8);
                    unicast.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
                } else if ("rename_stb".equals(parts[2]) && parts.length > 3) {
                    String name = value(parts[3], "stb_name");
                    if (name != null) {
                        info.put("stb_name", name);
                    }
                }
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // next probe
            }
        }
    }

    private Map<String, String> discoveryKeys() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String k : new String[] {"platform", "cmd_port", "http_server_port", "stb_id", "stb_name",
                "pvr_support", "stb_num", "account"}) {
            m.put(k, info.get(k));
        }
        return m;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = server.accept();
                final Session s = new Session(socket);
                thread("box-session", new Runnable() {
                    public void run() {
                        s.serve();
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A key's value in a flat JSON object, quoted (unescaped) or bare; null when absent. */
    public static String value(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? new com.google.gson.Gson().fromJson('"' + m.group(2) + '"', String.class) : m.group(1).trim();
    }

    /** A JSON object of string values (numbers left bare). */
    public static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            String v = e.getValue() == null ? "" : e.getValue();
            sb.append('"').append(e.getKey()).append("\":");
            if (v.matches("-?(0|[1-9]\\d{0,8})")) {
                sb.append(v);
            } else {
                sb.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.append('}').toString();
    }

    /** Serves one phone's command session over the remote P2P "cmd" channel of link until it ends. */
    public void serve(InputStream in, OutputStream out, Closeable channel, RemoteBoxLink link) {
        Session s = new Session(in, out, channel);
        s.remote = link;
        s.serve();
    }

    /** One phone's command session (TCP, or a remote channel). */
    public class Session {
        /** The remote link whose "cmd" channel carries this session; null for a LAN session. */
        public volatile RemoteBoxLink remote;
        private final Closeable channel;
        private final InputStream in;
        private final OutputStream out;
        private boolean greeted;

        Session(Socket socket) throws IOException {
            this(socket.getInputStream(), socket.getOutputStream(), socket);
        }

        Session(InputStream in, OutputStream out, Closeable channel) {
            this.channel = channel;
            this.in = in;
            this.out = out;
        }

        public synchronized void send(String module, String payload) throws IOException {
            out.write(frame(module, payload));
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                channel.close();
            } catch (IOException e) {
                // closing
            }
        }

        void serve() {
            try {
                while (true) {
                    byte[] head = readFully(in, 18);
                    int len = Integer.parseInt(new String(head, 12, 6, StandardCharsets.US_ASCII).trim());
                    byte[] body = readFully(in, len);
                    String module = new String(body, 0, 12, StandardCharsets.UTF_8).trim();
                    String payload = new String(body, 12, len - 12, StandardCharsets.UTF_8);
                    received.add(module + " " + payload);
                    if (!greeted) {
                        greeted = true;
                        if (denyHolder != null) {
                            send("connectdeny", "{\"id\":\"" + denyHolder + "\",\"phone\":\"unknown\",\"model\":\"X\"}");
                            close();
                            return;
                        }
                        sessions.add(this);
                        if ("connection".equals(module)) {
                            send("connection", json(handshakeKeys()));
                            continue;
                        }
                    }
                    Module m = modules.get(module);
                    if (m != null) {
                        m.onMessage(this, payload);
                    }
                }
            } catch (IOException e) {
                // the phone left
            } catch (RuntimeException e) {
                // a malformed frame ends the session
            }
            close();
        }
    }

    private Map<String, String> handshakeKeys() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("volume", "10");
        m.put("areacode", info.get("areacode"));
        m.put("boxno", info.get("stb_num"));
        m.put("boxshortno", info.get("stb_num"));
        m.put("boxmodel", info.get("boxmodel"));
        m.put("dtv_type", "0");
        m.put("program_version", info.get("program_version"));
        m.put("area_name", info.get("area_name"));
        m.put("protocolVersion", info.get("protocolVersion"));
        m.put("is_support_tv_prepared_status", "true");
        m.put("is_support_muti_code_rate", "true");
        m.put("account", info.get("account"));
        m.put("name", info.get("stb_name"));
        m.put("boxVersionCode", info.get("boxVersionCode"));
        return m;
    }

    /** VERSION(12) + LEN(6, right-aligned) + MODULE(12, left-aligned) + payload. */
    public static byte[] frame(String module, String payload) {
        byte[] body = (String.format("%-12s", module) + payload).getBytes(StandardCharsets.UTF_8);
        byte[] head = (VERSION + String.format("%6d", body.length)).getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("closed");
            }
            off += r;
        }
        return b;
    }

    /** Runs one box alone: StandInBox [name] [stb_id] [address] [cmd_port]. */
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Living room";
        String id = args.length > 1 ? args[1] : "box12345678910";
        String addr = args.length > 2 ? args[2] : "127.0.0.2";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 20020;
        new StandInBox(name, id, addr, port).start();
        System.out.println("stand-in box " + id + " on " + addr + ":" + port + ", discovery :" + DISCOVERY_PORT);
        Thread.currentThread().join();
    }
}
