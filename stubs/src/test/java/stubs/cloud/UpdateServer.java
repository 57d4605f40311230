/*
 * Stand-in app update server (update.example:9999, on the stand-in cloud): app/appAction.do?method=queryVersion
 * &packageName= answers the version it keeps for that package as {updateDesc, url, versionCode, versionName};
 * app/downLoadAction.do?method=downApk&fileName= serves that version's APK. The APK is built on first request
 * as a real one: a binary AndroidManifest.xml compiled by aapt with the kept package and version, JAR-signed
 * by jarsigner with the vendor's release key (made by keytool on first use; certificate() gives it, the key
 * the installed app is signed with).
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final String PASS = "release";
    private final File dir;
    private String packageName;
    private int versionCode;
    private String versionName;
    private String desc = "";
    private File apk;

    private UpdateServer(String packageName, int versionCode, String versionName) throws IOException {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        dir = Files.createTempDirectory("update-server").toFile();
    }

    /** Serves on the cloud the given version of packageName, as the one published. */
    public static UpdateServer serve(StandInCloud cloud, String packageName, int versionCode, String versionName)
            throws IOException {
        final UpdateServer s = new UpdateServer(packageName, versionCode, versionName);
        cloud.on("/app/appAction.do", "queryVersion", new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) {
                s.query(req, res);
            }
        });
        cloud.on("/app/downLoadAction.do", "downApk", new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                s.download(req, res);
            }
        });
        return s;
    }

    /** Publishes a new version; its APK is built when first asked for. */
    public synchronized void publish(int versionCode, String versionName, String desc) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.desc = desc;
        apk = null;
    }

    private String fileName() {
        return packageName.substring(packageName.lastIndexOf('.') + 1) + "-" + versionCode + ".apk";
    }

    private synchronized void query(StandInCloud.Request req, StandInCloud.Response res) {
        if (!packageName.equals(req.param("packageName"))) {
            res.code = 404;
            res.text("{\"error\":\"no such package\"}");
            return;
        }
        String url = "http://" + req.host + ":9999/app/downLoadAction.do?method=downApk&fileName=" + fileName();
        res.text("{\"updateDesc\":\"" + desc + "\",\"url\":\"" + url + "\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\"}");
    }

    private synchronized void download(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
        if (!fileName().equals(req.param("fileName"))) {
            res.code = 404;
            return;
        }
        res.contentType = "application/vnd.android.package-archive";
        res.header("Content-Disposition", "attachment; filename=" + fileName());
        res.body = Files.readAllBytes(apk().toPath());
    }

    /** The APK of the kept version, built once. */
    public synchronized File apk() throws IOException {
        if (apk == null) {
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                    + " android:versionName=\"" + versionName + "\"><application/></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            File out = new File(dir, fileName());
            out.delete();
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-F", out.getPath());
            run(tool("jarsigner"), "-keystore", keystore().getPath(), "-storepass", PASS, out.getPath(), "release");
            apk = out;
        }
        return apk;
    }

    /** The release certificate (DER), which signs every APK served. */
    public byte[] certificate() throws IOException {
        return run(tool("keytool"), "-exportcert", "-keystore", keystore().getPath(), "-storepass", PASS,
                "-alias", "release");
    }

    private File keystore() throws IOException {
        File ks = new File(dir, "release.p12");
        if (!ks.exists()) {
            run(tool("keytool"), "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS,
                    "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Box Vendor Release");
        }
        return ks;
    }

    private static String tool(String name) {
        return System.getProperty("java.home") + "/bin/" + name;
    }

    private static byte[] run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException(cmd[0] + " failed: " + new String(StandInCloud.readAll(p.getErrorStream())));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
