/*
 * Stand-in box, door sensors and lamps on "home_safty" (through HomeSaftyModule, which keeps the module
 * rights the phone takes): the BLE door sensors and lamps bonded to the box (name, bonding, connection,
 * battery, on/off), the home-security mode, its armed time window and alarm duration. It answers the
 * phone's cmd:JSON commands from that state and pushes door_status_changed / lamp_status_changed when a
 * door opens, closes or alarms or a lamp is switched (door(), lamp()); each door event is also handed to
 * the box's cloud upload (events).
 */
package stubs.box;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the home_safty door and lamp commands that HomeSaftyModule routes here, answering from
 * in-memory door and lamp maps keyed by MAC and from the rights set it shares with
 * HomeSaftyModule. Door and lamp actions check in order that the device exists, that the right is
 * held and that the device is connected. Replies go to the asking session, while status changes
 * are pushed through the box. door() also uploads known texts to the EventSink, and opening a door
 * while the safe system is on raises an alarm.
 */
public class DoorLampModule implements HomeSaftyModule.Handler {

    /** Where the box uploads door events (the cloud's device data). */
    public interface EventSink {
        void record(String mac, String genTime, String eventInfo, boolean abNormal);
    }

    public static class Door {
        public String name;
        public boolean bonded, connected, alarmOn;
        public int battery = 80, batteryStatus;
        public String houseId;
    }

    public static class Lamp {
        public String name;
        public boolean connected, on;
    }

    /** The texts the box uploads per door status (the phrases the app's R.string.door_* carry). */
    static final Map<String, String> TEXTS = new LinkedHashMap<String, String>();
    static {
        TEXTS.put("door_status_open", "Door opened");
        TEXTS.put("door_status_close", "Door closed");
        TEXTS.put("door_status_people_moved", "Someone moved");
        TEXTS.put("door_status_people_voice", "Sound heard");
        TEXTS.put("door_status_openwith_people_enter", "Someone came in");
        TEXTS.put("door_status_closewith_people_leave", "Someone went out");
        TEXTS.put("door_inner_status_alarm_on", "Door alarm");
    }
    private static final Map<StandInBox, DoorLampModule> BY_BOX = new ConcurrentHashMap<StandInBox, DoorLampModule>();

    public final Map<String, Door> doors = new ConcurrentHashMap<String, Door>();
    public final Map<String, Lamp> lamps = new ConcurrentHashMap<String, Lamp>();
    /** Modules the phone holds the right of (home_safety_module_door / _safe / _lamp). */
    public final Set<String> rights;
    public volatile boolean safeOn;
    public volatile String alarmSegment = "{\"isOpen\":false,\"startHour\":22,\"startMinutes\":0,\"endHour\":7,\"endMinutes\":0}";
    public volatile int alarmSeconds = 30;
    public volatile EventSink events;
    private final StandInBox box;

    DoorLampModule(StandInBox box) {
        this.box = box;
        rights = HomeSaftyModule.of(box).rights;
    }

    public static DoorLampModule on(StandInBox box, EventSink events) {
        DoorLampModule m = new DoorLampModule(box);
        m.events = events;
        for (String cmd : new String[] {"request_home_door_module", "release_home_door_module", "start_le_scan", "get_found_doors",
                "get_found_lamps", "execute_door_action", "delete_door", "execute_safe_system_action", "execute_lamp_action", "delete_lamp"}) {
            HomeSaftyModule.of(box).on(cmd, m);
        }
        BY_BOX.put(box, m);
        return m;
    }

    public static DoorLampModule of(StandInBox box) {
        return BY_BOX.get(box);
    }

    /** A sensor in radio range (found by a scan, not yet bonded). */
    public Door addDoor(String mac, String name) {
        Door d = new Door();
        d.name = name;
        doors.put(mac, d);
        return d;
    }

    public Lamp addLamp(String mac, String name) {
        Lamp l = new Lamp();
        l.name = name;
        lamps.put(mac, l);
        return l;
    }

