/*
 * Stand-in cloud, account part: the actions home.CloudCommunicateManager calls on cloud.example
 * (memberAction.do, houseAction.do, mobile/dataServiceAction.do) and the device actions of
 * TempSyncBGDeviceInfoManager, over accounts, SMS check codes, houses, members (roles), user info,
 * portraits, devices and device data kept in memory. Every answer carries the headers "status" and
 * "auth" (0 = uname/token refused) and a JSON body (a portrait download: the image). The status codes
 * are the client's: 1 ok, 2 no such user, 3 no phone, 4 phone invalid, 5 phone used, 6 too often,
 * 7 code wrong, 8 code expired, 9 account exists, 10 weak password, 11 e-mail used, 12 not activated,
 * 13 name or password wrong, 14 password change forbidden; member and device actions keep their own.
 * An SMS is "sent" by keeping its code in smsCodes() and printing it; codes are random.
 */
package stubs.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.cloud.StandInCloud.Request;
import stubs.cloud.StandInCloud.Response;

public class CloudAccounts {

    public static class Account {
        public final String name;
        public String password;
        public String phone = "";
        public String email = "";
        public String xmppPassword;
        public boolean activated = true;
        public boolean passwordLocked;
        public boolean online;
        public final House house;
        public final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
        final Map<Integer, JSONObject> info = new ConcurrentHashMap<Integer, JSONObject>();
        final Map<Integer, byte[]> portraits = new ConcurrentHashMap<Integer, byte[]>();
        int nextRole = 1;

        Account(String name, String password, House house) {
            this.name = name;
            this.password = password;
            this.house = house;
        }

        Member byStamp(String stamp) {
            for (Member m : members.values()) {
                if (m.stamp.length() > 0 && m.stamp.equals(stamp)) {
                    return m;
                }
            }
            return null;
        }
    }

    public static class Member {
        public final int role;
        public String roleName;
        public String stamp = "";
        public String stampName = "";
        public boolean admin;

        Member(int role, String roleName) {
            this.role = role;
            this.roleName = roleName;
        }
    }

    public static class House {
        public final int id;
        public String name = "我的家";
        public String addr = "";

        House(int id) {
            this.id = id;
        }
    }

    public static class Eqpt {
        public String owner, kind, toID, eqptType, stamp, name, masterStamp;
    }

    private static final String[] MEMBER_ACTIONS = { "login", "logout", "sendRegisterSms", "sendAccountSms", "register",
            "resetPassword", "bindPhone", "modifyPhone", "queryUserInfo", "updateUserInfo", "uploadPortrait",
            "downloadPortrait", "queryEqpt", "addEqpt", "renameEqpt", "removeEqpt" };
    private static final String[] HOUSE_ACTIONS = { "queryHouse", "queryMember", "addMember", "renameMember",
            "deleteMember", "bindMember", "unbindMember", "takeOverSms", "takeOverAdmin" };
    private static final String[] DATA_ACTIONS = { "uploadEqptData", "queryEqptData", "deleteEqptData" };
    private static final Map<StandInCloud, CloudAccounts> BY_CLOUD = new ConcurrentHashMap<StandInCloud, CloudAccounts>();

    /** Minimum time between two SMS to one phone, and how long a code stays valid. */
    public long smsIntervalMillis = 60000;
    public long codeLifeMillis = 5 * 60000;

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> smsTimes = new ConcurrentHashMap<String, Long>();
    private final List<Eqpt> devices = new ArrayList<Eqpt>();
    private final List<JSONObject> deviceData = new ArrayList<JSONObject>();
    private final SecureRandom random = new SecureRandom();
    private int nextHouse = 1;

    /** Serves the account actions on the cloud; of(cloud) finds this state again. */
    public static CloudAccounts serve(StandInCloud cloud) {
        CloudAccounts a = new CloudAccounts();
        a.register(cloud, "/memberAction.do", MEMBER_ACTIONS);
        a.register(cloud, "/houseAction.do", HOUSE_ACTIONS);
        a.register(cloud, "/mobile/dataServiceAction.do", DATA_ACTIONS);
        BY_CLOUD.put(cloud, a);
        return a;
    }

