/*
 * Stand-in ad server (ad-server.example / ad.example, as/advServiceAction.do on the stand-in cloud): keeps
 * its own ad list per ad space and its clock; answers the phone's state queries (queryAdvStates, all spaces
 * as a JSON body or one space in the newState/advIds headers) by comparing the ids the phone holds with the
 * list, builds the ad packages it downloads (downloadAdv: zip of ad.xml + <id>/<file>) from the list, and
 * tells its time (syncTime).
 */
package stubs.cloud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    /** One ad of the list: ad space, show type (1 repeat, 2 timed), its material and its days. */
    public static class Ad {
        public final int id, space, showType, mtype;
        public String param, mparam, file, from, to;
        public String startDate = "2000-01-01", endDate = "2099-12-31";
        public byte[] data;

        Ad(int id, int space, int showType, int mtype) {
            this.id = id;
            this.space = space;
            this.showType = showType;
            this.mtype = mtype;
        }
    }

    public final List<Ad> ads = new CopyOnWriteArrayList<Ad>();
    public final Set<Integer> forbidden = new HashSet<Integer>();
    /** Server clock minus this machine's clock, in ms. */
    public volatile long clockOffset;

    public static AdServer serve(StandInCloud cloud) {
        final AdServer s = new AdServer();
        String path = "/as/advServiceAction.do";
        cloud.on(path, "queryAdvStates", new StandInCloud.Action() {
            public void handle(StandInCloud.Request q, StandInCloud.Response r) {
                if (q.param("spaceId") != null) {
                    int space = Integer.parseInt(q.param("spaceId"));
                    r.header("newState", s.state(space, q.param("advIds"))).header("advIds", s.ids(space));
                    return;
                }
                try {
                    JSONArray in = new JSONArray(q.param("queryParam")), out = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        int space = in.getJSONObject(i).getInt("spaceId");
                        out.put(new JSONObject().put("spaceId", String.valueOf(space))
                                .put("newState", s.state(space, in.getJSONObject(i).optString("advIds")))
                                .put("advIds", s.ids(space)));
                    }
                    r.text(out.toString());
                } catch (JSONException e) {
                    r.code = 400;
                }
            }
        });
        cloud.on(path, "downloadAdv", new StandInCloud.Action() {
            public void handle(StandInCloud.Request q, StandInCloud.Response r) throws IOException {
                r.contentType = "application/zip";
                r.body = s.pack(ids(q.param("advIds")));
            }
        });
        cloud.on(path, "syncTime", new StandInCloud.Action() {
            public void handle(StandInCloud.Request q, StandInCloud.Response r) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() + s.clockOffset));
                r.text("{\"time\":\"" + now + "\"}");
            }
        });
        return s;
    }

    /** 2 forbidden, 0 when the phone holds exactly the space's ids, else 1. */
    int state(int space, String held) {
        if (forbidden.contains(space)) {
            return 2;
        }
        return ids(held).equals(ids(ids(space))) ? 0 : 1;
    }

    String ids(int space) {
        StringBuilder b = new StringBuilder();
        for (Ad a : ads) {
            if (a.space == space) {
                b.append(b.length() == 0 ? "" : ",").append(a.id);
            }
        }
        return b.toString();
    }

    static Set<Integer> ids(String list) {
        Set<Integer> set = new TreeSet<Integer>();
        for (String id : (list == null ? "" : list).split(",")) {
            if (id.trim().length() > 0) {
                set.add(Integer.valueOf(id.trim()));
            }
        }
        return set;
    }

    /** The package of the asked ads: ad.xml (the tags raw/Raw*.fillInfos read) and each ad's file. */
    byte[] pack(Set<Integer> wanted) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Ad a : ads) {
            if (!wanted.contains(a.id)) {
                continue;
            }
            x.append("<ad>\n<id>").append(a.id).append("</id>\n<showtype>").append(a.showType)
                    .append("</showtype>\n<spaceid>").append(a.space).append("</spaceid>\n");
            if (a.param != null) {
                x.append("<param><![CDATA[").append(a.param).append("]]></param>\n");
            }
            x.append("<scheduler>\n<startdate>").append(a.startDate).append("</startdate>\n<enddate>")
                    .append(a.endDate).append("</enddate>\n</scheduler>\n<material>\n<mtype>").append(a.mtype)
                    .append("</mtype>\n<param><![CDATA[").append(a.mparam).append("]]></param>\n");
            if (a.from != null) {
                x.append("<showparam>\n<param1>").append(a.from).append("</param1>\n<param2>").append(a.to)
                        .append("</param2>\n</showparam>\n");
            }
            x.append("</material>\n</ad>\n");
            if (a.file != null) {
                zip.putNextEntry(new ZipEntry(a.id + "/" + a.file));
                zip.write(a.data);
            }
        }
        zip.putNextEntry(new ZipEntry("ad.xml"));
        zip.write(x.append("</ads>\n").toString().getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    public Ad add(Ad a) {
        ads.add(a);
        return a;
    }

    /** A picture ad (home tile, audio background, corner): a w x h PNG of one colour. */
    public static Ad picture(int id, int space, int w, int h, Color color) throws IOException {
        Ad a = new Ad(id, space, 1, 2);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        a.file = id + ".png";
        a.data = png.toByteArray();
        a.mparam = "{\"filename\":\"" + a.file + "\"}";
        return a;
    }

    /** A pre-roll video ad of the given length in seconds. */
    public static Ad video(int id, int space, int seconds) {
        Ad a = new Ad(id, space, 1, 4);
        a.file = id + ".ts";
        a.data = new byte[188 * seconds];
        Arrays.fill(a.data, (byte) 0x47);
        a.param = "{\"duration\":" + seconds + "}";
        a.mparam = "{\"filename\":\"" + a.file + "\"}";
        return a;
    }

    /** A timed caption (roll message) shown from..to ("HH:mm:ss" of the server clock). */
    public static Ad caption(int id, int space, String text, String from, String to) {
        Ad a = new Ad(id, space, 2, 1);
        a.param = "{\"displayTimes\":1,\"x\":0,\"y\":40,\"rate\":5,\"backgroundcolor\":\"#B3000000\",\"type\":1}";
        a.mparam = "{\"text\":\"" + text + "\",\"color\":\"ffffffff\",\"size\":20}";
        a.from = from;
        a.to = to;
        return a;
    }

    /** Turns a picture into a timed corner ad shown from..to for ms milliseconds at x,y. */
    public static Ad corner(Ad picture, String from, String to, int x, int y, long ms) {
        Ad a = new Ad(picture.id, picture.space, 2, 2);
        a.file = picture.file;
        a.data = picture.data;
        a.mparam = picture.mparam;
        a.param = "{\"x\":" + x + ",\"y\":" + y + ",\"showDuration\":" + ms + "}";
        a.from = from;
        a.to = to;
        return a;
    }

    /** The server clock as "HH:mm:ss", shifted by seconds. */
    public String clock(int seconds) {
        return new SimpleDateFormat("HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + clockOffset + seconds * 1000L));
    }
}
