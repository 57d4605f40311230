/*
 * Stand-in cloud, home-security part: the alarm-phone server of alarm-service.example (127.0.0.3:9999,
 * its own lenient listener: the app puts raw JSON in the query, which the JDK server refuses; houseAction.do
 * queryHouseAlarmPhone / addAlarmPhone / updateAlarmPhone / deleteAlarmPhone: the people of a house who
 * get the alarm calls, kept per house; uname/token as CloudAccounts keeps them, the result in the
 * header "status") and the door events the box uploads as device data of the sensor's owner
 * ({"mac","abNormal","eventInfo"} in "infos", as queryEqptData answers them).
 */
package stubs.cloud;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.box.DoorLampModule;
import stubs.cloud.StandInCloud.Request;
import stubs.cloud.StandInCloud.Response;

public class SafetyCloud implements DoorLampModule.EventSink {

    private static final String[] METHODS = { "queryHouseAlarmPhone", "addAlarmPhone", "updateAlarmPhone", "deleteAlarmPhone" };
    /** house id -> phone -> name. */
    public final Map<Integer, Map<String, String>> phones = new LinkedHashMap<Integer, Map<String, String>>();
    private final StandInCloud cloud;

    SafetyCloud(StandInCloud cloud) {
        this.cloud = cloud;
    }

    public static SafetyCloud serve(StandInCloud cloud) throws IOException {
        final SafetyCloud c = new SafetyCloud(cloud);
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.3"), 9999));
        final Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        c.serve(server.accept());
                    } catch (IOException e) {
                        // next request
                    }
                }
            }
        }, "alarm-service");
        t.setDaemon(true);
        t.start();
        // the port is free once the accept thread has left
        cloud.closeOnStop(new java.io.Closeable() {
            public void close() throws IOException {
                server.close();
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return c;
    }

    /** One request: "POST /houseAction.do?method=..&.. HTTP/1.1", headers; answered with headers status/auth and a body. */
    private void serve(Socket socket) throws IOException {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] line = in.readLine().split(" ");
            while (in.readLine().length() > 0) {
                // headers are not needed
            }
            Request q = new Request();
            int mark = line[1].indexOf('?');
            q.path = mark < 0 ? line[1] : line[1].substring(0, mark);
            StandInCloud.parse(mark < 0 ? null : line[1].substring(mark + 1), q.params);
            cloud.log.add("alarm-service.example " + line[1]);
            Response r = new Response();
            if (q.path.equals("/houseAction.do") && java.util.Arrays.asList(METHODS).contains(q.param("method"))) {
                alarmPhones(q.param("method"), q, r);
            } else {
                r.code = 404;
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + " X\r\n");
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("Content-Type: ").append(r.contentType).append("\r\nContent-Length: ").append(r.body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(r.body);
            out.flush();
        } finally {
            socket.close();
        }
    }

    private synchronized void alarmPhones(String method, Request q, Response r) {
        CloudAccounts.Account a = CloudAccounts.of(cloud).account(String.valueOf(q.param("uname")));
        if (a == null || !a.password.equals(q.param("token"))) {
            r.header("auth", 0).header("status", 0).text("{}");
            return;
        }
        r.header("auth", 1);
        if (!phones.containsKey(a.house.id)) {
            phones.put(a.house.id, new LinkedHashMap<String, String>());
        }
        Map<String, String> house = phones.get(a.house.id);
        String phone = q.param("phone") == null ? "" : q.param("phone").trim();
        String name = q.param("name") == null ? "" : q.param("name").trim();
        int s = 1;
        try {
            if (method.equals("queryHouseAlarmPhone")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> e : house.entrySet()) {
                    list.put(new JSONObject().put("hid", "" + a.house.id).put("name", e.getValue()).put("phone", e.getKey()));
                }
                r.header("status", 1).text(list.toString());
                return;
            } else if (method.equals("addAlarmPhone")) {
                JSONArray in = new JSONArray(q.param("phones") == null ? "[]" : q.param("phones"));
                List<JSONObject> add = new ArrayList<JSONObject>();
                for (int i = 0; i < in.length(); i++) {
                    String p = in.getJSONObject(i).optString("phone").trim();
                    s = s != 1 ? s : p.length() == 0 ? 5 : house.containsKey(p) ? 3 : 1;
                    add.add(in.getJSONObject(i));
                }
                s = in.length() == 0 ? 5 : s;
                for (int i = 0; s == 1 && i < add.size(); i++) {
                    house.put(add.get(i).optString("phone").trim(), add.get(i).optString("name"));
                }
            } else if (method.equals("updateAlarmPhone")) {
                s = phone.length() == 0 ? 5 : name.length() == 0 ? 6 : !house.containsKey(phone) ? 3 : 1;
                if (s == 1) {
                    house.put(phone, name);
                }
            } else {
                s = phone.length() == 0 ? 4 : house.remove(phone) == null ? 3 : 1;
            }
        } catch (JSONException e) {
            s = 5;
        }
        r.header("status", s).text("{}");
    }

    /** The box uploads a door event under the sensor's stamp, for the account that added the sensor. */
    public void record(String mac, String genTime, String eventInfo, boolean abNormal) {
        CloudAccounts accounts = CloudAccounts.of(cloud);
        for (CloudAccounts.Eqpt d : accounts.devices()) {
            if (d.stamp.equals("doors-" + mac)) {
                try {
                    JSONObject infos = new JSONObject().put("mac", mac).put("abNormal", abNormal).put("eventInfo", eventInfo);
                    accounts.addDeviceData(d.owner, new JSONObject().put("eqptType", "doors").put("eqptStamp", d.stamp)
                            .put("genTime", genTime).put("infos", infos.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