    /** Something happens at a bonded door (door_status_open, _close, ...): pushed and uploaded; opening while armed alarms. */
    public void door(String mac, String status) throws JSONException {
        Door d = doors.get(mac);
        if (d == null || !d.bonded) {
            return;
        }
        if (status.equals("door_status_connect") || status.equals("door_status_disconnect")) {
            d.connected = status.equals("door_status_connect");
        }
        push("door_status_changed", doorStatus(mac, status));
        if (TEXTS.containsKey(status) && events != null) {
            events.record(mac, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), TEXTS.get(status),
                    status.contains("alarm"));
        }
        if (safeOn && status.equals("door_status_open")) {
            d.alarmOn = true;
            // Recurses only once: the alarm status is not door_status_open, so the nested call
            // pushes and uploads the alarm as abnormal without looping.
            door(mac, "door_inner_status_alarm_on");
        }
    }

    /** A lamp is switched at the lamp itself. */
    public void lamp(String mac, boolean on) throws JSONException {
        Lamp l = lamps.get(mac);
        l.on = on;
        push("lamp_status_changed", new JSONObject().put("device_mac", mac)
                .put("device_status", on ? "lamp_status_turn_on" : "lamp_status_turn_off"));
    }

    public void handle(StandInBox.Session s, String cmd, JSONObject in) throws IOException, JSONException {
        String mac = in.optString("device_mac"), action = in.optString("action_content");
        if (cmd.equals("request_home_door_module")) {
            rights.add(in.optString("request_module"));
            send(s, cmd + "_result", new JSONObject().put("action_result", "action_success"));
        } else if (cmd.startsWith("release_home_")) {
            rights.remove(in.optString("release_module"));
        } else if (cmd.equals("start_le_scan")) {
            send(s, "found_doors", foundDoors());
            send(s, "found_lamps", foundLamps());
        } else if (cmd.equals("get_found_doors")) {
            send(s, "found_doors", foundDoors());
        } else if (cmd.equals("get_found_lamps")) {
            send(s, "found_lamps", foundLamps());
        } else if (cmd.equals("execute_door_action")) {
            doorAction(s, mac, action, in.optString("action_extra_data"));
        } else if (cmd.equals("delete_door") && doors.containsKey(mac)) {
            doors.get(mac).bonded = doors.get(mac).connected = false;
        } else if (cmd.equals("execute_safe_system_action")) {
            safeAction(s, action, in.optString("action_extra_data"));
        } else if (cmd.equals("execute_lamp_action")) {
            Lamp l = lamps.get(mac);
            String result = l == null ? "action_fail_no_thus_device" : !rights.contains("home_safety_module_lamp")
                    ? "action_fail_no_right" : !l.connected && !action.equals("action_try_connect_lamp")
                    ? "action_fail_not_connected" : "action_success";
            send(s, "execute_lamp_action_result", new JSONObject().put("action_content", action).put("action_result", result)
                    .put("action_result_data", mac));
            if (result.equals("action_success")) {
                l.connected = true;
                l.on = !action.equals("action_turn_off_lamp");
                push("lamp_status_changed", new JSONObject().put("device_mac", mac).put("device_status",
                        action.equals("action_try_connect_lamp") ? "lamp_status_connect"
                                : l.on ? "lamp_status_turn_on" : "lamp_status_turn_off"));
            }
        } else if (cmd.equals("delete_lamp") && lamps.containsKey(mac)) {
            lamps.get(mac).connected = lamps.get(mac).on = false;
            send(s, "lamp_deleted", new JSONObject().put("device_mac", mac));
            send(s, "found_lamps", foundLamps());
        }
    }

    private void doorAction(StandInBox.Session s, String mac, String action, String extra) throws IOException, JSONException {
        Door d = doors.get(mac);
        String result = d == null ? "action_fail_no_thus_device" : !rights.contains("home_safety_module_door")
                ? "action_fail_no_right" : "action_success";
        if (result.equals("action_success") && action.equals("action_try_connect_door")) {
            // Connecting needs an all-digit house id in the extra data; any other text gives
            // connect_hourseid_error and the door stays unbonded.
            result = extra.matches("\\d+") ? result : "connect_hourseid_error";
        } else if (result.equals("action_success") && !d.connected && !action.equals("action_get_connect_status")) {
            result = "action_fail_not_connected";
        }
        send(s, "execute_door_action_result", new JSONObject().put("action_content", action).put("action_result", result)
                .put("device_mac", mac).put("action_result_data", ""));
        if (!result.equals("action_success")) {
            return;
        }
        if (action.equals("action_try_connect_door")) {
            d.bonded = true;
            d.houseId = extra;
            door(mac, "door_status_connect");
        } else if (action.equals("action_get_door_status")) {
            JSONObject o = doorStatus(mac, "door_response_app_door_status").put("door_alarm_ischecked", d.alarmOn ? "1" : "0")
                    .put("door_led_ischecked", "1").put("door_moved_ischecked", "1").put("door_voice_ischecked", "1")
                    .put("door_alarm_dalay", "" + alarmSeconds).put("device_connect_status", "door_status_connect");
            send(s, "door_status_changed", o);
        } else if (action.equals("action_get_connect_status")) {
            send(s, "door_status_changed", doorStatus(mac, d.connected ? "door_status_connect" : "door_status_disconnect"));
            send(s, "door_status_changed", doorStatus(mac, "battery_changed"));
        } else if (action.equals("action_get_door_battery")) {
            send(s, "door_status_changed", doorStatus(mac, "battery_changed"));
        }
    }

    private void safeAction(StandInBox.Session s, String action, String extra) throws IOException, JSONException {
        boolean anyConnected = false;
        for (Door d : doors.values()) {
            anyConnected |= d.connected;
        }
        JSONObject o = new JSONObject().put("action_content", action);
        // The safe system needs its right and at least one connected door; GET_STATUS then
        // replaces success with the open or closed state and always carries the alarm window and
        // duration.
        String result = !rights.contains("home_safety_module_safe") ? "action_fail_no_right"
                : !anyConnected ? "action_fail_no_connected_device" : "action_success";
        if (action.equals("action_home_safety_system_GET_STATUS")) {
            if (result.equals("action_success")) {
                result = safeOn ? "action_home_safety_system_open" : "action_home_safety_system_close";
            }
            o.put("action_set_safe_alarmtime_segment", alarmSegment).put("action_set_safe_alarmtime_length", alarmSeconds);
        } else if (result.equals("action_success") && action.startsWith("action_home_safety_system_")) {
            // Any other action_home_safety_system_ action switches the system, on when it ends in
            // _open and off otherwise.
            safeOn = action.endsWith("_open");
        } else if (result.equals("action_success") && action.equals("action_set_door_alarm_duration")) {
            alarmSeconds = Integer.parseInt(extra);
        } else if (result.equals("action_success") && action.startsWith("action_set_safe_alarmtime_")) {
            // The extra data must be a JSON object; its isOpen is overwritten from whether the
            // action ends in _open.
            alarmSegment = new JSONObject(extra).put("isOpen", action.endsWith("_open")).toString();
        }
        send(s, "execute_safe_system_action_result", o.put("action_result", result));
    }

    private JSONObject doorStatus(String mac, String status) throws JSONException {
        Door d = doors.get(mac);
        return new JSONObject().put("device_mac", mac).put("device_name", d.name).put("device_status", status)
                .put("device_battery", "" + d.battery).put("device_battery_status", "" + d.batteryStatus);
    }

    private JSONArray foundDoors() throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Door> e : doors.entrySet()) {
            Door d = e.getValue();
            a.put(new JSONObject().put("device_name", d.name).put("device_mac", e.getKey())
                    .put("device_status", !d.bonded ? "door_status_unbound" : d.connected ? "door_status_connect" : "door_status_disconnect")
                    .put("door_alarm_status", d.alarmOn ? "door_inner_status_alarm_on" : "door_status_alarm_off"));
        }
        return a;
    }

    private JSONArray foundLamps() throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Lamp> e : lamps.entrySet()) {
            Lamp l = e.getValue();
            a.put(new JSONObject().put("device_name", l.name).put("device_mac", e.getKey()).put("device_status",
                    !l.connected ? "lamp_status_disconnect" : l.on ? "lamp_status_turn_on" : "lamp_status_turn_off"));
        }
        return a;
    }

    private static void send(StandInBox.Session s, String cmd, Object json) throws IOException {
        s.send("home_safty", json == null ? cmd : cmd + ":" + json);
    }

    private void push(String cmd, JSONObject json) {
        box.push("home_safty", cmd + ":" + json);
    }
}
