/*
 * Stand-in box, "pvr" module (recording): the booked events (one tuner, so bookings must not overlap),
 * the recorded files with their free space, and a pending clash waiting for order_conflict_dispose.
 * Recorded files are served on the box's HTTP port (LiveModule.files) at their http_path. Requests must
 * be valid JSON where the protocol sends JSON (a bare date is refused).
 */
package stubs.box;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PvrModule implements StandInBox.Module {

    /** A booked or recorded event. */
    public static class Event {
        public int ts, sid, eventId, duration;
        public String name, serviceName, start; // start "yyyy-MM-dd HH:mm:ss"
        public String localPath;
        public byte[] file;

        long startMs() {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start).getTime();
            } catch (ParseException e) {
                return -1;
            }
        }

        String json() {
            return "{\"ts_id\":" + ts + ",\"service_id\":" + sid + ",\"event_id\":" + eventId + ",\"event_name\":\""
                    + name + "\",\"service_name\":\"" + serviceName + "\",\"start_time\":\"" + start
                    + "\",\"duration\":" + duration + "}";
        }
    }

    public final List<Event> booked = new CopyOnWriteArrayList<Event>();
    public final List<Event> recorded = new CopyOnWriteArrayList<Event>();
    public volatile long allSpace = 500L * 1024 * 1024 * 1024;
    private final LiveModule live;
    private final String httpBase;
    private Event pending;
    private int bookedVersion = 1, recordedVersion = 1;

    PvrModule(StandInBox box, LiveModule live) {
        this.live = live;
        this.httpBase = "http://" + box.address() + ":" + box.info.get("http_server_port");
    }

    public static PvrModule on(StandInBox box, LiveModule live) {
        PvrModule m = new PvrModule(box, live);
        box.module("pvr", m);
        return m;
    }

    /** Adds a recording of an event that has aired; its file is a short stream of the channel. */
    public Event recorded(int ts, int sid, int eventId, String name, String serviceName, String start, int duration) {
        Event e = event(ts, sid, eventId, name, serviceName, start, duration);
        e.localPath = "/mnt/sda1/pvr/" + ts + "_" + sid + "_" + eventId + ".ts";
        e.file = LiveModule.ts(sid, 25);
        live.files.put(e.localPath.replace("/mnt/sda1", ""), e.file);
        recorded.add(e);
        recordedVersion++;
        return e;
    }

    public long leftSpace() {
        long used = 0;
        for (Event e : recorded) {
            used += e.file.length;
        }
        return allSpace - used;
    }

    public synchronized void onMessage(StandInBox.Session s, String payload) throws IOException {
        int colon = payload.indexOf(':');
        String cmd = colon < 0 ? payload.trim() : payload.substring(0, colon);
        String data = colon < 0 ? "" : payload.substring(colon + 1);
        if (cmd.equals("get_ordered_file_version")) {
            s.send("pvr", "ordered_file_version:{\"version\":" + bookedVersion + "}");
        } else if (cmd.equals("get_recorded_file_version")) {
            s.send("pvr", "recorded_file_version:{\"version\":" + recordedVersion + "}");
        } else if (cmd.equals("check_free_space")) {
            s.send("pvr", "check_free_space:{\"left_space\":" + leftSpace() + ",\"all_space\":" + allSpace + "}");
        } else if (cmd.equals("get_all_ordered_event_list")) {
            s.send("pvr", "all_service_ordered_event_list:" + list(booked, null, null, null));
        } else if (cmd.equals("get_all_recorded_event_list")) {
            s.send("pvr", "all_recorded_event_list:" + list(recorded, null, null, null));
        } else if (cmd.equals("get_current_ordered_event_list") || cmd.equals("get_current_recorded_event_list")) {
            boolean ordered = cmd.contains("ordered");
            String reply = ordered ? "current_service_ordered_event_list:" : "current_service_recorded_event_list:";
            String date = data.matches(".*\"date\"\\s*:\\s*\"[^\"]*\".*") ? StandInBox.value(data, "date") : null;
            s.send("pvr", reply + (date == null ? "{\"result\":\"failed\",\"reason\":\"invalid json\"}"
                    : list(ordered ? booked : recorded, StandInBox.value(data, "ts_id"),
                            StandInBox.value(data, "service_id"), date)));
        } else if (cmd.equals("get_recording_event")) {
            Event now = null;
            for (Event e : booked) {
                long t = System.currentTimeMillis() - e.startMs();
                if (t >= 0 && t < e.duration * 1000L) {
                    now = e;
                }
            }
            s.send("pvr", "recording_event:{\"event_list\":" + (now == null ? "{}" : now.json()) + ",\"status\":"
                    + (now == null ? 0 : 1) + "}");
        } else if (cmd.equals("pvr_record")) {
            Event e = parse(data);
            Event clash = null;
            for (Event b : booked) {
                if (e.startMs() < b.startMs() + b.duration * 1000L && b.startMs() < e.startMs() + e.duration * 1000L) {
                    clash = b;
                }
            }
            if (e.startMs() + e.duration * 1000L <= System.currentTimeMillis()) {
                s.send("pvr", "record_result:{\"result\":\"failed\"}");
            } else if (clash != null) {
                pending = e;
                s.send("pvr", "record_result:{\"event\":" + clash.json() + "}");
            } else {
                book(e, null);
                s.send("pvr", "record_result:{\"result\":\"success\"}");
            }
        } else if (cmd.equals("order_conflict_dispose")) {
            boolean ok = "ok".equals(StandInBox.value(data, "conflict_result")) && pending != null;
            if (ok) {
                book(pending, pending);
            }
            pending = null;
            s.send("pvr", "order_conflict_dispose_result:{\"result\":\"" + (ok ? "success" : "failed") + "\"}");
        } else if (cmd.equals("pvr_undo")) {
            Event e = data.contains("ts_id") ? parse(data) : null;
            Event found = null;
            for (Event b : booked) {
                if (e != null && b.ts == e.ts && b.sid == e.sid && b.eventId == e.eventId) {
                    found = b;
                }
            }
            booked.remove(found);
            bookedVersion += found != null ? 1 : 0;
            s.send("pvr", "pvr_undo_result:{\"result\":\"" + (found != null ? "success" : "failed") + "\"}");
        } else if (cmd.equals("delete_recorded_file")) {
            String path = StandInBox.value(data, "local_path").replace("\\/", "/"); // JSON may escape "/"
            Event found = null;
            for (Event r : recorded) {
                if (r.localPath.equals(path)) {
                    found = r;
                }
            }
            if (found != null) {
                recorded.remove(found);
                live.files.remove(found.localPath.replace("/mnt/sda1", ""));
                recordedVersion++;
            }
            s.send("pvr", "delete_recorded_file_result:{\"result\":\"" + (found != null ? "success" : "failed") + "\"}");
        }
    }

    /** Books e; a clash with it (other than itself) is dropped when replacing. */
    private void book(Event e, Event replacing) {
        for (Event b : booked) {
            if (replacing != null && e.startMs() < b.startMs() + b.duration * 1000L
                    && b.startMs() < e.startMs() + e.duration * 1000L) {
                booked.remove(b);
            }
        }
        booked.add(e);
        bookedVersion++;
    }

    private static Event event(int ts, int sid, int eventId, String name, String serviceName, String start, int duration) {
        Event e = new Event();
        e.ts = ts;
        e.sid = sid;
        e.eventId = eventId;
        e.name = name;
        e.serviceName = serviceName;
        e.start = start;
        e.duration = duration;
        return e;
    }

    private static Event parse(String json) {
        return event(Integer.parseInt(StandInBox.value(json, "ts_id")), Integer.parseInt(StandInBox.value(json, "service_id")),
                Integer.parseInt(StandInBox.value(json, "event_id")), StandInBox.value(json, "event_name"),
                StandInBox.value(json, "service_name"), StandInBox.value(json, "start_time"),
                Integer.parseInt(StandInBox.value(json, "duration")));
    }

    /** {"event_list":[...]} of the events, filtered by channel and day when given. */
    private String list(List<Event> events, String ts, String sid, String date) {
        List<String> items = new ArrayList<String>();
        for (Event e : events) {
            if (ts != null && (!ts.equals(String.valueOf(e.ts)) || !sid.equals(String.valueOf(e.sid))
                    || !e.start.startsWith(date))) {
                continue;
            }
            if (e.file == null) {
                items.add(e.json());
            } else {
                String path = e.localPath.replace("/mnt/sda1", "");
                items.add(e.json().replace("\"start_time\":\"" + e.start, "\"start_time\":\""
                        + e.start.replace(' ', '_').replace(':', '-'))
                        .replace("}", ",\"local_path\":\"" + e.localPath + "\",\"http_path\":\"" + httpBase + path
                                + "\",\"file_length\":" + e.file.length + "}"));
            }
        }
        return "{\"event_list\":" + items + "}";
    }
}