    public static CloudAccounts of(StandInCloud cloud) {
        return BY_CLOUD.get(cloud);
    }

    /** phone -> the last check code "sent" to it and not yet used. */
    public Map<String, String> smsCodes() {
        return smsCodes;
    }

    public Account account(String name) {
        return accounts.get(name);
    }

    /** Adds an activated account with its house, as a finished registration would. */
    public synchronized Account addAccount(String name, String password, String phone) {
        Account a = new Account(name, password, new House(nextHouse++));
        a.phone = phone == null ? "" : phone;
        a.xmppPassword = hex(8);
        accounts.put(name, a);
        return a;
    }

    public synchronized List<Eqpt> devices() {
        return new ArrayList<Eqpt>(devices);
    }

    /** Adds a record uploaded by someone else (e.g. a box's door events): eqptType, eqptStamp, genTime, infos[, genId]. */
    public synchronized void addDeviceData(String account, JSONObject row) throws JSONException {
        deviceData.add(new JSONObject(row.toString()).put("uname", account));
    }

    private void register(StandInCloud cloud, String path, String[] methods) {
        for (final String method : methods) {
            cloud.on(path, method, new StandInCloud.Action() {
                public void handle(Request q, Response r) throws IOException {
                    r.header("auth", 1);
                    try {
                        serve(method, q, r);
                    } catch (JSONException e) {
                        r.header("status", 0).text("{\"error\":\"bad JSON\"}");
                    }
                }
            });
        }
    }

    private synchronized void serve(String method, Request q, Response r) throws JSONException {
        if (method.equals("login")) {
            Account a = accounts.get(str(q, "uname"));
            if (a == null || !a.password.equals(q.param("token"))) {
                r.header("auth", 0).header("status", 13);
            } else if (!a.activated) {
                r.header("auth", 0).header("status", 12);
            } else {
                a.online = true;
                ok(r, new JSONObject().put("logicPassword", a.xmppPassword));
            }
        } else if (method.equals("sendRegisterSms")) {
            String phone = str(q, "phone");
            status(r, !validPhone(phone) ? 4 : byPhone(phone) != null ? 5 : sendSms(phone) ? 1 : 6);
        } else if (method.equals("sendAccountSms")) {
            Account a = accounts.get(str(q, "uname"));
            int s = a == null ? 2 : a.phone.length() == 0 ? 3 : !validPhone(a.phone) ? 4 : sendSms(a.phone) ? 1 : 6;
            r.header("status", s).text(s == 1 ? new JSONObject().put("phone", a.phone).toString() : "{}");
        } else if (method.equals("register")) {
            registerAccount(q, r);
        } else if (method.equals("resetPassword")) {
            Account a = accounts.get(str(q, "uname"));
            String pass = str(q, "token");
            int s = a == null ? 2 : a.passwordLocked ? 14 : weak(pass) ? 10 : a.phone.length() == 0 ? 3
                    : useCode(a.phone, str(q, "checkCode"));
            if (s == 1) {
                a.password = pass;
            }
            status(r, s);
        } else {
            Account a = accounts.get(str(q, "uname"));
            if (a == null || !a.password.equals(q.param("token"))) {
                r.header("auth", 0).header("status", 0).text("{}");
            } else if (method.endsWith("Eqpt")) {
                device(method, a, q, r);
            } else if (method.endsWith("EqptData")) {
                data(method, a, q, r);
            } else {
                signedIn(method, a, q, r);
            }
        }
    }

    private void registerAccount(Request q, Response r) throws JSONException {
        String name = str(q, "uname"), pass = str(q, "token"), phone = str(q, "phone"), email = str(q, "email");
        int s = name.length() == 0 ? 13 : accounts.containsKey(name) ? 9 : !validPhone(phone) ? 4
                : byPhone(phone) != null ? 5 : email.length() > 0 && byEmail(email) != null ? 11 : weak(pass) ? 10
                : useCode(phone, str(q, "checkCode"));
        if (s == 1) {
            addAccount(name, pass, phone).email = email;
        }
        status(r, s);
    }

