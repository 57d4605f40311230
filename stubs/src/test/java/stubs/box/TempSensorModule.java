/*
 * Stand-in box, temperature/IR sensors on "home_safty" (through HomeSaftyModule): the BLE sensors in
 * the box's range with their name, temperature, humidity, battery level and charge state (1 charging,
 * 2 charged, 3 on battery), RSSI and versions; which of them the box has linked and which are
 * connected. Serves the scan (found_temps: sensors advertising, i.e. in range and not connected),
 * get_linked_temp / get_linked_temp_list (answered under the name asked), execute_temp_action (connect,
 * rename, battery state and level, RSSI; refused without the temp module right), delete_temp, and
 * pushes new readings (reading()). IR: temp_send_remote_key is recorded in irSent and acked
 * (SUCCESS when the sensor is connected and the length matches); the learn commands 30 10 40 /
 * 30 20 50 open the sensor's learn window, a key of the original remote pressed at it (pressRemote)
 * is captured, and temp_remote_key_study answers with it (zero-padded to the length asked), or with
 * 0A 00 01 when the window closed without one.
 */
package stubs.box;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempSensorModule {
    public static class Sensor {
        public final String mac;
        public volatile String name;
        public volatile boolean inRange = true, linked, connected;
        public volatile double temp = 25.0;
        public volatile int humi = 50, battery = 80, batteryStatus = 3, rssi = -60;
        volatile long learnUntil;
        volatile byte[] heard;

        Sensor(String mac, String name) {
            this.mac = mac;
            this.name = name;
        }

        /** Whether the sensor's learn window is open. */
        public boolean learning() {
            return System.currentTimeMillis() < learnUntil;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("device_name", name).put("device_mac", mac)
                    .put("device_status", connected ? "temp_status_connect" : "temp_status_disconnect")
                    .put("temp_remote_rssi_value", "" + rssi).put("device_serial_number", "SN" + mac.replace(":", ""))
                    .put("device_hardware_version", "1.0").put("device_sofware_version", "2.1");
        }

        String reading() {
            return String.format(Locale.US, "%.1f℃ %d%%", temp, humi);
        }
    }

    public final Map<String, Sensor> sensors = new ConcurrentHashMap<String, Sensor>();
    /** IR keys sent through a sensor, as "mac HEX", in order. */
    public final List<String> irSent = new CopyOnWriteArrayList<String>();
    /** How long a learn window stays open without a key of the original remote. */
    public volatile long learnWindowMillis = 3000;
    private HomeSaftyModule homeSafty;

    public static TempSensorModule on(StandInBox box) {
        final TempSensorModule m = new TempSensorModule();
        m.homeSafty = HomeSaftyModule.of(box);
        HomeSaftyModule.Handler h = new HomeSaftyModule.Handler() {
            public void handle(StandInBox.Session s, String cmd, JSONObject data) throws IOException, JSONException {
                m.handle(s, cmd, data);
            }
        };
        for (String cmd : new String[] {"start_le_scan", "get_linked_temp", "get_linked_temp_list", "execute_temp_action",
                "delete_temp", "temp_send_remote_key", "temp_remote_key_study"}) {
            m.homeSafty.on(cmd, h);
        }
        return m;
    }

    /** A sensor in range; a linked one is bound to the box and connected. */
    public Sensor add(String mac, String name, boolean linked) {
        Sensor s = new Sensor(mac, name);
        s.linked = s.connected = linked;
        sensors.put(mac, s);
        return s;
    }

    /** New temperature and humidity of a sensor, pushed while it is connected. */
    public void reading(String mac, double temp, int humi) throws JSONException {
        Sensor s = sensors.get(mac);
        s.temp = temp;
        s.humi = humi;
        if (s.connected) {
            homeSafty.push("temp_humi_changed", new JSONObject().put("device_mac", mac).put("temp_device_humi_value", s.reading()));
        }
    }

    /** A key of the original remote pressed at the sensor: captured while its learn window is open. */
    public void pressRemote(String mac, byte[] code) {
        Sensor s = sensors.get(mac);
        if (s.learning()) {
            s.heard = code;
        }
    }

    void handle(final StandInBox.Session ss, String cmd, JSONObject data) throws IOException, JSONException {
        final Sensor s = sensors.get(data.optString("device_mac"));
        if (cmd.equals("start_le_scan")) {
            JSONArray found = new JSONArray();
            for (Sensor x : sensors.values()) {
                if (x.inRange && !x.connected) {
                    found.put(x.json());
                }
            }
            HomeSaftyModule.send(ss, "found_temps", found);
        } else if (cmd.startsWith("get_linked_temp")) {
            JSONArray linked = new JSONArray();
            for (Sensor x : sensors.values()) {
                if (x.linked) {
                    linked.put(x.json());
                }
            }
            HomeSaftyModule.send(ss, cmd, linked);
        } else if (cmd.equals("execute_temp_action")) {
            action(ss, s, data.optString("action_content"), data.optString("action_extra_data"));
        } else if (cmd.equals("delete_temp") && s != null) {
            s.linked = s.connected = false;
            homeSafty.push("temp_status_changed", new JSONObject().put("device_mac", s.mac).put("device_status", "temp_status_disconnect"));
            homeSafty.push("temp_deleted", new JSONObject().put("device_mac", s.mac));
        } else if (cmd.equals("temp_send_remote_key") && s != null) {
            String key = data.optString("temp_remote_key");
            irSent.add(s.mac + " " + key);
            boolean ok = s.connected && key.length() == 2 * data.optInt("temp_remote_key_length", -1);
            if (ok && (key.equals("301040") || key.equals("302050"))) {
                s.heard = null;
                s.learnUntil = System.currentTimeMillis() + learnWindowMillis;
            }
            HomeSaftyModule.send(ss, "temp_remote_key_ack", new JSONObject().put("device_mac", s.mac)
                    .put("temp_remote_ack_sign", ok ? "SUCCESS" : "FAILED"));
        } else if (cmd.equals("temp_remote_key_study") && s != null) {
            final int len = data.optInt("temp_remote_study_length", 0);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    study(ss, s, len);
                }
            }, "sensor-learn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Answers a study read once the window caught a key or closed (the sensor's time to capture first). */
    void study(StandInBox.Session ss, Sensor s, int len) {
        try {
            do {
                Thread.sleep(50);
            } while (s.heard == null && s.learning());
            byte[] code = s.heard;
            s.heard = null;
            s.learnUntil = 0;
            String hex = code == null ? "0A0001" : hex(Arrays.copyOf(code, len));
            HomeSaftyModule.send(ss, "temp_remote_key_study", new JSONObject().put("device_mac", s.mac)
                    .put("temp_remote_study_data", hex));
        } catch (Exception e) {
            // the phone left
        }
    }

    private void action(StandInBox.Session ss, Sensor s, String action, String extra) throws IOException, JSONException {
        String fail = !homeSafty.rights.contains("home_safety_module_temp") ? "no_right" : s == null ? "no_such_device"
                : !s.connected && !action.equals("action_try_connect_temp") ? "device_disconnected" : null;
        HomeSaftyModule.send(ss, "execute_temp_action_result", new JSONObject()
                .put("action_result", fail == null ? "action_success" : "action_failed").put("action_result_data", fail == null ? "" : fail));
        if (fail != null) {
            return;
        }
        JSONObject to = new JSONObject().put("device_mac", s.mac);
        if (action.equals("action_try_connect_temp")) {
            if (!s.inRange) {
                homeSafty.push("temp_linked_failed", to);
                return;
            }
            s.linked = s.connected = true;
            homeSafty.push("temp_status_changed", to.put("device_status", "temp_status_connect"));
            reading(s.mac, s.temp, s.humi);
        } else if (action.equals("temp_change_device_name")) {
            s.name = extra;
        } else if (action.equals("temp_battery_status_get")) {
            HomeSaftyModule.send(ss, "temp_battery_status_changed", to.put("temp_battery_status", "" + s.batteryStatus));
        } else if (action.equals("temp_battery_value_get")) {
            HomeSaftyModule.send(ss, "temp_batt_changed", to.put("device_battery", "" + s.battery));
        } else if (action.equals("temp_remote_rssi")) {
            HomeSaftyModule.send(ss, "temp_remote_rssi", to.put("temp_remote_rssi_value", "" + s.rssi));
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
