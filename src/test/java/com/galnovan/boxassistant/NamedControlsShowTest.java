package com.galnovan.boxassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.tv.live.LiveTvTestBase;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.VideoViewPlayer;
import com.galnovan.boxassistant.tv.live.widget.ChannelButton;
import com.galnovan.boxassistant.tv.live.widget.EpgListLayout;
import com.galnovan.boxassistant.tv.mediashare.video.FileFlyVideoPlayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaStoreProvider;

/** Issue 32 (AA): the controls a job needs have a size on the screen, each screen opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class NamedControlsShowTest extends LiveTvTestBase {

	@Test
	public void namedControlsShow() throws Exception {
		connect("v2.0.1");
		scaleWeighingPage();
		livePlayerEpgList();
		videoViewPlayerBack();
		videoThrownToTv();
	}

	/** AA 1: the weighing page scrolls to each panel, the BLE status, share and the member chooser. */
	private void scaleWeighingPage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity a = start(ScaleMainFragActivity.class, null);
		for (int id : new int[] {R.id.user_photo_back, R.id.home_user_photo, R.id.fat, R.id.calorie, R.id.water, R.id.muscle,
				R.id.visceral, R.id.bone, R.id.ble_status_lable, R.id.ble_status_image_view, R.id.shared_scale_result_img}) {
			View v = a.findViewById(id);
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			shows(a, a.getResources().getResourceEntryName(id), v);
		}
	}

	/** AA 2: the controller's EPG shows the day tags and a day's events under them. */
	private void livePlayerEpgList() throws Exception {
		ListView rows = startEntertainment();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		final TvProgramPlayActivity player = start(TvProgramPlayActivity.class, shadowOf(activity).getNextStartedActivity());
		find(player.findViewById(R.id.live_media_controller_view), ChannelButton.class).get(0).performClick();
		final View epg = find(player.findViewById(R.id.live_media_controller_view), EpgListLayout.class).get(0);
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
			assertEquals("day tag " + ((Button) tag).getText() + " off the tags' row", tags.get(0).getTop(), tag.getTop());
		}
		for (View day : find(epg, ListView.class)) {
			if (day.getVisibility() == View.VISIBLE) {
				hasSize("the day's events", day);
				hasSize("an event", ((ListView) day).getChildAt(0));
			}
		}
	}

	/** The controller's panels slide on the clock of drawing, so there only the size is checked. */
	private static void hasSize(String what, View v) {
		assertTrue(what + " has no size", v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
	}

	/** AA 3: the plain player's back button over the video. */
	private void videoViewPlayerBack() throws Exception {
		VideoViewPlayer viewer = start(VideoViewPlayer.class, new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayer.class));
		shows(viewer, "返回", viewer.findViewById(R.id.video_back_btn));
	}

	/** AA 4: a video thrown to the TV: the controls the holder wires, 投屏, 返回 and the 投屏中 mark, none covering another. */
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
		assertEquals("seek bars shown", 1, bars);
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
		for (View t : find(root, View.class)) {
			Rect tr = new Rect();
			if (t.isShown() && (t.isClickable() || t instanceof SeekBar) && t.getGlobalVisibleRect(tr) && tr.contains(r.centerX(), r.centerY())) {
				top = t;
			}
		}
		assertTrue(what + " is covered by " + top, top == null || holds(top, v) || holds(v, top));
	}

	private static boolean holds(View outer, View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == outer) {
				return true;
			}
		}
		return false;
	}

	/** The views of a type under v, in drawing order. */
	private static List<View> find(View v, Class<?> type) {
		List<View> out = new ArrayList<View>();
		if (type.isInstance(v)) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(find(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}
}
