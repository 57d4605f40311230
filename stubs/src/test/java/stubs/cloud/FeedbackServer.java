/*
 * Stand-in feedback server (feedback.example:9999, uploadFileAction.do?method=reportProblem, served by
 * the stand-in cloud): takes the report JSON of the "pro" parameter and the zip of photos in the body,
 * keeps each accepted report, and answers in the response header "status": 1 accepted, 2 no "pro",
 * 3 "pro" is not JSON, 4 a field is missing or wrong (boxID, imei, proKind 1|2, proLists of item
 * numbers 1-6 phone / 1-7 box, "other" with proType/proDesc/pic, the zip when pic is 1) or nothing is
 * reported. statusHeader=false makes it leave that header out, as a broken server would.
 */
package stubs.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackServer {

	/** One accepted report. */
	public static class Report {
		public JSONObject json;
		public List<Integer> items = new ArrayList<Integer>();
		/** Name and size of each photo in the zip. */
		public List<String> photos = new ArrayList<String>();
		/** Name and text of each file in the zip. */
		public Map<String, String> files = new LinkedHashMap<String, String>();
	}

	public final List<Report> reports = new CopyOnWriteArrayList<Report>();
	public volatile boolean statusHeader = true;

	public static FeedbackServer serve(StandInCloud cloud) {
		final FeedbackServer s = new FeedbackServer();
		cloud.on("/uploadFileAction.do", "reportProblem", new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				int status = s.report(req);
				if (s.statusHeader) {
					res.header("status", status);
				}
				res.text("{}");
			}
		});
		return s;
	}

	int report(StandInCloud.Request req) throws IOException {
		if (req.param("pro") == null) {
			return 2;
		}
		Report r = new Report();
		try {
			r.json = new JSONObject(req.param("pro"));
		} catch (JSONException e) {
			return 3;
		}
		try {
			int kind = r.json.getInt("proKind");
			r.json.getString("boxID");
			r.json.getString("imei");
			for (String n : r.json.getString("proLists").split(",")) {
				if (n.length() > 0) {
					int item = Integer.parseInt(n);
					if (kind < 1 || kind > 2 || item < 1 || item > (kind == 1 ? 6 : 7)) {
						return 4;
					}
					r.items.add(item);
				}
			}
			JSONObject other = r.json.optJSONObject("other");
			if (other != null) {
				other.getString("proType");
				other.getString("proDesc");
				if (other.getInt("pic") == 1) {
					ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(req.body));
					for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
						byte[] data = StandInCloud.readAll(zip);
						r.photos.add(e.getName() + ":" + data.length);
						r.files.put(e.getName(), new String(data, "UTF-8"));
					}
					if (r.photos.isEmpty()) {
						return 4;
					}
				}
			}
			if (r.items.isEmpty() && other == null) {
				return 4;
			}
		} catch (JSONException e) {
			return 4;
		} catch (NumberFormatException e) {
			return 4;
		}
		reports.add(r);
		return 1;
	}
}
