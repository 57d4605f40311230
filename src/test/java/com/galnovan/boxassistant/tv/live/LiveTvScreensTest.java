package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.entertainment.TVEPGActivity;
import com.galnovan.boxassistant.mainmenu.entertainment.ThreeDimenVirtualReality;
import com.galnovan.boxassistant.tv.live.widget.ChannelButton;
import com.galnovan.boxassistant.tv.live.widget.EpgListLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Schedules, logos and the 3D list. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvScreensTest extends LiveTvTestBase {

	/** Five shows in turn, so that each day's schedule differs (24 hours a day). */
	private static final String[] WEEK = {"早间新闻", "电视剧", "纪录片", "综艺", "体育"};

	/** The server's shows of a day (offset from today) not yet ended, as rows "HH:mm name". */
	private List<String> day(int ts, int sid, int offset) {
		// Starts at local midnight of the requested day: offset 0 is today, 3 is three days on.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		List<String> rows = new ArrayList<String>();
		// Walks the 24 hour slots and adds an hour to the calendar after each one. The hour label
		// comes from h, not from the calendar.
		for (int h = 0; h < 24; h++, c.add(Calendar.HOUR_OF_DAY, 1)) {
			// Keeps a slot while its end (start plus an hour) is still ahead. At 14:30 today,
			// slots 14 to 23 stay (10 rows); any later day keeps all 24.
			if (c.getTimeInMillis() + 3600000L > System.currentTimeMillis())
				rows.add(String.format("%02d:00 %s", h, epg.showAt(ts, sid, c.getTime())));
		}
		return rows;
	}

	/** Waits until a page of the screen's day pager lists the day, its midnight show included. */
	private void waitForDay(final Activity screen, final List<String> day) throws Exception {
		// The failure label names the day's last row, which is always its 23:00 show.
		waitFor("day " + day.get(day.size() - 1), new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup pager = (ViewGroup) screen.findViewById(R.id.epg_list_pager);
				// Looks at every page because the pager can hold several; only a visible list
				// whose rows match exactly passes.
				for (int p = 0; p < pager.getChildCount(); p++) {
					ListView list = (ListView) pager.getChildAt(p).findViewById(R.id.prog_list_view);
					List<String> rows = new ArrayList<String>();
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						// Asks the adapter for each row with no recycled view, so rows below the
						// visible part of the list are compared too.
						View row = list.getAdapter().getView(i, null, list);
						rows.add(text(row, R.id.epg_time_text) + " " + text(row, R.id.epg_content));
					}
					if (list.getVisibility() == View.VISIBLE && rows.equals(day)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The player's EPG page shows the row's channel day by day; the controller's EpgListLayout shows today's. */
	@Test
	public void playerShowsDaySchedules() throws Exception {
		connect("v2.0.1");
		epg.channel(1, 102, WEEK);
		ListView rows = startEntertainment();
		// Tapping the first row only records an intent. The player is then launched by hand with
		// start, so it is destroyed after the test.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TvProgramPlayActivity player = start(TvProgramPlayActivity.class, shadowOf(activity).getNextStartedActivity());
		ListView progs = (ListView) ((ViewGroup) player.findViewById(R.id.prog_list_pager)).getChildAt(0)
				.findViewById(R.id.prog_list_view);
		// Row 1 of the player's own list is the 1,102 channel, whose schedule was set to the WEEK
		// cycle above.
		progs.getAdapter().getView(1, null, progs).findViewById(R.id.progepg_btn).performClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the page's slide ends
		waitForDay(player, day(1, 102, 0));
		assertEquals("CCTV-2", text(player.findViewById(R.id.epg_layout_root), R.id.headTitle));
		((ViewGroup) player.findViewById(R.id.epg_days_layout)).getChildAt(3).performClick();
		waitForDay(player, day(1, 102, 3));

		List<View> found = new ArrayList<View>();
		find(player.findViewById(R.id.live_media_controller_view), ChannelButton.class, found);
		// The first ChannelButton in drawing order opens the controller's EpgListLayout. It is
		// expected to list today for the playing channel, 1,101 from row 0.
		found.get(0).performClick();
		final List<String> today = day(1, 101, 0);
		final List<View> lists = new ArrayList<View>();
		find(player.findViewById(R.id.live_media_controller_view), EpgListLayout.class, lists);
		waitFor("today in the EpgListLayout", new Callable<Boolean>() {
			public Boolean call() {
				List<View> days = new ArrayList<View>();
				find(lists.get(0), ListView.class, days);
				for (View v : days) {
					List<String> names = new ArrayList<String>();
					for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++) {
						// Items of these lists are maps whose "name" value holds the whole "HH:00
						// show" text, so they compare directly with the day rows.
						names.add((String) ((Map<?, ?>) ((ListView) v).getAdapter().getItem(i)).get("name"));
					}
					if (v.getVisibility() == View.VISIBLE && names.equals(today)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The weekly EPG screen opens on the tapped row's channel and shows each day of its week. */
	@Test
	public void weeklyEpgScreen() throws Exception {
		connect("v2.0.1");
		epg.channel(1, 105, WEEK);
		ListView rows = startEntertainment();
		// Row 2 is the 1,105 channel (CCTV-5高清). The EPG screen is then built with no intent, so
		// the channel it shows comes from the row tap alone.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		TVEPGActivity week = Robolectric.buildActivity(TVEPGActivity.class).setup().get();
		assertEquals("CCTV-5高清", text(week.getWindow().getDecorView(), R.id.headTitle));
		waitForDay(week, day(1, 105, 0));
		((ViewGroup) week.findViewById(R.id.epg_days_layout)).getChildAt(6).performClick();
		waitForDay(week, day(1, 105, 6));
	}

	/** The rows show the channels' logos from the logo server's zip. */
	@Test
	public void rowsShowLogos() throws Exception {
		connect("v2.0.1");
		final ListView rows = startEntertainment();
		waitFor("logos on the rows", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < 2; i++) {
					// Only the first two rows are checked. A drawable that is not yet a bitmap
					// keeps the wait going.
					Drawable d = ((ImageView) rows.getChildAt(i).findViewById(R.id.proglogo_img)).getDrawable();
					int sid = 101 + i;
					// Expects the colour the base registered for the channel, sid * 0x10203 with
					// full alpha: for sid 101 that is 0xFF65CB2F.
					if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getPixel(4, 4) != (0xFF000000 | sid * 0x10203)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** A channel of the 3D/VR list's 3D group plays in 3D mode at the source's rate (code rate 0). */
	@Test
	public void threeDListPlaysIn3D() throws Exception {
		connect("v2.0.1");
		startEntertainment();
		ThreeDimenVirtualReality list = Robolectric.buildActivity(ThreeDimenVirtualReality.class).setup().get();
		ExpandableListView progs = (ExpandableListView) list.findViewById(R.id.my_3d_prog);
		// Child 0 of group 1 is turned into a flat position, because the adapter and
		// performItemClick both take flat list positions.
		int flat = progs.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		assertEquals("3D电影", text(progs.getAdapter().getView(flat, null, progs), R.id.progname_text));
		progs.performItemClick(progs.getAdapter().getView(flat, null, progs), flat, 0);
		TvProgramPlayActivity player = start(TvProgramPlayActivity.class, shadowOf(list).getNextStartedActivity());
		waitFor("3D channel asked for", new Callable<Boolean>() {
			public Boolean call() {
				List<String> got = standIns.box.received("live");
				// Only the last message the live module got counts, so an earlier play request
				// cannot satisfy it. The JSON must carry ts 3 and service 301, and end with
				// code_rate 0.
				return got.get(got.size() - 1).matches("get_play_url:.*\"ts_id\":3,\"service_id\":301,.*\"code_rate\":0}");
			}
		});
		// Reads the private mVideoView field, then its _3dEnabled flag, by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mVideoView"), "_3dEnabled"));
	}

	/** The view's place in the window. */
	private static Rect place(View v) {
		int[] at = new int[2];
		// getLocationInWindow gives the top-left corner, and width and height extend it, so
		// rectangles of different views can be compared in the same window coordinates.
		v.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	/** Watching on a phone: the video with its controller over it, the code-rate label and the group buttons lie on the screen. */
	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void playerScreenHoldsVideoControllerRateAndGroups() throws Exception {
		// The qualifiers give a phone-sized portrait screen of 411 by 891 dp for the layout
		// checks.
		connect("v2.0.1");
		ListView rows = startEntertainment();
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		final TvProgramPlayActivity player = start(TvProgramPlayActivity.class, shadowOf(activity).getNextStartedActivity());
		final TextView rate = (TextView) player.findViewById(R.id.video_code_rate);
		waitFor("video and code rate", new Callable<Boolean>() {
			public Boolean call() {
				// A width above zero shows the label has been laid out, so the rectangles read
				// below are real sizes.
				return video(player) != null && rate.getVisibility() == View.VISIBLE && rate.getWidth() > 0;
			}
		});
		Rect screen = place(player.getWindow().getDecorView());
		Rect video = place(video(player));
		Rect controller = place(player.findViewById(R.id.live_media_controller_view));
		assertTrue("video " + video, video.height() > 0 && screen.contains(video));
		// The controller must lie wholly inside the video's rectangle, that is, drawn over it.
		assertTrue("controller " + controller, controller.height() > 0 && video.contains(controller));
		// Checks the code-rate label and the first group button: each must be non-empty and inside
		// the window.
		for (View v : new View[] {rate, ((ViewGroup) player.findViewById(R.id.program_group_layout)).getChildAt(0)}) {
			assertTrue(place(v).toString(), !place(v).isEmpty() && screen.contains(place(v)));
		}
	}
}
