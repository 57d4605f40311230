/*
 * Stand-in box, "live" module: the box's channel list (groups of programs with ts_id, service_id,
 * logic_id) with its version and area, the program the TV plays, and the live streams. The list goes
 * out whole as all_program_info (Base64 of gzip, what utils/Unzip.unzip reads) or by group
 * (group_info, program_info); play_prog_on_stb changes the TV's program; get_play_url answers a URL on
 * the box's HTTP port (http_server_port) where the channel's MPEG-TS is served without end (a live
 * channel: its frames go on until the phone closes the stream), or the
 * tuner-busy failure while tunerOwner is set. On a remote session (over RemoteBoxLink) the URL is
 * udp://127.0.0.1:8765 instead, and that MPEG-TS goes out on the "data" channel, one TS packet every
 * 40 ms over and over, until stop_live_play or the next play (which close it) or the channel's end.
 * The HTTP port also serves files other modules put().
 */
package stubs.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class LiveModule implements StandInBox.Module {

    /** One program of the list. */
    public static class Prog {
        public final int ts, sid, logic;
        public final String name;

        Prog(int ts, int sid, int logic, String name) {
            this.ts = ts;
            this.sid = sid;
            this.logic = logic;
            this.name = name;
        }
    }

    public final List<String> groupNames = new ArrayList<String>();
    public final List<List<Prog>> groups = new ArrayList<List<Prog>>();
    public final List<Prog> progs = new ArrayList<Prog>();
    /** Who holds the tuner (e.g. "TV"); while set, get_play_url fails with bind_tuner_failed. */
    public volatile String tunerOwner;
    /** The TV's program: group index and program index in that group. */
    public volatile int tvGroup, tvProg;
    /** Paths served on the box's HTTP port (besides /live/<ts>_<sid>.ts). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Paths (with query) the phone fetched from the HTTP port, in order. */
    public final List<String> served = new CopyOnWriteArrayList<String>();
    private final StandInBox box;
    private HttpServer http;
    /** The remote stream being sent; a new play or stop_live_play replaces it. */
    private volatile Object streaming;

    LiveModule(StandInBox box) {
        this.box = box;
    }

    /** Registers a module with the box's channel list and starts its HTTP port. */
    public static LiveModule on(StandInBox box) throws IOException {
        final LiveModule m = new LiveModule(box);
        m.group("央视", m.prog(1, 101, 1, "CCTV-1"), m.prog(1, 102, 2, "CCTV-2"), m.prog(1, 105, 5, "CCTV-5高清"));
        m.group("卫视", m.prog(2, 201, 21, "湖南卫视"), m.prog(2, 202, 22, "浙江卫视"), m.prog(1, 101, 1, "CCTV-1"));
        m.group("3D", m.prog(3, 301, 31, "3D电影"));
        m.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(box.address()),
                Integer.parseInt(box.info.get("http_server_port"))), 0);
        m.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "box-http");
            t.setDaemon(true);
            return t;
        }));
        m.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                m.served.add(String.valueOf(ex.getRequestURI()));
                Prog live = path.startsWith("/live/") ? m.live(path) : null;
                if (live != null) {
                    ex.sendResponseHeaders(200, 0);
                    try (OutputStream out = ex.getResponseBody()) {
                        for (int first = 0; ; first += 50) {
                            out.write(ts(live.sid, first, 50));
                        }
                    } catch (IOException e) {
                        // the phone closed the channel
                    }
                    return;
                }
                byte[] body = m.files.get(path);
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        m.http.start();
        box.module("live", m);
        return m;
    }

    public void stop() {
        http.stop(0);
    }

    /** The program with this ts_id/service_id, or a new one added to the whole list. */
    public Prog prog(int ts, int sid, int logic, String name) {
        for (Prog p : progs) {
            if (p.ts == ts && p.sid == sid) {
                return p;
            }
        }
        Prog p = new Prog(ts, sid, logic, name);
        progs.add(p);
        return p;
    }

    public void group(String name, Prog... members) {
        groupNames.add(name);
        List<Prog> g = new ArrayList<Prog>();
        for (Prog p : members) {
            g.add(p);
        }
        groups.add(g);
    }

    public void onMessage(StandInBox.Session s, String payload) throws IOException {
        int colon = payload.indexOf(':');
        String cmd = colon < 0 ? payload.trim() : payload.substring(0, colon);
        String data = colon < 0 ? "" : payload.substring(colon + 1);
        if (cmd.equals("get_area_code")) {
            s.send("live", "area_code:{\"area_code\":\"" + box.info.get("areacode") + "\"}");
        } else if (cmd.equals("get_area_name")) {
            s.send("live", "area_name:{\"area_name\":\"" + box.info.get("area_name") + "\"}");
        } else if (cmd.equals("get_connection_info")) {
            s.send("live", "connection_info:{\"area_code\":\"" + box.info.get("areacode") + "\",\"area_name\":\""
                    + box.info.get("area_name") + "\",\"version\":\"" + box.info.get("program_version") + "\"}");
        } else if (cmd.equals("get_program_version")) {
            s.send("live", "program_version:{\"version\":\"" + box.info.get("program_version") + "\"}");
        } else if (cmd.equals("get_all_program_info")) {
            s.send("live", "all_program_info:" + gzipBase64(allProgramInfo()));
        } else if (cmd.equals("get_group_info")) {
            StringBuilder sb = new StringBuilder("group_info:{\"groups\":[");
            for (int g = 0; g < groups.size(); g++) {
                sb.append(g > 0 ? "," : "").append("{\"group_id\":").append(g)
                        .append(",\"group_name\":\"").append(groupNames.get(g)).append("\"}");
            }
            s.send("live", sb.append("]}").toString());
        } else if (cmd.equals("get_program_info")) {
            int g = Integer.parseInt(StandInBox.value(data, "group_id"));
            StringBuilder sb = new StringBuilder("program_info:{\"group_id\":" + g + ",\"progs\":[");
            for (int i = 0; i < groups.get(g).size(); i++) {
                sb.append(i > 0 ? "," : "").append(progJson(groups.get(g).get(i), -1));
            }
            s.send("live", sb.append("]}").toString());
        } else if (cmd.equals("get_current_play_service")) {
            s.send("live", "current_play_service:0,0," + tvGroup + "," + tvProg);
        } else if (cmd.equals("play_prog_on_stb")) {
            String[] f = data.split(",");
            int g = Integer.parseInt(f[0].trim());
            for (int i = 0; i < groups.get(g).size(); i++) {
                Prog p = groups.get(g).get(i);
                if (p.ts == Integer.parseInt(f[1].trim()) && p.sid == Integer.parseInt(f[2].trim())) {
                    tvGroup = g;
                    tvProg = i;
                }
            }
        } else if (cmd.equals("get_play_url")) {
            playUrl(s, data);
        } else if (cmd.equals("stop_live_play")) {
            streaming = null;
            s.send("live", "stop_live_play_result:{\"result\":\"success\"}");
        }
    }

    private void playUrl(StandInBox.Session s, String data) throws IOException {
        int ts = Integer.parseInt(StandInBox.value(data, "ts_id"));
        int sid = Integer.parseInt(StandInBox.value(data, "service_id"));
        String ids = "\"ts_id\":" + ts + ",\"service_id\":" + sid;
        Prog prog = null;
        for (Prog p : progs) {
            if (p.ts == ts && p.sid == sid) {
                prog = p;
            }
        }
        if (tunerOwner != null) {
            s.send("live", "play_url:{\"result\":\"failed\",\"reason\":\"bind_tuner_failed\",\"reason_belong\":\""
                    + tunerOwner + "\"," + ids + "}");
        } else if (prog == null) {
            s.send("live", "play_url:{\"result\":\"failed\",\"reason\":\"do_not_find_pids_info\"," + ids + "}");
        } else {
            String url = s.remote != null ? "udp://127.0.0.1:8765" : "http://" + box.address() + ":"
                    + box.info.get("http_server_port") + "/live/" + ts + "_" + sid + ".ts?rate="
                    + StandInBox.value(data, "code_rate");
            s.send("live", "play_url:{\"result\":\"success\",\"reason\":\"resource_prepared_for_get_url\"," + ids + "}");
            s.send("live", "play_url:{\"result\":\"success\",\"reason\":\"\",\"url\":\"" + url
                    + "\"," + ids + ",\"default_code_rate\":3,\"code_rate_count\":2,"
                    + "\"support_code_rates\":[{\"code_rate_index\":2,\"code_rate_name\":\"标清\"},"
                    + "{\"code_rate_index\":3,\"code_rate_name\":\"高清\"}]}");
            if (s.remote != null) {
                send(s.remote, ts(prog.sid, 50));
            }
        }
    }

    /** Sends the stream on the remote link's "data" channel, one TS packet every 40 ms, over and over. */
    private void send(final RemoteBoxLink link, final byte[] stream) {
        final Object me = new Object();
        streaming = me;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    OutputStream out = link.openData();
                    for (int i = 0; out != null && streaming == me; i = (i + 188) % stream.length) {
                        out.write(stream, i, 188);
                        out.flush();
                        Thread.sleep(40);
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // the phone closed the channel
                } catch (InterruptedException e) {
                    // stopping
                }
            }
        }, "box-live-data");
        t.setDaemon(true);
        t.start();
    }

    String allProgramInfo() {
        StringBuilder sb = new StringBuilder("{\"groups\":[");
        for (int g = 0; g < groups.size(); g++) {
            sb.append(g > 0 ? "," : "").append("{\"group_id\":").append(g).append(",\"group_name\":\"")
                    .append(groupNames.get(g)).append("\",\"progs\":[");
            for (int i = 0; i < groups.get(g).size(); i++) {
                sb.append(i > 0 ? "," : "").append("{\"prog_index\":").append(progs.indexOf(groups.get(g).get(i)))
                        .append(",\"sort_index\":").append(i).append('}');
            }
            sb.append("]}");
        }
        sb.append("],\"progs\":[");
        for (int i = 0; i < progs.size(); i++) {
            sb.append(i > 0 ? "," : "").append(progJson(progs.get(i), i));
        }
        return sb.append("]}").toString();
    }

    private static String progJson(Prog p, int sortIndex) {
        return "{" + (sortIndex >= 0 ? "\"sort_index\":" + sortIndex + "," : "") + "\"service_name\":\"" + p.name
                + "\",\"ts_id\":" + p.ts + ",\"service_id\":" + p.sid + ",\"logic_id\":" + p.logic + "}";
    }

    static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(text.getBytes(StandardCharsets.UTF_8));
        gz.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The channel's stream, when the path names a program of the list. */
    /** The program a /live/<ts>_<sid>.ts path names, or null. */
    private Prog live(String path) {
        String[] ids = path.substring("/live/".length()).replace(".ts", "").split("_");
        for (Prog p : progs) {
            if (ids.length == 2 && String.valueOf(p.ts).equals(ids[0]) && String.valueOf(p.sid).equals(ids[1])) {
                return p;
            }
        }
        return null;
    }

    /** An MPEG-TS of one H.264 elementary stream (PAT, PMT, then frames 40 ms apart carrying seed). */
    public static byte[] ts(int seed, int frames) {
        return ts(seed, 0, frames);
    }

    /** Frames first.. of that stream, after a PAT and PMT of their own, so that a live channel goes on. */
    static byte[] ts(int seed, int first, int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet(out, 0, section(new int[] {0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00}));
        packet(out, 0x100, section(new int[] {0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0,
                0x1B, 0xE1, 0x01, 0xF0, 0}));
        for (int f = first; f < first + frames; f++) {
            long pts = 90000 + f * 3600L;
            byte[] pes = new byte[184];
            int[] head = {0, 0, 1, 0xE0, 0, 178, 0x80, 0x80, 5, (int) (0x21 | ((pts >> 29) & 0x0E)),
                    (int) (pts >> 22) & 0xFF, (int) (((pts >> 14) & 0xFE) | 1), (int) (pts >> 7) & 0xFF,
                    (int) (((pts << 1) & 0xFE) | 1)};
            for (int i = 0; i < pes.length; i++) {
                pes[i] = (byte) (i < head.length ? head[i] : seed + f);
            }
            packet(out, 0x101, pes);
        }
        return out.toByteArray();
    }

    private static byte[] section(int[] s) {
        byte[] b = new byte[s.length + 5];
        for (int i = 0; i < s.length; i++) {
            b[i + 1] = (byte) s[i];
        }
        int crc = 0xFFFFFFFF;
        for (int i = 1; i <= s.length; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            b[s.length + 1 + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return b;
    }

    private static int counter;

    private static void packet(ByteArrayOutputStream out, int pid, byte[] payload) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | (counter++ & 0x0F));
        System.arraycopy(payload, 0, p, 4, Math.min(payload.length, 184));
        out.write(p, 0, p.length);
    }
}
