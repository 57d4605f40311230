package com.galnovan.boxassistant.tv.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.tv.live.LiveTvTestBase;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.bean.EpgService;
import com.galnovan.boxassistant.tv.live.widget.OrderedListView;
import com.galnovan.boxassistant.tv.live.widget.RecordedListView;
import com.galnovan.boxassistant.tv.recordmanager.RecordFileDownLoadManager;
import com.galnovan.boxassistant.tv.recordmanager.RecordLocalManager;
import com.galnovan.boxassistant.tv.recordmanager.RecordManagerActivity;
import com.galnovan.boxassistant.tv.recordmanager.RecordRemoteManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.box.PvrModule;

/** All bookings and recordings in the player's lists, cancelling a booking and deleting a recording, the record manager. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest extends LiveTvTestBase {

	private TvProgramPlayActivity player;

	/** "yyyy-MM-dd HH:00:00" of a day from today at an hour. */
	private static String at(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(c.getTime());
	}

	/** Books two future events and records one past event on two channels. */
	private void fillBox() {
		for (int i = 0; i < 2; i++) {
			PvrModule.Event e = new PvrModule.Event();
			e.ts = i + 1;
			e.sid = i == 0 ? 101 : 201;
			e.eventId = 40 + i;
			e.name = i == 0 ? "新闻联播" : "快乐大本营";
			e.serviceName = i == 0 ? "CCTV-1" : "湖南卫视";
			e.start = at(i + 1, 20);
			e.duration = 1800;
			pvr.booked.add(e);
		}
		pvr.recorded(2, 202, 50, "中国好声音", "浙江卫视", at(-1, 21), 3600);
		pvr.recorded(1, 102, 51, "动物世界", "CCTV-2", at(-2, 19), 1800);
	}

	/** Opens the player on a channel and picks an entry of its controller's top menu (the groups, then recorded, ordered). */
	private <T extends View> T openList(Class<T> type) throws Exception {
		ListView rows = startEntertainment();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		player = start(TvProgramPlayActivity.class, shadowOf(activity).getNextStartedActivity());
		return pick(type);
	}

	private <T extends View> T pick(Class<T> type) {
		View controller = player.findViewById(R.id.live_media_controller_view);
		ListView menu = (ListView) controller.findViewById(R.id.top_menu_list);
		int entry = menu.getAdapter().getCount() - (type == RecordedListView.class ? 2 : 1);
		menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, 0);
		List<View> found = new ArrayList<View>();
		find(controller, type, found);
		return type.cast(found.get(0));
	}

	/** Waits until the list's rows are these "channel event" lines. */
	void waitForRows(final ListView list, final String... rows) throws Exception {
		waitFor("rows " + java.util.Arrays.toString(rows), new Callable<Boolean>() {
			public Boolean call() {
				List<String> got = new ArrayList<String>();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
					got.add(row.get("channel_name") + " " + row.get("epg"));
				}
				return list.getVisibility() == View.VISIBLE && got.equals(java.util.Arrays.asList(rows));
			}
		});
	}

	/** Taps the row's slid-out button and confirms the dialog. */
	private static void removeRow(ListView list, int row) throws Exception {
		list.getAdapter().getView(row, null, list).findViewById(R.id.move_view).performClick();
		waitFor("dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The player's "ordered" and "recorded" entries list all of the box's bookings and recordings. */
	@Test
	public void allBookingsAndRecordings() throws Exception {
		connect("v2.0.1");
		fillBox();
		waitForRows(openList(OrderedListView.class), "CCTV-1 新闻联播", "湖南卫视 快乐大本营");
		waitForRows(pick(RecordedListView.class), "浙江卫视 中国好声音", "CCTV-2 动物世界");
		assertTrue(standIns.box.received("pvr").containsAll(
				java.util.Arrays.asList("get_all_ordered_event_list", "get_all_recorded_event_list")));
	}

	/** Cancelling a booking (pvr_undo) leaves the other one, at the box and in the list. */
	@Test
	public void cancelBooking() throws Exception {
		connect("v2.0.1");
		fillBox();
		OrderedListView list = openList(OrderedListView.class);
		waitForRows(list, "CCTV-1 新闻联播", "湖南卫视 快乐大本营");
		removeRow(list, 0);
		waitForRows(list, "湖南卫视 快乐大本营");
		assertEquals(1, pvr.booked.size());
		assertEquals(201, pvr.booked.get(0).sid);
	}

	/** Deleting a recording (delete_recorded_file) removes the file at the box and its row. */
	@Test
	public void deleteRecording() throws Exception {
		connect("v2.0.1");
		fillBox();
		RecordedListView list = openList(RecordedListView.class);
		waitForRows(list, "浙江卫视 中国好声音", "CCTV-2 动物世界");
		removeRow(list, 1);
		waitForRows(list, "浙江卫视 中国好声音");
		assertEquals(1, pvr.recorded.size());
		assertTrue(standIns.box.received("pvr").contains("delete_recorded_file:{\"local_path\":\"\\/mnt\\/sda1\\/pvr\\/1_102_51.ts\"}"));
	}

	private static List<String> names(ListView list) {
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			got.add(((EpgService) list.getAdapter().getItem(i)).serviceName);
		}
		return got;
	}

	/** The record manager (titled with its name): its remote tab lists the box's recordings and downloads the checked one; the local tab plays and deletes it. */
	@Test
	public void recordManager() throws Exception {
		connect("v2.0.1");
		fillBox();
		RecordManagerActivity manager = Robolectric.buildActivity(RecordManagerActivity.class).setup().get();
		assertEquals("录像管理", ((TextView) manager.findViewById(R.id.txt_title)).getText().toString());
		// The tabs' activities, as the TabHost's LocalActivityManager starts them (Robolectric does not).
		Activity remote = Robolectric.buildActivity(RecordRemoteManager.class, new Intent(manager, RecordRemoteManager.class)).setup().get();
		final ListView remoteList = (ListView) remote.findViewById(R.id.recorded_list);
		waitFor("the box's recordings", new Callable<Boolean>() {
			public Boolean call() {
				return names(remoteList).equals(java.util.Arrays.asList("浙江卫视", "CCTV-2"));
			}
		});
		manager.findViewById(R.id.txt_send).performClick();
		// the user ticks the row's square
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Screens.tap(remoteList.getChildAt(1).findViewById(R.id.selectButton));
		// the phone's storage has room for the file and the 500 MB a download leaves free (800 MB)
		ShadowStatFs.registerStats(manager.getFilesDir(), 200000, 200000, 200000);
		remote.findViewById(R.id.synchronized_to_phone).performClick();
		final File dir = new File(RecordFileDownLoadManager.getInstance().getSavePath(), "RecordDocument");
		waitFor("the checked file downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return new File(dir, "1_102_51.ts").length() == pvr.recorded.get(1).file.length;
			}
		});
		assertTrue(java.util.Arrays.equals(pvr.recorded.get(1).file, Files.readAllBytes(new File(dir, "1_102_51.ts").toPath())));

		Activity local = Robolectric.buildActivity(RecordLocalManager.class, new Intent(manager, RecordLocalManager.class)).setup().get();
		ListView localList = (ListView) local.findViewById(R.id.recorded_list);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> files = names(localList);
		assertEquals(java.util.Arrays.asList("1_102_51.ts"), files);
		manager.findViewById(R.id.txt_send).performClick(); // back to play mode
		int row = files.indexOf("1_102_51.ts");
		localList.performItemClick(localList.getAdapter().getView(row, null, localList), row, 0);
		assertEquals(Uri.fromFile(new File(dir, "1_102_51.ts")), shadowOf(local).getNextStartedActivity().getData());
		manager.findViewById(R.id.txt_send).performClick(); // edit mode
		localList.performItemClick(localList.getAdapter().getView(row, null, localList), row, 0);
		local.findViewById(R.id.synchronized_to_phone).performClick();
		assertTrue(names(localList).isEmpty());
		assertTrue(!new File(dir, "1_102_51.ts").exists());

		// A second sync, after the first one's download ended, downloads the row ticked now.
		Screens.tap(remoteList.getChildAt(0).findViewById(R.id.selectButton));
		remote.findViewById(R.id.synchronized_to_phone).performClick();
		waitFor("the second sync's file downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return new File(dir, "2_202_50.ts").length() == pvr.recorded.get(0).file.length;
			}
		});
	}
}
