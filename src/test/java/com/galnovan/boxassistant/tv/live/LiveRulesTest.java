package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.tv.live.epg.NetEpgListener;
import com.galnovan.boxassistant.tv.live.epg.NetEpgManager;
import com.galnovan.boxassistant.tv.live.epg.NetEvent;
import com.galnovan.boxassistant.tv.live.logo.NetLogoManager;
import com.galnovan.boxassistant.tv.live.logo.ProgramLogo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.StandInCloud;

/** EPG JSON parse and the logo zip, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest extends LiveTvTestBase {

	@Test
	public void epgRowsParsedEndedAndBadRowsDropped() throws Exception {
		connect("v2.0.1");
		final List<String> got = new CopyOnWriteArrayList<String>();
		// The handler answers per serviceID. For 8 it returns one current row with its age field
		// cut out. For 9 it returns a row that ended in 2000, a current row with duration 600, and
		// a row with an empty begin time.
		standIns.cloud.on("/egpManageAction.do", "queryTimeChannel", new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) {
				String row = "{\"tsID\":1,\"serviceID\":%d,\"eventID\":1,\"duration\":%d,\"age\":0,\"referenceServiceID\":0,"
						+ "\"eventName_zh\":\"%s\",\"eventName_en\":\"\",\"description\":\"\",\"beginTime\":\"%s\"}";
				String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				res.text("8".equals(req.param("serviceID")) ? "{\"rows\":[" + String.format(row, 8, 60, "坏", now).replace("\"age\":0,", "")
						+ "]}" : "{\"rows\":[" + String.format(row, 9, 1, "已结束", "2000-01-01 00:00:00") + ","
						+ String.format(row, 9, 600, "正在播", now) + "," + String.format(row, 9, 600, "无时间", "") + "]}");
			}
		});
		for (final int sid : new int[] {8, 9}) {
			NetEpgManager.getInstance().retrieveFPEvents(1, sid, "0755", new Date(), new NetEpgListener() {
				public void postEvent(ArrayList<NetEvent> events, Object appData) {
					// Each answer is recorded as service:count, followed by the first event's
					// Chinese name when there is one.
					got.add(sid + ":" + events.size() + (events.isEmpty() ? "" : events.get(0).getName_zh()));
				}
			}, null);
		}
		waitFor("both answered", new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 2;
			}
		});
		// 8:0 shows the row without age was dropped; 9:1正在播 shows only the current row was kept.
		assertTrue(got.contains("8:0") && got.contains("9:1正在播"));
	}

	/** Two days of one channel asked for at once each get that day's schedule. */
	@Test
	public void daySchedulesAskedTogetherKeepTheirDays() throws Exception {
		connect("v2.0.1");
		epg.channel(1, 77, "早间", "午间", "晚间");
		final List<String> got = new CopyOnWriteArrayList<String>();
		for (final int day : new int[] {1, 2}) {
			// Day 1 is 86,400,000 ms ahead of now; the long literal keeps the arithmetic in long.
			Date date = new Date(System.currentTimeMillis() + day * 24 * 3600 * 1000L);
			NetEpgManager.getInstance().retrieveScheEventsByDate(1, 77, "0755", date, new NetEpgListener() {
				public void postEvent(ArrayList<NetEvent> events, Object appData) {
					got.add(day + ":" + events.size());
				}
			}, null);
		}
		waitFor("both answered", new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 2;
			}
		});
		// Neither day may come back empty; the list is the failure message.
		assertTrue(got.toString(), !got.contains("1:0") && !got.contains("2:0"));
	}

	@Test
	public void logoZipUnpackedAndServedPerChannel() throws Exception {
		connect("v2.0.1");
		final NetLogoManager logos = NetLogoManager.getInstance();
		logos.init();
		final List<ProgramLogo> got = new CopyOnWriteArrayList<ProgramLogo>();
		waitFor("logos known", new Callable<Boolean>() {
			public Boolean call() {
				// A null answer adds nothing, so the request is sent again on each poll until a
				// logo arrives.
				if (got.isEmpty()) {
					logos.requestProgramLogo(102, new NetLogoManager.RequestProgramLogoListener() {
						public void onProgramLogoPrepared(ProgramLogo[] l) {
							if (l != null) {
								got.add(l[0]);
							}
						}
					});
				}
				return !got.isEmpty();
			}
		});
		// The logo for service 102 must carry tsId 1 and the name logo_1_102.png.
		assertEquals("1 logo_1_102.png", got.get(0).getTsId() + " " + got.get(0).getName());
		// The unpacked file must exist with content.
		assertTrue(new java.io.File(logos.getFullPathForName(got.get(0).getName())).length() > 0);
		logos.destroy();
	}
}
