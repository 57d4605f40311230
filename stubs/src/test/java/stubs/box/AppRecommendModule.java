/*
 * Stand-in box, "APPRECOMMEND" module: the apps installed on the box (package, title, version code,
 * icon PNG), kept in memory. getapps -> apps:{..}; install:{pkgname,apptitle,downurl} fetches downurl
 * (the package body is its version code) -> installed:{stat} + added:/updated:{..}; remove:{pkgname}
 * -> removed:{stat} + deleted:{..}; iconport:{pkgname} opens a one-shot TCP port on the box's address
 * that writes the icon, and answers iconport:{"<pkgname>":"<port>"}.
 */
package stubs.box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.cloud.AppMarketServer;

/**
 * Answers the phone's APPRECOMMEND messages from an in-memory map of apps keyed by package, kept
 * in insertion order and seeded with two apps by on(). getapps lists them under index keys.
 * install downloads a URL whose body must be the version code, then adds or replaces the entry.
 * remove drops an entry, and iconport serves the icon bytes once on a new TCP port.
 */
public class AppRecommendModule implements StandInBox.Module {

    /** One installed app. */
    public static class App {
        public final String pkg;
        public final String title;
        public final int vercode;
        public final byte[] icon;

        App(String pkg, String title, int vercode) throws IOException {
            this.pkg = pkg;
            this.title = title;
            this.vercode = vercode;
            this.icon = AppMarketServer.png(pkg);
        }
    }

    public final Map<String, App> apps = java.util.Collections.synchronizedMap(new LinkedHashMap<String, App>());
    private final StandInBox box;

    AppRecommendModule(StandInBox box) {
        this.box = box;
    }

    public static AppRecommendModule on(StandInBox box) throws IOException {
        AppRecommendModule m = new AppRecommendModule(box);
        m.add("com.box.settings", "设置", 3);
        m.add("com.box.dtv", "数字电视", 12);
        box.module("APPRECOMMEND", m);
        return m;
    }

    public App add(String pkg, String title, int vercode) throws IOException {
        App a = new App(pkg, title, vercode);
        apps.put(pkg, a);
        return a;
    }

    public void onMessage(StandInBox.Session s, String payload) throws IOException {
        String data = payload.substring(payload.indexOf(':') + 1);
        String pkg = StandInBox.value(data, "pkgname");
        if (payload.startsWith("getapps")) {
            StringBuilder sb = new StringBuilder("apps:{");
            int i = 0;
            synchronized (apps) {
                for (App a : apps.values()) {
                    sb.append(i > 0 ? "," : "").append('"').append(i++).append("\":").append(json(a));
                }
            }
            s.send("APPRECOMMEND", sb.append('}').toString());
        } else if (payload.startsWith("install:")) {
            int vercode = fetch(StandInBox.value(data, "downurl"));
            boolean known = apps.containsKey(pkg);
            s.send("APPRECOMMEND", "installed:{\"pkgname\":\"" + pkg + "\",\"stat\":\"" + (vercode < 0 ? "failed" : "success") + "\"}");
            if (vercode >= 0) {
                s.send("APPRECOMMEND", (known ? "updated:" : "added:") + json(add(pkg, StandInBox.value(data, "apptitle"), vercode)));
            }
        } else if (payload.startsWith("remove:")) {
            App a = apps.remove(pkg);
            s.send("APPRECOMMEND", "removed:{\"pkgname\":\"" + pkg + "\",\"stat\":\"" + (a == null ? "failed" : "success") + "\"}");
            if (a != null) {
                s.send("APPRECOMMEND", "deleted:" + json(a));
            }
        } else if (payload.startsWith("iconport:") && apps.containsKey(pkg)) {
            s.send("APPRECOMMEND", "iconport:{\"" + pkg + "\":\"" + serveIcon(apps.get(pkg).icon) + "\"}");
        }
    }

    private int serveIcon(final byte[] icon) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(box.address()));
        server.setSoTimeout(15000);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket c = server.accept();
                    OutputStream out = c.getOutputStream();
                    out.write(icon);
                    c.close();
                } catch (IOException e) {
                    // nobody came for the icon
                }
                try {
                    server.close();
                } catch (IOException e) {
                    // closing
                }
            }
        }, "box-iconport");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Downloads the package; its version code, or -1 when it cannot be had. */
    private static int fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) {
                return -1;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            // The downloaded body here is only a version code; a non-200 status, a non-numeric
            // body or any I/O error gives -1, so install reports failed.
            return Integer.parseInt(body.toString("UTF-8").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Values quoted: the phone's reader drops a bare value that ends a nested object. */
    private static String json(App a) {
        return "{\"pkgname\":\"" + a.pkg + "\",\"apptitle\":\"" + a.title + "\",\"vercode\":\"" + a.vercode + "\"}";
    }
}
