package com.galnovan.boxassistant;

import static com.galnovan.boxassistant.healthy.HealthyTestBase.bindable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovan.boxassistant.boxmanager.BoxManagerActivity;
import com.galnovan.boxassistant.feedback.OtherFeedBack;
import com.galnovan.boxassistant.feedback.SendFeedbackManager;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bpm.BPMSearchActivity;
import com.galnovan.boxassistant.healthy.bracelet.SmartBraceletMainActivity;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.device.DeviceMatchActivity;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserInfoActivity;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;
import com.galnovan.boxassistant.social.shared.view.RegistActivity;
import com.galnovan.boxassistant.tv.live.LiveTvTestBase;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.VideoViewPlayer;
import com.galnovan.boxassistant.tv.live.widget.ChannelButton;
import com.galnovan.boxassistant.tv.live.widget.EpgListLayout;
import com.galnovan.boxassistant.tv.mediashare.video.FileFlyVideoPlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.BlePeripheral;
import stubs.ble.StandInBpm;
import stubs.ble.StandInBracelet;
import stubs.box.DoorLampModule;
import stubs.box.StandInBox;
import stubs.media.MediaStoreProvider;

/** The controls a job needs have a size on the screen, each screen opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class NamedControlsShowTest extends LiveTvTestBase {

	@Test
	public void namedControlsShow() throws Exception {
		// The screens on the linked box first; the box list wants none linked; the BLE devices last, each shut down after.
		connect("v2.0.1");
		scaleWeighingPage();
		livePlayerEpgList();
		videoViewPlayerBack();
		videoThrownToTv();
		lamp();
		boxManager();
		ConnectionManager.getInstance().disconnect();
		feedbackPhotos();
		promoterForm();
		boxList();
		braceletMatch();
		bpmSearch();
	}

	/** The weighing page scrolls to each panel, the BLE status, share and the member chooser. */
	private void scaleWeighingPage() throws Exception {
		// Reports BLE as present and the adapter as on, so the scale screen sees Bluetooth LE as
		// available.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity a = start(ScaleMainFragActivity.class, null);
		for (int id : new int[] {R.id.user_photo_back, R.id.home_user_photo, R.id.fat, R.id.calorie, R.id.water, R.id.muscle,
				R.id.visceral, R.id.bone, R.id.ble_status_lable, R.id.ble_status_image_view, R.id.shared_scale_result_img}) {
			View v = a.findViewById(id);
			// With immediate set to true, the parents scroll without animation, so each panel is
			// in view before shows measures it.
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			shows(a, a.getResources().getResourceEntryName(id), v);
		}
	}

	/** The controller's EPG shows the day tags and a day's events under them. */
	private void livePlayerEpgList() throws Exception {
		ListView rows = startEntertainment();
		// Clicks the first channel row. The activity this starts is taken from the shadow and
		// opened through start.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		final TvProgramPlayActivity player = start(TvProgramPlayActivity.class, shadowOf(activity).getNextStartedActivity());
		find(player.findViewById(R.id.live_media_controller_view), ChannelButton.class).get(0).performClick();
		final View epg = find(player.findViewById(R.id.live_media_controller_view), EpgListLayout.class).get(0);
		// Waits until some visible day list has at least one event.
		waitFor("a day's events", new Callable<Boolean>() {
			public Boolean call() {
				for (View day : find(epg, ListView.class)) {
					if (day.getVisibility() == View.VISIBLE && ((ListView) day).getAdapter().getCount() > 0) {
						return true;
					}
				}
				return false;
			}
		});
		List<View> tags = find(epg, Button.class);
		for (View tag : tags) {
			hasSize("day tag " + ((Button) tag).getText(), tag);
			// Every tag's top must equal the first tag's, so a tag wrapped to a second row fails.
			assertEquals("day tag " + ((Button) tag).getText() + " off the tags' row", tags.get(0).getTop(), tag.getTop());
		}
		for (View day : find(epg, ListView.class)) {
			if (day.getVisibility() == View.VISIBLE) {
				hasSize("the day's events", day);
				// hasSize fails on null too, so an empty visible day fails here.
				hasSize("an event", ((ListView) day).getChildAt(0));
			}
		}
	}

	/** The controller's panels slide on the clock of drawing, so there only the size is checked. */
	private static void hasSize(String what, View v) {
		// isShown is true only when the view and all its ancestors are visible and attached.
		assertTrue(what + " has no size", v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
	}

	/** The plain player's back button over the video. */
	private void videoViewPlayerBack() throws Exception {
		VideoViewPlayer viewer = start(VideoViewPlayer.class, new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayer.class));
		shows(viewer, "返回", viewer.findViewById(R.id.video_back_btn));
	}

	/** A video thrown to the TV: the controls the holder wires, 投屏, 返回 and the 投屏中 mark, none covering another. */
	private void videoThrownToTv() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentValues v = new ContentValues();
		v.put("_data", RuntimeEnvironment.getApplication().getFilesDir() + "/clip.mp4");
		v.put("_display_name", "clip.mp4");
		v.put("mime_type", "video/mp4");
		v.put("title", "clip");
		v.put("resolution", "640x360");
		int id = Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileFlyVideoPlayActivity.class)
				.putExtra("_ids", new int[] {id}).putExtra("isTvShow", true);
		FileFlyVideoPlayActivity player = start(FileFlyVideoPlayActivity.class, intent);
		for (int named : new int[] {R.id.control_play_btn, R.id.control_previous_btn, R.id.control_next_btn, R.id.control_seekbar,
				R.id.control_timer_current, R.id.control_timer_total, R.id.video_screen, R.id.video_btn_play_back,
				R.id.icon_status_dlna}) {
			shows(player, player.getResources().getResourceEntryName(named), player.findViewById(named));
		}
		int bars = 0;
		for (View bar : find(player.getWindow().getDecorView(), SeekBar.class)) {
			bars += bar.isShown() ? 1 : 0;
		}
		// Exactly one SeekBar may be shown in the whole window.
		assertEquals("seek bars shown", 1, bars);
	}

	/** The lamp screen with its lamp list: the title bar on top on a dark bar, the scan control with its word. */
	private void lamp() throws Exception {
		DoorLampModule.of(standIns.box).addLamp("11:22:33:44:55:66", "desk");
		final Activity a = start(BlueLightMainActivity.class, null);
		Screens.waitFor("lamp list", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) a.findViewById(R.id.lv_devicelist_view)).getChildCount() == 1;
			}
		});
		View bar = a.findViewById(R.id.bluelight_title_bar);
		drawnWhole("bluelight_title_bar", bar);
		drawnWhole("tv_start_scan", a.findViewById(R.id.tv_start_scan));
		int[] b = new int[2];
		int[] l = new int[2];
		bar.getLocationInWindow(b);
		a.findViewById(R.id.lv_devicelist_view).getLocationInWindow(l);
		// Window coordinates: the bar's bottom may not pass the list's top.
		assertTrue("title bar above the list", b[1] + bar.getHeight() <= l[1]);
		assertTrue("title bar colour", bar.getBackground() instanceof ColorDrawable);
		int c = ((ColorDrawable) bar.getBackground()).getColor();
		// A weighted luma on a 0 to 255000 scale, compared against the midpoint. For 0xFF3F51B5,
		// 63*299 + 81*587 + 181*114 = 87018, which counts as dark.
		assertTrue("dark title bar", Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000);
	}

	/** The page scrolls to the box manager's back button and the unlock password's label. */
	private void boxManager() throws Exception {
		Activity a = start(BoxManagerActivity.class, null);
		for (int id : new int[] {R.id.back, R.id.boxmanager_passll}) {
			drawnWhole(a.getResources().getResourceEntryName(id), Screens.scrolledTo(a.findViewById(id)));
		}
	}

	/** Two photos attached; the row scrolls to each thumbnail and to the add button. */
	private void feedbackPhotos() throws Exception {
		// As FeedBackPicView leaves them: the image loader set up and two photos picked.
		((AssistantApplication) RuntimeEnvironment.getApplication()).initImageLoader();
		SendFeedbackManager.getInstance().clearPicPathList();
		for (int color : new int[] {Color.RED, Color.GREEN}) {
			// The file name is the colour's int, so Color.RED gives -65536.png.
			File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/" + color + ".png");
			f.getParentFile().mkdirs();
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			b.eraseColor(color);
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			SendFeedbackManager.getInstance().addPicPathList(f.getPath());
		}
		Activity a = start(OtherFeedBack.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup row = (ViewGroup) a.findViewById(R.id.attach_pic_list_root);
		// Two photo thumbnails plus the add button.
		assertEquals(3, row.getChildCount());
		for (int i = 0; i < row.getChildCount(); i++) {
			drawnWhole(i < 2 ? "photo " + i : "add_pic", Screens.scrolledTo(row.getChildAt(i)));
		}
		// Clears the shared photo list so later screens do not see these files.
		SendFeedbackManager.getInstance().clearPicPathList();
	}

	/** The promoter form: 返回 on top; each field, scrolled to, shows with its hint, and the agreement with its text. */
	private void promoterForm() throws Exception {
		Activity a = start(RegistActivity.class, null);
		shows(a, "返回", a.findViewById(R.id.home));
		for (int id : new int[] {R.id.login_et_id, R.id.regist_et_id, R.id.regist_et_name, R.id.regist_et_phone, R.id.regist_et_email,
				R.id.regist_et_zhifubao, R.id.regist_protocol}) {
			TextView v = (TextView) Screens.scrolledTo(a.findViewById(id));
			drawnWhole(a.getResources().getResourceEntryName(id), v);
			// An EditText must carry a hint, while other text views must carry text.
			assertTrue(a.getResources().getResourceEntryName(id) + " says what it is",
					!TextUtils.isEmpty(v instanceof EditText ? v.getHint() : v.getText()));
		}
	}

	/** Two boxes found: both rows and their link buttons show without a scroll, and the old box screen scrolls to both. */
	private void boxList() throws Exception {
		// As on a phone that has linked no box yet, so discovery links neither box by itself.
		ConnectionManager.getInstance().clearLastConnected();
		StandInBox second = new StandInBox("Kid's room", "box22345678920", "127.0.0.3", 20020).start();
		try {
			Activity a = start(MyBoxActivity.class, null);
			final ExpandableListView list = (ExpandableListView) a.findViewById(R.id.my_box_list);
			Screens.waitFor("two boxes found", new Callable<Boolean>() {
				public Boolean call() {
					return list.getExpandableListAdapter().getChildrenCount(1) == 2;
				}
			});
			shadowOf(Looper.getMainLooper()).idle();
			List<View> links = new ArrayList<View>();
			for (int i = 0; i < list.getChildCount(); i++) {
				View link = list.getChildAt(i).findViewById(R.id.link_btn);
				// Only link buttons in laid-out, shown rows count, so both rows must fit without
				// scrolling.
				if (link != null && link.isShown()) {
					links.add(link);
				}
			}
			assertEquals("rows with a link button", 2, links.size());
			for (View link : links) {
				drawnWhole("link_btn", link);
			}
			Activity info = start(UserInfoActivity.class, null);
			final ViewGroup rows = (ViewGroup) info.findViewById(R.id.userinfo_boxeslocal);
			Screens.waitFor("the old box screen's two rows", new Callable<Boolean>() {
				public Boolean call() {
					return rows.getChildCount() == 2;
				}
			});
			for (int i = 0; i < 2; i++) {
				for (int id : new int[] {R.id.boxinfo_name, R.id.boxinfo_account}) {
					drawnWhole("box " + i + " " + info.getResources().getResourceEntryName(id), Screens.scrolledTo(rows.getChildAt(i).findViewById(id)));
				}
			}
		} finally {
			ConnectionManager.getInstance().removeBoxes();
			second.stop();
		}
	}

	/** The bracelet found while matching, in a row the screen's width. */
	private void braceletMatch() throws Exception {
		BlePeripheral bracelet = new StandInBracelet("D0:11:22:33:44:66", 60).advertise();
		try {
			bindable(BLEServer.class);
			start(SmartBraceletMainActivity.class, null);
			final Intent[] match = new Intent[1];
			assertTrue(HealthyTestBase.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					// Drains started activities on each poll and keeps the first
					// DeviceMatchActivity intent. match[0] keeps it across polls.
					match[0] = i != null && i.getComponent().getClassName().equals(DeviceMatchActivity.class.getName()) ? i : match[0];
					return match[0] != null;
				}
			}));
			Activity a = start(DeviceMatchActivity.class, match[0]);
			View row = firstRow(a, R.id.device_list);
			for (int id : new int[] {R.id.signal_pic, R.id.rssi_data, R.id.name, R.id.mac}) {
				drawnWhole(a.getResources().getResourceEntryName(id), row.findViewById(id));
			}
			beside(row.findViewById(R.id.rssi_data), row.findViewById(R.id.name));
		} finally {
			bracelet.shutdown();
		}
	}

	/** The meter found by the blood-pressure search, in a row the screen's width. */
	private void bpmSearch() throws Exception {
		BlePeripheral meter = new StandInBpm("E0:11:22:33:44:77", "BPM-01", 5).advertise();
		try {
			Activity a = start(BPMSearchActivity.class, null);
			View row = firstRow(a, R.id.discovery_list);
			for (int id : new int[] {R.id.device_name, R.id.device_address, R.id.device_rssi}) {
				drawnWhole(a.getResources().getResourceEntryName(id), row.findViewById(id));
			}
			beside(row.findViewById(R.id.device_rssi), row.findViewById(R.id.device_name));
		} finally {
			meter.shutdown();
		}
	}

	private static View firstRow(Activity a, int list) throws Exception {
		final ListView l = (ListView) a.findViewById(list);
		assertTrue(HealthyTestBase.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done once the list has laid out at least one row, which then stands for the
				// found device.
				return l.getChildCount() > 0;
			}
		}));
		return l.getChildAt(0);
	}

	/** The signal on the name's line, clear of it. */
	private static void beside(View signal, View name) {
		int[] s = new int[2];
		int[] n = new int[2];
		signal.getLocationInWindow(s);
		name.getLocationInWindow(n);
		// The views must overlap vertically and be apart horizontally. A signal at x 200 to 240
		// beside a name at x 40 to 190 passes, because 200 >= 190.
		assertTrue("signal beside the name", s[1] < n[1] + name.getHeight() && n[1] < s[1] + signal.getHeight()
				&& (s[0] >= n[0] + name.getWidth() || n[0] >= s[0] + signal.getWidth()));
	}

	/** Fails unless v is shown whole on the screen and the topmost touchable view at its centre is v, inside it or holds it. */
	private static void shows(Activity a, String what, View v) {
		View root = a.getWindow().getDecorView();
		Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight());
		Rect r = new Rect();
		assertTrue(what + " is not shown", v.isShown() && v.getGlobalVisibleRect(r));
		assertTrue(what + " is " + r + ", not " + v.getWidth() + "x" + v.getHeight() + " within " + screen,
				v.getWidth() > 0 && v.getHeight() > 0 && r.width() == v.getWidth() && r.height() == v.getHeight() && screen.contains(r));
		View top = null;
		// Keeps the last matching view in the order find returns them, and takes it as the topmost
		// at v's centre.
		for (View t : find(root, View.class)) {
			Rect tr = new Rect();
			if (t.isShown() && (t.isClickable() || t instanceof SeekBar) && t.getGlobalVisibleRect(tr) && tr.contains(r.centerX(), r.centerY())) {
				top = t;
			}
		}
		// Passes when nothing touchable is there, or when that view is v, one of v's ancestors, or
		// one of v's descendants.
		assertTrue(what + " is covered by " + top, top == null || holds(top, v) || holds(v, top));
	}

	private static boolean holds(View outer, View v) {
		// Walks up until the parent is no longer a View, which is the window root's parent.
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == outer) {
				return true;
			}
		}
		return false;
	}

	/** A control with a size, wholly inside its window, that shows an image, a text or a colour. */
	private static void drawnWhole(String what, View v) {
		assertNotNull(what, v);
		assertTrue(what + " shown", v.isShown());
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		String where = what + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight();
		assertTrue(where, v.getWidth() > 0 && v.getHeight() > 0);
		// Bounds are checked against the root view, so a view partly scrolled or laid out past the
		// edge fails.
		assertTrue(where + " off the screen", at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= root.getWidth()
				&& at[1] + v.getHeight() <= root.getHeight());
		assertTrue(what + " is blank", drawn(v));
	}

	private static boolean drawn(View v) {
		// && binds tighter than ||, so each instanceof guards its own cast.
		if (v.getBackground() != null || v instanceof ImageView && ((ImageView) v).getDrawable() != null
				|| v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return true;
		}
		// Recurses only into shown children, so a hidden child's text does not count as drawn.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (((ViewGroup) v).getChildAt(i).isShown() && drawn(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static List<View> find(View v, Class<?> type) {
		List<View> out = new ArrayList<View>();
		find(v, type, out);
		return out;
	}
}
