package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Screens;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** A row opens the player, which asks the box for the URL and plays the box's stream; its channel list and code rates replay. */
@RunWith(RobolectricTestRunner.class)
public class WatchOnPhoneTest extends LiveTvTestBase {

	/**
	 * Set by tapRow and read by playing, so tapRow must run first.
	 */
	private TvProgramPlayActivity player;

	private TvProgramPlayActivity tapRow(int position) throws Exception {
		ListView rows = startEntertainment();
		// Subtracting the first visible position turns an adapter position into a child index.
		Screens.tap(rows.getChildAt(position - rows.getFirstVisiblePosition()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TvProgramPlayActivity.class.getName(), intent.getComponent().getClassName());
		// Starts the player through the base's start, so it is closed after the test.
		return player = start(TvProgramPlayActivity.class, intent);
	}

	private void playing(final String path) throws Exception {
		waitFor("playing " + path, new Callable<Boolean>() {
			public Boolean call() {
				for (String served : live.served) {
					// Matches by prefix, so "/live/1_101.ts" passes with any rate query. Once a
					// path has been served, the check reduces to whether the video is still
					// playing.
					if (served.startsWith(path)) {
						return video(player) != null && video(player).isPlaying();
					}
				}
				return false;
			}
		});
	}

	@Test
	public void playsTheBoxStream() throws Exception {
		connect("v2.0.1");
		tapRow(1);
		waitFor("video view shown", new Callable<Boolean>() {
			public Boolean call() {
				return video(player) != null;
			}
		});
		// Android's part: the window gives the shown SurfaceView its surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video(player)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		playing("/live/1_102.ts");
		List<String> asked = standIns.box.received("live");
		assertTrue(asked.get(asked.size() - 1).startsWith("get_play_url:"));

		// the controller's channel list switches channel: the user taps the row's name
		ListView channels = (ListView) player.findViewById(R.id.channel_list);
		Screens.tap(channels.getChildAt(2 - channels.getFirstVisiblePosition()).findViewById(R.id.channel_name));
		// Row 2 of the channel list is the 1,105 channel, served at rate 3 and labelled 高清.
		playing("/live/1_105.ts?rate=3");
		// and watches it: a live channel goes on playing
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		// After five more seconds the same path must still be playing, so the stream was neither
		// stopped nor replaced.
		playing("/live/1_105.ts?rate=3");
		// another code rate replays the channel at that rate
		TextView rate = (TextView) player.findViewById(R.id.video_code_rate);
		assertEquals("高清", rate.getText().toString());
		rate.performClick();
		ListView rates = (ListView) player.findViewById(R.id.code_rate_list);
		assertEquals(View.VISIBLE, rates.getVisibility());
		int sd = 0;
		// Finds the list position whose item id is 2, the rate that "?rate=2" carries. Ids need
		// not match positions.
		while (rates.getAdapter().getItemId(sd) != 2) {
			sd++;
		}
		rates.performItemClick(rates.getAdapter().getView(sd, null, rates), sd, 0);
		playing("/live/1_105.ts?rate=2");
		assertEquals("标清", rate.getText().toString());
		assertEquals(View.INVISIBLE, rates.getVisibility());

		// the list below the video switches channel too: the user taps a row's programme text
		final View row = ((ListView) player.findViewById(R.id.prog_list_view)).getChildAt(0);
		waitFor("the row's programme", new Callable<Boolean>() {
			public Boolean call() {
				return text(row, R.id.progepgcur_text).length() > 0;
			}
		});
		// Waits for the EPG text first, so the tap lands on a filled row; row 0 is the 1,101
		// channel.
		Screens.tap(row.findViewById(R.id.progepgcur_text));
		playing("/live/1_101.ts");
	}

	@Test
	public void tunerHeldShowsOwner() throws Exception {
		connect("v2.0.1");
		// Set before tapping, so the box's first answer already reports the tuner as held by "TV".
		live.tunerOwner = "TV";
		tapRow(0);
		final TextView notice = (TextView) player.findViewById(R.id.live_notice_box);
		final String expected = String.format(player.getString(R.string.stb_playing), "\"TV\"");
		waitFor("owner shown", new Callable<Boolean>() {
			public Boolean call() {
				// The message may come as a toast or in the player's notice box, formatted with
				// the owner in quotes.
				return expected.equals(ShadowToast.getTextOfLatestToast())
						|| notice.getVisibility() == View.VISIBLE && expected.equals(notice.getText().toString());
			}
		});
	}
}
