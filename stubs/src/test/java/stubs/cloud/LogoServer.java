/*
 * Stand-in channel-logo server (tv.vendor.example, egpManageAction.do): keeps a logo version and one
 * small PNG per channel (ts_id, service_id); getChannelLogoVersion answers the version in the
 * "version" header, getChannelLogoByArea a zip of logo_<areaCode>.xml and the PNGs.
 */
package stubs.cloud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class LogoServer {

    public volatile int version = 1;
    /** "ts/sid" -> colour of the channel's logo. */
    public final Map<String, Integer> logos = new ConcurrentHashMap<String, Integer>();

    public static LogoServer on(StandInCloud cloud) {
        final LogoServer s = new LogoServer();
        cloud.on("/egpManageAction.do", "getChannelLogoVersion", new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) {
                res.header("version", s.version);
            }
        });
        cloud.on("/egpManageAction.do", "getChannelLogoByArea", new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                res.contentType = "application/zip";
                res.body = s.zip(req.param("areaCode"));
            }
        });
        return s;
    }

    public LogoServer logo(int ts, int sid, int rgb) {
        logos.put(ts + "/" + sid, rgb);
        return this;
    }

    byte[] zip(String area) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><logos><logo_version>")
                .append(version).append("</logo_version>");
        for (Map.Entry<String, Integer> e : logos.entrySet()) {
            String[] ids = e.getKey().split("/");
            String name = "logo_" + ids[0] + "_" + ids[1] + ".png";
            xml.append("<logo><tsid>").append(ids[0]).append("</tsid><service_id>").append(ids[1])
                    .append("</service_id><logo_name>").append(name).append("</logo_name></logo>");
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64; i++) {
                img.setRGB(i % 8, i / 8, new Color(e.getValue()).getRGB());
            }
            zip.putNextEntry(new ZipEntry(name));
            ImageIO.write(img, "png", zip);
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry("logo_" + area + ".xml"));
        zip.write(xml.append("</logos>").toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }
}
