package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galnovan.boxassistant.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTvJobsTest extends LiveTvTestBase {

	/** Each row shows the present and following show from the EPG server. */
	@Test
	public void rowsShowNowAndNext() throws Exception {
		connect("v2.0.1");
		final ListView rows = startEntertainment();
		final String now = epg.showAt(1, 101, new java.util.Date());
		final String next = epg.showAt(1, 101, new java.util.Date(System.currentTimeMillis() + 3600000L));
		waitFor("now/next on the first row", new Callable<Boolean>() {
			public Boolean call() {
				return now.equals(text(rows.getChildAt(0), R.id.progepgcur_text))
						&& next.equals(text(rows.getChildAt(0), R.id.progepgnext_text));
			}
		});
	}

	/** The row's play button sends play_prog_on_stb and the TV's program changes. */
	@Test
	public void playOnTv() throws Exception {
		connect("v2.0.1");
		ListView rows = startEntertainment();
		// Child 1 is the second row. The box should record play_prog_on_stb with the pair 1,102,
		// the channel the player streams as /live/1_102.ts, and its tvProg index becomes 1.
		rows.getChildAt(1).findViewById(R.id.progplay_btn).performClick();
		waitFor("box switched", new Callable<Boolean>() {
			public Boolean call() {
				return live.tvProg == 1;
			}
		});
		assertTrue(standIns.box.received("live").contains("play_prog_on_stb:0,1,102"));
	}

	/** Phone volume keys on the Entertainment tab go to the LAN box. */
	@Test
	public void volumeKeys() throws Exception {
		connect("v2.0.1");
		startEntertainment();
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null);
		waitFor("keys at the box", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until both keys have arrived, since they reach the box asynchronously. The
				// toString check below then also proves their order: up before down.
				return standIns.box.received("common").size() == 2;
			}
		});
		assertEquals("[volume_up, volume_down]", standIns.box.received("common").toString());
	}
}
