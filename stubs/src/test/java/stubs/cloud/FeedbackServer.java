/*
 * Stand-in problem-report server (feedback.example:9999 on the stand-in cloud): POST
 * uploadFileAction.do?method=reportProblem&pro=<JSON> with a zip body (the photos, or a crash log) keeps the
 * report and answers in the response header "status": 1 taken, 2 no "pro", 3 "pro" not JSON, 4 a field
 * missing (boxID, imei, proKind, proLists) or "other".pic 1 without a readable zip body.
 */
package stubs.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackServer {

    /** One report taken: its "pro" JSON and the files of its zip (name -> text). */
    public static class Report {
        public JSONObject pro;
        public final Map<String, String> files = new LinkedHashMap<String, String>();
    }

    public final List<Report> reports = new CopyOnWriteArrayList<Report>();

    public static FeedbackServer serve(StandInCloud cloud) {
        final FeedbackServer s = new FeedbackServer();
        cloud.on("/uploadFileAction.do", "reportProblem", new StandInCloud.Action() {
            public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
                res.header("status", s.take(req));
            }
        });
        return s;
    }

    private int take(StandInCloud.Request req) throws IOException {
        if (req.param("pro") == null) {
            return 2;
        }
        Report r = new Report();
        try {
            r.pro = new JSONObject(req.param("pro"));
        } catch (JSONException e) {
            return 3;
        }
        for (String key : new String[] { "boxID", "imei", "proKind", "proLists" }) {
            if (!r.pro.has(key)) {
                return 4;
            }
        }
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(req.body));
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            r.files.put(e.getName(), new String(StandInCloud.readAll(zip), StandardCharsets.UTF_8));
        }
        JSONObject other = r.pro.optJSONObject("other");
        if (other != null && other.optInt("pic") == 1 && r.files.isEmpty()) {
            return 4;
        }
        reports.add(r);
        return 1;
    }
}
