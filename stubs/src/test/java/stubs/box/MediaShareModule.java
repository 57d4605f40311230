/*
 * Stand-in box, "MEDIASHARE" module (media share, the box as a network media player): on
 * set_next_avtransport_url it pulls the file from the phone's HTTP server, "plays" it on a real clock
 * (duration from the bytes it got: a WAV's byte rate, else 128 kbit/s; images have none) and answers
 * av_start / av_pause / av_stop / seek and the position polls from that state; at the end of the media
 * it tells the phone "finished". edgeOut() stands for the box's own user taking the screen back.
 */
package stubs.box;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MediaShareModule implements StandInBox.Module {
    public volatile String url;
    public volatile String type;
    /** Bytes the box pulled for the current media; -1 when none. */
    public volatile long fetched = -1;
    private long durationMs;
    private long positionMs;
    private long startedAt;
    private boolean playing;
    private StandInBox.Session session;
    private final Timer clock = new Timer("box-mediashare", true);
    private TimerTask end;

    public static MediaShareModule on(StandInBox box) {
        MediaShareModule m = new MediaShareModule();
        box.module("MEDIASHARE", m);
        return m;
    }

    public synchronized void onMessage(StandInBox.Session s, String payload) throws IOException {
        session = s;
        try {
            handle(s, payload.trim());
        } finally {
            scheduleEnd();
        }
    }

    private void handle(StandInBox.Session s, String p) throws IOException {
        String next = StandInBox.value(p, "set_next_avtransport_url");
        String seek = StandInBox.value(p, "seek");
        if (next != null) {
            String len = StandInBox.value(p, "file_len");
            reply(s, "av_start_result", fetch(next, type = StandInBox.value(p, "type"), len) ? "success" : "failed");
        } else if (seek != null) {
            long to = Long.parseLong(seek);
            boolean ok = fetched >= 0 && to >= 0 && to <= durationMs;
            if (ok) {
                positionMs = to;
                startedAt = System.currentTimeMillis();
            }
            reply(s, "seek_result", ok ? "success" : "failed");
        } else if (p.equals("av_start")) {
            String r = fetched < 0 ? "failed" : durationMs > 0 && position() >= durationMs ? "finished" : "success";
            if (r.equals("success") && !playing) {
                playing = true;
                startedAt = System.currentTimeMillis();
            }
            reply(s, "av_start_result", r);
        } else if (p.equals("av_pause")) {
            boolean ok = playing;
            if (ok) {
                positionMs = position();
                playing = false;
            }
            reply(s, "av_pause_result", ok ? "success" : "failed");
        } else if (p.equals("av_stop")) {
            reply(s, "av_stop_result", fetched >= 0 ? "success" : "failed");
            clear();
        } else if (p.equals("get_current_position")) {
            s.send("MEDIASHARE", "{\"current_position\":" + position() + "}");
        } else if (p.equals("get_position_info")) {
            long at = position();
            s.send("MEDIASHARE", "{\"position_info\":\"{\\\"total_position\\\":" + durationMs
                    + ",\\\"current_position\\\":" + at + "}\"}");
        }
    }

    /** The box's own user takes the screen: playback ends and the phone is told it was edged out. */
    public synchronized void edgeOut() throws IOException {
        clear();
        scheduleEnd();
        if (session != null) {
            reply(session, "av_stop_result", "edge_out");
        }
    }

    public synchronized boolean playing() {
        return playing;
    }

    public synchronized long position() {
        long at = playing ? positionMs + System.currentTimeMillis() - startedAt : positionMs;
        return Math.min(at, durationMs);
    }

    private boolean fetch(String from, String mime, String expected) {
        clear();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) {
                return false;
            }
            InputStream in = c.getInputStream();
            byte[] head = new byte[32];
            byte[] buf = new byte[8192];
            long n = 0;
            for (int r; (r = in.read(buf)) > 0; n += r) {
                if (n < head.length) {
                    System.arraycopy(buf, 0, head, (int) n, (int) Math.min(r, head.length - n));
                }
            }
            in.close();
            if (expected != null && Long.parseLong(expected) != n) {
                return false;
            }
            boolean wav = new String(head, 0, 4, "ISO-8859-1").equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE");
            long rate = wav ? (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (long) (head[31] & 0xff) << 24 : 16000;
            url = from;
            fetched = n;
            durationMs = mime != null && mime.startsWith("image") ? 0 : (wav ? n - 44 : n) * 1000 / Math.max(rate, 1);
            playing = true;
            startedAt = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** While playing, the end of the media is told to the phone as a finished start. */
    private void scheduleEnd() {
        if (end != null) {
            end.cancel();
        }
        if (!playing || durationMs == 0) {
            return;
        }
        final StandInBox.Session s = session;
        end = new TimerTask() {
            public void run() {
                synchronized (MediaShareModule.this) {
                    if (playing && position() >= durationMs) {
                        playing = false;
                        try {
                            reply(s, "av_start_result", "finished");
                        } catch (IOException e) {
                            // the phone left
                        }
                    }
                }
            }
        };
        clock.schedule(end, durationMs - position());
    }

    private void clear() {
        url = null;
        fetched = -1;
        durationMs = positionMs = 0;
        playing = false;
    }

    private static void reply(StandInBox.Session s, String key, String result) throws IOException {
        s.send("MEDIASHARE", "{\"" + key + "\":\"" + result + "\"}");
    }
}
