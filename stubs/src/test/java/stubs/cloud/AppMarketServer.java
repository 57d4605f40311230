/*
 * Stand-in app market (DBOpenApi's host down.znds.com, port 80 as its URLs say; stubs/hosts maps it to
 * 127.0.0.1). Serves its own catalogue: openapi/hot.php (modid 1 most downloaded, 2 newest, 3 best
 * scored), list.php?modid= (one category), tjlist.php?id= (picks), sou.php?kw= (packname or title
 * holds kw), 20 briefs a page keyed by position; view.php?id= (detail), ico.php?id= (PNG icon),
 * down.php?id= (the package; its body is the version code). JSON as the market writes it: string
 * values, "/" and non-ASCII escaped.
 */
package stubs.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AppMarketServer {
    public static final String BASE = "http://down.znds.com/openapi/";
    public static final int PAGE = 20;

    /** One market app. */
    public static class App {
        public int id;
        public int modid;
        public String packname;
        public String title;
        public int appcode;
        public int downnum;
        public int score;
        public long lastapp;
        public boolean pick;
    }

    public final List<App> apps = new CopyOnWriteArrayList<App>();
    public final StandInCloud http;

    public AppMarketServer(int port) {
        http = new StandInCloud(port);
        String[][] cats = {{"3", "yule", "娱乐"}, {"4", "shenghuo", "生活"}, {"5", "jiaoyu", "教育"},
                {"6", "gongju", "工具"}, {"8", "zhibo", "直播"}, {"9", "dianbo", "点播"}, {"14", "xiuxian", "休闲"},
                {"15", "qipai", "棋牌"}, {"16", "maoxian", "冒险"}, {"17", "tiyu", "体育"}, {"18", "saiche", "赛车"},
                {"19", "shubiao", "鼠标"}, {"20", "zhangji", "掌机"}};
        for (String[] c : cats) {
            for (int i = 1; i <= 3; i++) {
                App a = new App();
                a.id = apps.size() + 1;
                a.modid = Integer.parseInt(c[0]);
                a.packname = "com.market." + c[1] + i;
                a.title = c[2] + i;
                a.appcode = i;
                a.downnum = (a.id * 37) % 101;
                a.score = (a.id * 13) % 10;
                a.lastapp = 1400000000L + a.id * 86400L;
                a.pick = i == 1;
                apps.add(a);
            }
        }
    }

    public AppMarketServer start() throws IOException {
        StandInCloud.Action briefs = new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) {
                res.text(briefs(req));
            }
        };
        for (String p : new String[] {"hot.php", "list.php", "tjlist.php", "sou.php"}) {
            http.on("/openapi/" + p, null, briefs);
        }
        http.on("/openapi/view.php", null, new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                App a = app(req);
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("appid", "" + a.id);
                m.put("downurl", BASE + "down.php?id=" + a.id);
                m.put("appsize", (a.id % 9 + 1) + "MB");
                m.put("appver", "1." + a.appcode);
                m.put("score", "" + a.score);
                m.put("lastapp", "" + a.lastapp);
                m.put("apptitle", a.title);
                m.put("packname", a.packname);
                m.put("appico", BASE + "ico.php?id=" + a.id);
                m.put("appcode", "" + a.appcode);
                m.put("summary", a.title + " (" + a.packname + ")");
                m.put("downnum", "" + a.downnum);
                res.text(json(m));
            }
        });
        http.on("/openapi/ico.php", null, new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                res.body = png(app(req).packname);
                res.contentType = "image/png";
            }
        });
        http.on("/openapi/down.php", null, new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                res.text("" + app(req).appcode).contentType = "application/vnd.android.package-archive";
            }
        });
        http.start();
        return this;
    }

    public void stop() {
        http.stop();
    }

    App app(StandInCloud.Request req) {
        for (App a : apps) {
            if (String.valueOf(a.id).equals(req.param("id"))) {
                return a;
            }
        }
        throw new IllegalArgumentException("no app " + req.param("id"));
    }

    String briefs(StandInCloud.Request req) {
        final String modid = req.param("modid");
        List<App> list = new ArrayList<App>();
        for (App a : apps) {
            if (req.path.endsWith("sou.php") ? (a.packname + a.title).toLowerCase().contains(
                    String.valueOf(req.param("kw")).toLowerCase())
                    : req.path.endsWith("tjlist.php") ? a.pick
                    : req.path.endsWith("hot.php") || String.valueOf(a.modid).equals(modid)) {
                list.add(a);
            }
        }
        if (req.path.endsWith("hot.php")) {
            Collections.sort(list, new Comparator<App>() {
                public int compare(App x, App y) {
                    long d = "2".equals(modid) ? y.lastapp - x.lastapp : "3".equals(modid) ? y.score - x.score
                            : y.downnum - x.downnum;
                    return d == 0 ? x.id - y.id : d < 0 ? -1 : 1;
                }
            });
        }
        int page = req.param("page") == null ? 1 : Integer.parseInt(req.param("page"));
        StringBuilder sb = new StringBuilder("{");
        for (int i = (page - 1) * PAGE; i < Math.min(list.size(), page * PAGE); i++) {
            App a = list.get(i);
            Map<String, String> m = new LinkedHashMap<String, String>();
            m.put("view", BASE + "view.php?id=" + a.id);
            m.put("appid", "" + a.id);
            m.put("packname", a.packname);
            m.put("lastapp", "" + a.lastapp);
            m.put("apptitle", a.title);
            m.put("appico", BASE + "ico.php?id=" + a.id);
            m.put("baoming", a.packname);
            sb.append(sb.length() > 1 ? "," : "").append('"').append(i).append("\":").append(json(m));
        }
        return sb.append(",\"total\":\"").append(list.size()).append("\"}").toString();
    }

    static String json(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"");
            for (char c : e.getValue().toCharArray()) {
                sb.append(c == '/' || c == '"' || c == '\\' ? "\\" + c : c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            sb.append('"');
        }
        return sb.append('}').toString();
    }

    /** A small PNG whose colour follows the name. */
    public static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, name.hashCode() | 0x404040);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
