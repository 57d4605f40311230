/*
 * Stand-in promoter server (m/promote/appreg.aspx, served by the stand-in cloud on 9999: SharedConst's
 * test address, whose IP is the setting boxassistant.serverAddress). Form POSTs: action=r&data=<JSON
 * vcode, phone, email, alipaynum, acceptEmail, userName> registers a promoter, action=q&vcode= logs one
 * in. The JSON answer's "status" is the client's: register 1 ok, 2 vcode taken, 4 data missing or not
 * JSON; login 7 ok, 8 no such vcode, 10 vcode empty. On 1 and 7 it carries the promoter's share link
 * (url, expireDate a year after sign-up, title, comment, picurl, the share picture served as
 * red.png) and on 7 totallist, the orders made through the link ({phone, lxr}), which order() adds.
 */
package stubs.cloud;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoterServer {
	static final String PATH = "/m/promote/appreg.aspx";

	/** A signed-up promoter: the registration data, its sign-up day and the orders through its link. */
	public static class Promoter {
		public JSONObject data;
		public Calendar since = Calendar.getInstance();
		public final JSONArray orders = new JSONArray();
	}

	public final Map<String, Promoter> promoters = new ConcurrentHashMap<String, Promoter>();

	public static PromoterServer serve(StandInCloud cloud) {
		final PromoterServer s = new PromoterServer();
		cloud.on(PATH, "r", new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				res.text(s.register(req).toString());
			}
		});
		cloud.on(PATH, "q", new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				res.text(s.login(req).toString());
			}
		});
		cloud.on("/m/promote/red.png", null, new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				res.body = AppMarketServer.png("red");
				res.contentType = "image/png";
			}
		});
		return s;
	}

	/** A buyer orders through the promoter's link. */
	public void order(String vcode, String phone, String name) throws JSONException {
		promoters.get(vcode).orders.put(new JSONObject().put("phone", phone).put("lxr", name));
	}

	JSONObject register(StandInCloud.Request req) {
		try {
			JSONObject data = new JSONObject(String.valueOf(req.param("data")));
			String vcode = data.getString("vcode");
			for (String k : new String[] {"phone", "email", "alipaynum", "userName"}) {
				data.getString(k);
			}
			data.getInt("acceptEmail");
			if (vcode.length() == 0) {
				return status(4);
			}
			if (promoters.containsKey(vcode)) {
				return status(2);
			}
			Promoter p = new Promoter();
			p.data = data;
			promoters.put(vcode, p);
			return link(1, vcode, req);
		} catch (JSONException e) {
			return status(4);
		}
	}

	JSONObject login(StandInCloud.Request req) {
		try {
			String vcode = req.param("vcode");
			if (vcode == null || vcode.length() == 0) {
				return status(10);
			}
			if (!promoters.containsKey(vcode)) {
				return status(8);
			}
			return link(7, vcode, req).put("totallist", promoters.get(vcode).orders);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject link(int status, String vcode, StandInCloud.Request req) {
		Promoter p = promoters.get(vcode);
		Calendar end = (Calendar) p.since.clone();
		end.add(Calendar.YEAR, 1);
		try {
			return status(status).put("url", "https://www.boxvendor.example/vnum.aspx?pcode=" + vcode)
					.put("expireDate", new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()))
					.put("title", p.data.getString("userName") + "邀请您")
					.put("comment", "通过我的链接购买盒子:")
					.put("picurl", "http://" + req.host + ":9999/m/promote/red.png");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject status(int status) {
		try {
			return new JSONObject().put("status", status);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
