/*
 * Checks TvRemoteActivity end to end against the session that BoxSession.connect opens, with
 * RemoteModule reading what reaches the box. Each test drives the real views: clicks, synthetic
 * touches on the two pads, volume key events, typed text, and speech by setting the text
 * SpeechRecognizer returns. Box-side effects arrive asynchronously, so every check first polls
 * with BoxSession.waitFor until a list reaches the awaited size or a field the expected value.
 * Each test assumes the activity starts with the press pad shown. setUp and tearDown bracket one
 * connected session per test.
 */
package com.galnovan.boxassistant.tv.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.speech.VoiceMatchManager;
import com.galnovan.boxassistant.tv.BoxSession;
import com.galnovan.boxassistant.tv.tvremote.widget.TvRemoteLayout;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.box.RemoteModule;

/** The TV remote against the stand-in box (modules common and match). */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteJobsTest {
	private StandIns standIns;
	private RemoteModule box;
	private TvRemoteActivity activity;

	@Before
	public void setUp() throws Exception {
		standIns = BoxSession.connect();
		box = RemoteModule.on(standIns.box);
		// setup() runs the activity through resume and makes it visible, so the pads are laid out;
		// the pad tests scale their coordinates by the measured size and would send every touch to
		// 0,0 if it were zero.
		activity = Robolectric.buildActivity(TvRemoteActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		BoxSession.stop(standIns);
	}

	/**
	 * Counts keys and pointer entries together, so n must include both kinds; the touch-pad test
	 * waits for 4 as two keys plus two pointer messages.
	 */
	private void waitKeys(final int n) throws Exception {
		BoxSession.waitFor("keys at the box", new Callable<Boolean>() {
			public Boolean call() {
				return box.keys.size() + box.pointer.size() >= n;
			}
		});
	}

	/**
	 * Each call takes its own down time, so MOVE and UP do not share the DOWN's down time; only
	 * the gap t between event time and down time gives the gesture its duration.
	 */
	private void touch(View v, int action, float x, float y, long t) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, y, 0));
	}

	@Test
	public void keysPadAndVolumeKeysReachTheBox() throws Exception {
		// The shut_down key is skipped because it opens a confirm dialog; the six clicks land in
		// child order as back, home, menu, volume_down, mute, volume_up.
		for (int row : new int[] {R.id.tvremote_keys1, R.id.tvremote_keys2}) {
			ViewGroup keys = (ViewGroup) activity.findViewById(row);
			for (int i = 0; i < keys.getChildCount(); i++) {
				if (!"shut_down".equals(keys.getChildAt(i).getTag())) {
					keys.getChildAt(i).performClick();
				}
			}
		}
		View pad = activity.findViewById(R.id.tvremote_press);
		// Points are given for a 420-wide pad and scaled to the real width, y included; a width of
		// 840 gives scale 2, turning {210, 60} into 420,120.
		float scale = pad.getWidth() / 420f;
		// {210, 150} lies in both the circle and the up triangle: one ok.
		for (int[] p : new int[][] {{210, 60}, {60, 210}, {360, 210}, {210, 360}, {210, 210}, {210, 150}}) {
			touch(pad, MotionEvent.ACTION_DOWN, p[0] * scale, p[1] * scale, 0);
			touch(pad, MotionEvent.ACTION_UP, p[0] * scale, p[1] * scale, 50);
		}
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// 14 is six key clicks plus six pad presses (top, left, right, bottom, centre, then the
		// overlapping point) plus the two volume keys.
		waitKeys(14);
		assertEquals(Arrays.asList("back", "home", "menu", "volume_down", "mute", "volume_up", "up", "left", "right",
				"down", "ok", "ok", "volume_up", "volume_down"), box.keys);
		// The single mute click must leave the box muted.
		assertTrue(box.muted);
	}

	@Test
	public void touchPadSendsFlingsTapsAndReleases() throws Exception {
		// A title click switches to touch-pad mode; idling the main looper lets the pending layout
		// give the pad its size.
		activity.onItemClick(activity.findViewById(R.id.title));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View pad = activity.findViewById(R.id.tvremote_touch);
		int w = pad.getWidth();
		int h = pad.getHeight();
		// A press and release in place with no move: the tap that gives mouse_click.
		touch(pad, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0);
		touch(pad, MotionEvent.ACTION_UP, w / 2, h / 2, 40);
		// A quick drag from left to right must give the key right; the next one, bottom to top,
		// gives up.
		touch(pad, MotionEvent.ACTION_DOWN, 10, h / 2, 0);
		touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 2, 20);
		touch(pad, MotionEvent.ACTION_UP, w - 10, h / 2, 40);
		touch(pad, MotionEvent.ACTION_DOWN, w / 2, h - 10, 0);
		touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 2, 20);
		touch(pad, MotionEvent.ACTION_UP, w / 2, 10, 40);
		// A slow drag taking 1800 ms must give no key; its release at the centre gives
		// touch_coordinate instead.
		touch(pad, MotionEvent.ACTION_DOWN, w / 4, h / 4, 0);
		touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 4, 600);
		touch(pad, MotionEvent.ACTION_MOVE, w / 2, h / 2, 1200);
		touch(pad, MotionEvent.ACTION_UP, w / 2, h / 2, 1800);
		waitKeys(4);
		assertEquals(Arrays.asList("right", "up"), box.keys);
		// Pad points map to 1280 by 720 with integer arithmetic; width 400 gives 200 * 1280 / 400
		// = 640, and width 401 truncates to 638.
		assertEquals(Arrays.asList("mouse_click " + (w / 2 * 1280 / w) + "," + (h / 2 * 720 / h),
				"touch_coordinate " + (w / 2 * 1280 / w) + "," + (h / 2 * 720 / h)), box.pointer);
	}

	@Test
	public void typedTextGoesToTheBoxAndPushedTextComesBack() throws Exception {
		activity.findViewById(R.id.bottom_keyboard_btn).performClick();
		// Sending with the field still empty must show input_empty and send nothing, which the
		// later wait for exactly one text confirms.
		activity.findViewById(R.id.bottom_send_btn).performClick();
		assertEquals(activity.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.bottom_input_edittext)).setText("news");
		activity.findViewById(R.id.bottom_send_btn).performClick();
		final List<String> got = new CopyOnWriteArrayList<String>();
		// The listener must be in place before the push below, or the pushed text would be missed.
		VoiceMatchManager.getInstance().setOnVoiceListener(new VoiceMatchManager.OnVoiceListener() {
			public void onResult(String text) {
				got.add(text);
			}
		});
		BoxSession.waitFor("text at the box", new Callable<Boolean>() {
			public Boolean call() {
				return box.texts.size() == 1;
			}
		});
		assertEquals("news", box.texts.get(0));
		// The box pushes on the common module with an input_string: prefix; the listener must
		// receive only the rest, keeping its own colons.
		standIns.box.push("common", "input_string:time: 20:30");
		BoxSession.waitFor("pushed text", new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 1;
			}
		});
		assertEquals("time: 20:30", got.get(0));
	}

	/**
	 * Sets the text the recognizer will return, starts recognition with a long press, then runs
	 * the work posted to the main looper.
	 */
	private void say(String text) throws Exception {
		SpeechRecognizer.setStandInText(text);
		activity.findViewById(R.id.bottom_long_press_btn).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void waitToast(final int resId) throws Exception {
		BoxSession.waitFor("tip", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void voiceSwitchesTheBoxChannel() throws Exception {
		say("我要看CCTV5");
		BoxSession.waitFor("voice match", new Callable<Boolean>() {
			public Boolean call() {
				return "CCTV5".equals(box.channel);
			}
		});
		// The match module must receive exactly one live: message carrying the spoken words as
		// JSON data.
		assertEquals(Arrays.asList("live:{\"data\":\"我要看CCTV5\"}"), standIns.box.received("match"));
	}

	@Test
	public void voiceMatchBranches() throws Exception {
		// An unmatched phrase must bring the try_again tip.
		say("天气预报");
		waitToast(R.string.try_again);
		// With the box not playing DTV, even a channel name must give not_in_dtv.
		box.dtvPlaying = false;
		say("CCTV1");
		waitToast(R.string.not_in_dtv);
		int sent = standIns.box.received("match").size();
		// A null result must show a tip containing 10118, send nothing more to match, and leave
		// the channel unset.
		say(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("10118"));
		assertEquals(sent, standIns.box.received("match").size());
		assertNull(box.channel);
	}

	@Test
	public void titleSwitchesModesAndShutDownReachesTheBox() throws Exception {
		View press = activity.findViewById(R.id.tvremote_press);
		View touchPad = activity.findViewById(R.id.tvremote_touch);
		// Each title click swaps the press pad and the touch pad between VISIBLE and GONE, so two
		// clicks restore press mode.
		activity.onItemClick(activity.findViewById(R.id.title));
		assertEquals(View.GONE, press.getVisibility());
		assertEquals(View.VISIBLE, touchPad.getVisibility());
		activity.onItemClick(activity.findViewById(R.id.title));
		assertEquals(View.VISIBLE, press.getVisibility());
		assertEquals(View.GONE, touchPad.getVisibility());

		final boolean[] shutDown = new boolean[1];
		// The TvRemoteLayout is the first child of the content view.
		TvRemoteLayout layout = (TvRemoteLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		layout.setShutDownCallback(new TvRemoteLayout.ShutDownCallback() {
			public void OnShutDown() {
				shutDown[0] = true;
			}
		});
		View key = ((ViewGroup) activity.findViewById(R.id.tvremote_keys2)).findViewWithTag("shut_down");
		key.performClick();
		// The negative button must send nothing; box.keys later holds only the one shut_down.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		key.performClick();
		// The positive button must send shut_down, run the layout's callback and power the box
		// off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitKeys(1);
		assertEquals(Arrays.asList("shut_down"), box.keys);
		assertTrue(shutDown[0]);
		assertTrue(!box.poweredOn);
		// in touch-pad mode, with its longer title, a tap on 返回 closes the remote
		activity.onItemClick(activity.findViewById(R.id.title));
		Screens.tap(activity.findViewById(R.id.home));
		// isFinishing is true once finish() has been called, so no looper idle is needed here.
		assertTrue(activity.isFinishing());
	}
}
