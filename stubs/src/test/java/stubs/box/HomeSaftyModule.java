/*
 * Stand-in box, module "home_safty" (the box's BLE home-safety service): messages are "cmd" or
 * "cmd:{json}" both ways. A small dispatcher: each kind of device (temperature/IR sensors in
 * TempSensorModule, door sensors and lamps in DoorLampModule) registers its own commands with
 * on(), several parts may take one command. The dispatcher itself keeps the module rights the phone
 * requests and releases (request_home_safety_module / release_home_safety_module) and answers the BLE
 * scan start and stop (le_scan_started / le_scan_stopped).
 */
package stubs.box;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSaftyModule implements StandInBox.Module {
    /** One command of one kind of device; data is {} for a bare command. */
    public interface Handler {
        void handle(StandInBox.Session s, String cmd, JSONObject data) throws IOException, JSONException;
    }

    private static final Map<StandInBox, HomeSaftyModule> BY_BOX = new ConcurrentHashMap<StandInBox, HomeSaftyModule>();

    /** The modules the phone holds the right of, e.g. home_safety_module_temp. */
    public final Set<String> rights = ConcurrentHashMap.newKeySet();
    public volatile boolean scanning;
    private final Map<String, List<Handler>> handlers = new ConcurrentHashMap<String, List<Handler>>();
    private final StandInBox box;

    private HomeSaftyModule(StandInBox box) {
        this.box = box;
    }

    /** The box's home_safty dispatcher, registered on first use. */
    public static synchronized HomeSaftyModule of(StandInBox box) {
        HomeSaftyModule m = BY_BOX.get(box);
        if (m == null) {
            m = new HomeSaftyModule(box);
            box.module("home_safty", m);
            BY_BOX.put(box, m);
        }
        return m;
    }

    public HomeSaftyModule on(String cmd, Handler h) {
        List<Handler> list = handlers.get(cmd);
        if (list == null) {
            list = new CopyOnWriteArrayList<Handler>();
            handlers.put(cmd, list);
        }
        list.add(h);
        return this;
    }

    public void onMessage(StandInBox.Session s, String payload) throws IOException {
        int colon = payload.indexOf(':');
        String cmd = (colon < 0 ? payload : payload.substring(0, colon)).trim();
        try {
            JSONObject data = colon < 0 ? new JSONObject() : new JSONObject(payload.substring(colon + 1));
            if (cmd.equals("request_home_safety_module")) {
                rights.add(data.optString("request_module"));
                send(s, "request_home_safety_module_result", new JSONObject().put("action_result", "action_success"));
            } else if (cmd.equals("release_home_safety_module")) {
                rights.remove(data.optString("release_module"));
            } else if (cmd.equals("start_le_scan") || cmd.equals("stop_le_scan")) {
                scanning = cmd.startsWith("start");
                s.send("home_safty", scanning ? "le_scan_started" : "le_scan_stopped");
            }
            List<Handler> list = handlers.get(cmd);
            for (int i = 0; list != null && i < list.size(); i++) {
                list.get(i).handle(s, cmd, data);
            }
        } catch (JSONException e) {
            // a malformed message is dropped, as the box does
        }
    }

    public static void send(StandInBox.Session s, String cmd, Object data) throws IOException {
        s.send("home_safty", cmd + ":" + data);
    }

    /** A message to every connected phone. */
    public void push(String cmd, Object data) {
        box.push("home_safty", cmd + ":" + data);
    }
}
