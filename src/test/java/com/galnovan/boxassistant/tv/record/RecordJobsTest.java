/*
 * Drives the live-TV player against the box's pvr module to check booking from one day's EPG list.
 * openEpg goes from the entertainment list into TvProgramPlayActivity, opens the channel's EPG
 * page and switches to tomorrow's tab. It keeps the activity in player, which epgLayout and epgDay
 * then search for the controller's views. nextRow and status read the adapter's row maps through
 * their "item" and "status" keys. Each test connects first and may seed pvr.booked, then polls
 * with waitFor until the bookings, a dialog or a row's status reach the expected state.
 */
package com.galnovan.boxassistant.tv.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.LiveTvTestBase;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.widget.ChannelButton;
import com.galnovan.boxassistant.tv.live.widget.EpgListLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.box.PvrModule;

/** Booking from the player's EPG page and the booked lists, against the box's pvr module. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest extends LiveTvTestBase {

	/**
	 * Set by openEpg; epgLayout and epgDay dereference it, so they work only after openEpg has
	 * started the player.
	 */
	private TvProgramPlayActivity player;

	/** Opens the player on CCTV-1, the EPG page of its channel row, then tomorrow's tag (upcoming events at any time of day); returns its list. */
	private ListView openEpg() throws Exception {
		ListView rows = startEntertainment();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Robolectric records the started activity instead of launching it, so its intent is taken
		// from the shadow and replayed through start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		player = start(TvProgramPlayActivity.class, intent);
		final List<View> found = new ArrayList<View>();
		find(player.findViewById(R.id.live_media_controller_view), ChannelButton.class, found);
		found.get(0).performClick();
		// The page may show no rows at first, so this polls until epgDay finds a visible list with
		// at least one row.
		waitFor("a day of EPG", new Callable<Boolean>() {
			public Boolean call() {
				return epgDay() != null;
			}
		});
		// tag i is the week's day i (0 Sunday, the Sunday after this week), so tomorrow's is DAY_OF_WEEK % 7
		final ListView today = epgDay();
		List<View> tags = new ArrayList<View>();
		find(epgLayout(), Button.class, tags);
		for (View t : tags) {
			// Example: on a Saturday DAY_OF_WEEK is 7, so the button tagged 0 is clicked; on a
			// Monday (2) the one tagged 2. A tag that is not an Integer never matches.
			if (Integer.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7).equals(t.getTag())) {
				t.performClick();
			}
		}
		waitFor("tomorrow's EPG", new Callable<Boolean>() {
			public Boolean call() {
				// An empty tomorrow list, or the same ListView as today's, keeps this waiting.
				return epgDay() != null && epgDay() != today;
			}
		});
		return epgDay();
	}

	private View epgLayout() {
		List<View> lists = new ArrayList<View>();
		find(player.findViewById(R.id.live_media_controller_view), EpgListLayout.class, lists);
		// Takes the first EpgListLayout under the controller; with none, get(0) throws.
		return lists.get(0);
	}

	private ListView epgDay() {
		List<View> days = new ArrayList<View>();
		find(epgLayout(), ListView.class, days);
		for (View v : days) {
			// Hidden lists and empty ones are skipped, so null means no day is showing rows yet.
			if (v.getVisibility() == View.VISIBLE && ((ListView) v).getAdapter().getCount() > 0) {
				return (ListView) v;
			}
		}
		return null;
	}

	/** The first row of the day that starts after now. */
	@SuppressWarnings("unchecked")
	private static int nextRow(ListView day) throws Exception {
		for (int i = 0; i < day.getAdapter().getCount(); i++) {
			EpgService e = (EpgService) ((Map<String, Object>) day.getAdapter().getItem(i)).get("item");
			// Date and time are joined and parsed in the default time zone, and the first row
			// strictly later than now wins. On tomorrow's list, starting at 00:00, that is index
			// 0.
			if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(e.date + " " + e.time).after(new Date())) {
				return i;
			}
		}
		throw new AssertionError("no future event");
	}

	@SuppressWarnings("unchecked")
	private static int status(ListView day, int row) {
		// The cast unboxes the row's "status", so a row without that key throws
		// NullPointerException.
		return (Integer) ((Map<String, Object>) day.getAdapter().getItem(row)).get("status");
	}

	/** Tapping a future event books it at the box and marks the row as ordered. */
	@Test
	public void bookFromEpg() throws Exception {
		connect("v2.0.1");
		final ListView day = openEpg();
		// Takes the row after the first future one, e.g. index 1 when index 0 is the first future
		// event.
		final int row = nextRow(day) + 1;
		// The row view is built from the adapter rather than taken from the screen, so the click
		// does not depend on what is laid out.
		day.performItemClick(day.getAdapter().getView(row, null, day), row, 0);
		waitFor("booked and marked", new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the box has exactly one booking and the row's status became 3,
				// the value these tests check for an ordered row.
				return pvr.booked.size() == 1 && status(day, row) == 3;
			}
		});
		assertEquals(101, pvr.booked.get(0).sid);
		assertEquals("CCTV-1", pvr.booked.get(0).serviceName);
		// The request sent to the box names the channel by ts_id 1 and service_id 101.
		assertTrue(standIns.box.received("pvr").toString().contains("\"ts_id\":1,\"service_id\":101"));
	}

	/** A clash asks whether to replace; OK sends order_conflict_dispose and the box swaps the booking. */
	@Test
	public void clashAsksAndReplaces() throws Exception {
		connect("v2.0.1");
		final ListView day = openEpg();
		int row = nextRow(day);
		EpgService e = (EpgService) ((Map<?, ?>) day.getAdapter().getItem(row)).get("item");
		// A booking on another channel that starts at the same time as the event about to be
		// tapped, so booking it clashes.
		PvrModule.Event other = new PvrModule.Event();
		other.ts = 2;
		other.sid = 201;
		other.eventId = 7;
		other.name = "晚间新闻";
		other.serviceName = "湖南卫视";
		other.start = e.date + " " + e.time;
		other.duration = 1800;
		pvr.booked.add(other);
		day.performItemClick(day.getAdapter().getView(row, null, day), row, 0);
		waitFor("conflict dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog names the clashing booking by its channel and event name.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("湖南卫视 晚间新闻"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("booking replaced", new Callable<Boolean>() {
			public Boolean call() {
				// Replacing leaves a single booking: the tapped event on service 101, with the
				// other channel's 201 gone.
				return pvr.booked.size() == 1 && pvr.booked.get(0).sid == 101;
			}
		});
		assertTrue(standIns.box.received("pvr").contains("order_conflict_dispose:{\"conflict_result\":\"ok\"}"));
	}

	/** Opening a day's EPG asks the box for the channel's bookings of that day and marks them. */
	@Test
	public void bookedEventsOfChannelAndDayAreMarked() throws Exception {
		connect("v2.0.1");
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_YEAR, 1);
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		PvrModule.Event booked = new PvrModule.Event();
		booked.ts = 1;
		booked.sid = 101;
		// Day of year times 24 plus hour; e.g. day 32 at hour 0 gives 768. The name is taken from
		// the EPG for 1/101 at that instant, so the booking describes tomorrow's first event.
		booked.eventId = next.get(Calendar.DAY_OF_YEAR) * 24 + next.get(Calendar.HOUR_OF_DAY);
		booked.name = epg.showAt(1, 101, next.getTime());
		booked.serviceName = "CCTV-1";
		booked.start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(next.getTime());
		booked.duration = 3600;
		pvr.booked.add(booked);
		final ListView day = openEpg();
		// Tomorrow's list starts at 00:00 and every row is after now, so this is its first row,
		// the one the booking covers.
		final int row = nextRow(day);
		waitFor("booked row marked", new Callable<Boolean>() {
			public Boolean call() {
				return status(day, row) == 3;
			}
		});
		// The request's date is the first ten characters of the booking's start, its yyyy-MM-dd
		// part.
		assertTrue(standIns.box.received("pvr").contains("get_current_ordered_event_list:{\"ts_id\":1,\"service_id\":101,\"date\":\""
				+ booked.start.substring(0, 10) + "\"}"));
	}
}