    /** Account actions that need uname/token. */
    private void signedIn(String method, Account a, Request q, Response r) throws JSONException {
        String stampf = str(q, "stampf");
        Member self = a.byStamp(stampf);
        Member m = a.members.get(num(q, "memberID"));
        if (method.equals("logout")) {
            a.online = false;
            status(r, 1);
        } else if (method.equals("bindPhone") || method.equals("modifyPhone")) {
            String phone = str(q, "phone");
            Account holder = byPhone(phone);
            String codePhone = method.equals("bindPhone") ? phone : a.phone;
            int s = !validPhone(phone) ? 4 : holder != null && holder != a ? 5 : codePhone.length() == 0 ? 3
                    : useCode(codePhone, str(q, "checkCode"));
            if (s == 1) {
                a.phone = phone;
            }
            status(r, s);
        } else if (method.equals("queryUserInfo")) {
            JSONObject o = new JSONObject(info(a, num(q, "memberID")).toString());
            o.put("registerPhone", a.phone);
            if (!o.has("mail") && a.email.length() > 0) {
                o.put("mail", a.email);
            }
            ok(r, o);
        } else if (method.equals("updateUserInfo")) {
            JSONObject in = new JSONObject(new String(q.body, StandardCharsets.UTF_8));
            JSONObject o = info(a, num(q, "memberID"));
            for (java.util.Iterator<String> it = in.keys(); it.hasNext();) {
                String k = it.next();
                o.put(k, in.get(k));
            }
            status(r, 1);
        } else if (method.equals("uploadPortrait")) {
            int role = num(q, "memberID");
            a.portraits.put(role, q.body);
            info(a, role).put("portraitName", str(q, "portraitName"));
            status(r, q.body.length > 0 ? 1 : 0);
        } else if (method.equals("downloadPortrait")) {
            int role = num(q, "memberID");
            byte[] img = a.portraits.get(role);
            if (img == null) {
                status(r, 2);
            } else {
                r.header("status", 1).header("portraitName", info(a, role).optString("portraitName"));
                r.contentType = "image/jpeg";
                r.body = img;
            }
        } else if (method.equals("queryHouse")) {
            ok(r, new JSONArray().put(new JSONObject().put("id", a.house.id).put("name", a.house.name)
                    .put("addr", a.house.addr)));
        } else if (method.equals("queryMember")) {
            JSONArray list = new JSONArray();
            for (Member x : a.members.values()) {
                list.put(new JSONObject().put("role", x.role).put("roleName", x.roleName).put("stamp", x.stamp)
                        .put("stampName", x.stampName).put("isAdmin", x.admin));
            }
            ok(r, list);
        } else if (method.equals("addMember")) {
            JSONArray names = new JSONArray(str(q, "names"));
            JSONArray added = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                if (byName(a, names.getString(i)) != null || names.getString(i).trim().length() == 0) {
                    status(r, 2);
                    return;
                }
            }
            for (int i = 0; i < names.length(); i++) {
                Member x = new Member(a.nextRole++, names.getString(i));
                a.members.put(x.role, x);
                added.put(new JSONObject().put("role", x.role).put("roleName", x.roleName));
            }
            ok(r, added);
        } else if (method.equals("renameMember")) {
            if (m != null) {
                m.roleName = str(q, "name");
            }
            status(r, m == null ? 2 : 1);
        } else if (method.equals("deleteMember")) {
            int s = m == null ? 2 : m.stamp.length() > 0 ? 3 : 1;
            if (s == 1) {
                a.members.remove(m.role);
                a.info.remove(m.role);
                a.portraits.remove(m.role);
            }
            status(r, s);
        } else if (method.equals("bindMember")) {
            bind(a, m, stampf, str(q, "stampName"), r);
        } else if (method.equals("unbindMember")) {
            int s = m == null || m.stamp.length() == 0 ? 2 : self == m || self != null && self.admin ? 1 : 0;
            if (s == 1) {
                m.stamp = "";
                m.stampName = "";
            }
            status(r, s);
        } else if (method.equals("takeOverSms")) {
            int s = self == null ? 0 : a.phone.length() == 0 ? -1 : !validPhone(a.phone) ? 0 : sendSms(a.phone) ? 1 : -2;
            r.header("status", s).text(new JSONObject().put("phone", a.phone).toString());
        } else if (method.equals("takeOverAdmin")) {
            int s = self != null && useCode(a.phone, str(q, "checkCode")) == 1 ? 1 : 0;
            if (s == 1) {
                for (Member x : a.members.values()) {
                    x.admin = x == self;
                }
            }
            status(r, s);
        }
    }

    /** 1 bound; 2 no such role; 3 role held by another phone; 4 this phone holds a role of another account. */
    private void bind(Account a, Member m, String stampf, String stampName, Response r) throws JSONException {
        if (m == null) {
            status(r, 2);
            return;
        }
        if (m.stamp.length() > 0 && !m.stamp.equals(stampf)) {
            r.header("status", 3).text(new JSONObject().put("stampName", m.stampName).toString());
            return;
        }
        for (Account other : accounts.values()) {
            Member held = other.byStamp(stampf);
            if (other != a && held != null) {
                r.header("status", 4).text(new JSONObject().put("uname", other.name).put("stampName", held.stampName).toString());
                return;
            }
        }
        boolean hasAdmin = false;
        for (Member x : a.members.values()) {
            if (x.stamp.equals(stampf)) {
                x.stamp = "";
                x.stampName = "";
            }
            hasAdmin |= x.admin;
        }
        m.stamp = stampf;
        m.stampName = stampName;
        m.admin |= !hasAdmin;
        status(r, 1);
    }

    /** queryEqpt / addEqpt / renameEqpt / removeEqpt, as TempSyncBGDeviceInfoManager and the client call them. */
    private void device(String method, Account a, Request q, Response r) throws JSONException {
        String type = str(q, "eqptType"), stamp = str(q, "stamp"), master = str(q, "masterStamp");
        if (master.equals("null")) {
            master = "";
        }
        if (method.equals("queryEqpt")) {
            JSONArray list = new JSONArray();
            for (Eqpt d : devices) {
                if (d.owner.equals(a.name) && (type.length() == 0 || type.equals(d.eqptType))
                        && (master.length() == 0 || d.masterStamp.length() == 0 || master.equals(d.masterStamp))) {
                    list.put(new JSONObject().put("eqptType", d.eqptType).put("name", d.name).put("stamp", d.stamp));
                }
            }
            ok(r, list);
            return;
        }
        int s = q.param("kind") == null ? 2 : q.param("toID") == null ? 3 : 0;
        if (method.equals("addEqpt")) {
            JSONObject o = new JSONObject();
            s = s != 0 ? s : type.length() == 0 ? 4 : stamp.length() == 0 ? 5 : master.length() == 0 ? 6 : 1;
            for (int i = 0; s == 1 && i < devices.size(); i++) {
                Eqpt d = devices.get(i);
                if (d.stamp.equals(stamp) && !d.owner.equals(a.name)) {
                    s = 10;
                    o.put("uname", d.owner);
                } else if (d.stamp.equals(stamp)) {
                    s = d.masterStamp.equals(master) ? 7 : 14;
                    o.put("masterStamp", d.masterStamp);
                }
            }
            if (s == 1) {
                Eqpt d = new Eqpt();
                d.owner = a.name;
                d.kind = str(q, "kind");
                d.toID = str(q, "toID");
                d.eqptType = type;
                d.stamp = stamp;
                d.name = str(q, "name");
                d.masterStamp = master;
                devices.add(d);
            }
            r.header("status", s).text(o.toString());
        } else if (method.equals("renameEqpt")) {
            Eqpt d = find(a, type, stamp);
            s = s != 0 ? s : stamp.length() == 0 ? 4 : str(q, "name").length() == 0 ? 5 : d == null ? 8 : 1;
            if (s == 1) {
                d.name = str(q, "name");
            }
            status(r, s);
        } else {
            s = s != 0 ? s : type.length() == 0 ? 4 : stamp.length() == 0 ? 5 : 1;
            for (Eqpt d = find(a, type, stamp); s == 1 && d != null; d = find(a, type, stamp)) {
                devices.remove(d);
            }
            status(r, s);
        }
    }

    /** A device of the account by stamp (also "<eqptType>-<stamp>"), of that type when given. */
    private Eqpt find(Account a, String type, String stamp) {
        for (Eqpt d : devices) {
            if (d.owner.equals(a.name) && (type.length() == 0 || type.equals(d.eqptType))
                    && (d.stamp.equals(stamp) || d.stamp.equals(type + "-" + stamp))) {
                return d;
            }
        }
        return null;
    }

    /** uploadEqptData / queryEqptData ({"results":n,"rows":[...]}, oldest first) / deleteEqptData. */
    private void data(String method, Account a, Request q, Response r) throws JSONException {
        String type = str(q, "eqptType"), stamp = str(q, "eqptStamp");
        if (method.equals("uploadEqptData")) {
            JSONArray rows = new JSONArray(new String(q.body, StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                deviceData.add(new JSONObject(rows.getJSONObject(i).toString()).put("uname", a.name));
            }
            status(r, 1);
            return;
        }
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject row : deviceData) {
            if (row.optString("uname").equals(a.name) && (type.length() == 0 || type.equals(row.optString("eqptType")))
                    && (stamp.length() == 0 || stamp.equals("-1") || stamp.equals(row.optString("eqptStamp")))) {
                hits.add(row);
            }
        }
        if (method.equals("deleteEqptData")) {
            deviceData.removeAll(hits);
            status(r, 1);
            return;
        }
        String genId = str(q, "genId"), begin = str(q, "beginTime"), end = str(q, "endTime");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : hits) {
            String day = row.optString("genTime");
            day = day.length() > 10 ? day.substring(0, 10) : day;
            if ((genId.length() == 0 || !row.has("genId") || genId.equals(row.optString("genId")))
                    && (begin.length() == 0 || day.compareTo(begin.substring(0, Math.min(10, begin.length()))) >= 0)
                    && (end.length() == 0 || day.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0)) {
                rows.add(row);
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                return x.optString("genTime").compareTo(y.optString("genTime"));
            }
        });
        int n = num(q, "messageNum");
        if (n > 0 && rows.size() > n) {
            rows = rows.subList(rows.size() - n, rows.size());
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject o = new JSONObject(row.toString());
            o.remove("uname");
            out.put(o);
        }
        ok(r, new JSONObject().put("results", out.length()).put("rows", out));
    }

    private boolean sendSms(String phone) {
        Long last = smsTimes.get(phone);
        long now = System.currentTimeMillis();
        if (last != null && now - last < smsIntervalMillis) {
            return false;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        smsTimes.put(phone, now);
        System.out.println("[stand-in cloud] SMS to " + phone + ": check code " + code);
        return true;
    }

    /** 1 when code is the one sent to phone and still valid (it is used up), 8 expired, 7 wrong. */
    private int useCode(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            return 7;
        }
        smsCodes.remove(phone);
        return System.currentTimeMillis() - smsTimes.get(phone) > codeLifeMillis ? 8 : 1;
    }

    private JSONObject info(Account a, int role) {
        JSONObject o = a.info.get(role);
        if (o == null) {
            o = new JSONObject();
            a.info.put(role, o);
        }
        return o;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static Member byName(Account a, String roleName) {
        for (Member x : a.members.values()) {
            if (x.roleName.equals(roleName.trim())) {
                return x;
            }
        }
        return null;
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private static boolean weak(String pass) {
        return pass.length() < 6 || pass.replace(pass.substring(0, 1), "").length() == 0;
    }

    private static String str(Request q, String name) {
        String v = q.param(name);
        return v == null ? "" : v;
    }

    private static int num(Request q, String name) {
        try {
            return Integer.parseInt(str(q, name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void status(Response r, int status) {
        r.header("status", status).text("{}");
    }

    private static void ok(Response r, Object json) {
        r.header("status", 1).text(json.toString());
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
