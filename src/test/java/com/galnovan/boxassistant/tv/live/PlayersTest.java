package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.player.PlayerActivity;
import com.galnovan.boxassistant.player.TxPlayer;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.extractor.ts.TsExtractor;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.box.LiveModule;

/** The players (a class of its own: no channel list built by other tests). */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends LiveTvTestBase {

	/** Android's part: the window gives the surface view its surface. */
	private static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/** VideoViewPlayer plays the URI it is started with; PlayerActivity plays its file (aa.ts on the card). */
	@Test
	public void playersAsAndroidStartsThem() throws Exception {
		connect("v2.0.1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayer.class);
		intent.setData(Uri.parse("http://" + standIns.box.address() + ":" + standIns.box.info.get("http_server_port") + "/live/2_201.ts"));
		VideoViewPlayer viewer = Robolectric.buildActivity(VideoViewPlayer.class, intent).setup().get();
		final LiveVideoView video = (LiveVideoView) ((ViewGroup) viewer.findViewById(R.id.live_buffer_view).getParent()).getChildAt(0);
		surfaceCreated(video);
		waitFor("the URI playing", new Callable<Boolean>() {
			public Boolean call() {
				return live.served.contains("/live/2_201.ts") && video.isPlaying();
			}
		});

		java.nio.file.Files.write(new java.io.File(Environment.getExternalStorageDirectory(), "aa.ts").toPath(), LiveModule.ts(7, 50));
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		surfaceCreated((SurfaceView) player.findViewById(R.id.video_surface));
		waitFor("aa.ts playing", new Callable<Boolean>() {
			public Boolean call() {
				return ((TxPlayer) ReflectionHelpers.getField(player, "player")).isPlaying();
			}
		});
	}

	/** A DVB channel's MPEG audio packs several frames in one PES; each frame is timed by its length (Layer I, 32 kbit/s: 32 bytes, 8 ms). */
	@Test
	public void mpegAudioFramesOfOnePesAreTimedByTheirLength() {
		byte[] ts = new byte[3 * 188];
		int[][] payloads = {{0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0x00}, // PAT: program 1 at PID 0x100
				{0, 0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x01, 0xF0, 0, 0x03, 0xE1, 0x01, 0xF0, 0}, // PMT: MPEG-1 audio at PID 0x101
				{0, 0, 1, 0xC0, 0, 104, 0x80, 0x80, 5, 0x21, 0, 0x01, 0, 0x01}}; // PES of 3 frames, PTS 0
		for (int p = 0; p < 3; p++) {
			int[] head = {0x47, 0x40 | (p == 0 ? 0 : 1), p == 0 ? 0 : p - 1, 0x10};
			for (int i = 0; i < 188; i++) {
				ts[p * 188 + i] = (byte) (i < 4 ? head[i] : i - 4 < payloads[p].length ? payloads[p][i - 4] : 0);
			}
		}
		for (int f = 0; f < 3; f++) { // header FF FF 14 C0 (Layer I, 32 kbit/s, 48 kHz, mono), then 28 zero bytes
			System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x14, (byte) 0xC0}, 0, ts, 2 * 188 + 18 + 32 * f, 4);
		}
		final List<Long> times = new ArrayList<Long>();
		TsExtractor extractor = new TsExtractor(0, null);
		extractor.init(new TrackOutput() {
			public void format(MediaFormat format) {}
			public void sampleData(ParsableByteArray data, int length) {
				data.setPosition(data.getPosition() + length);
			}
			public void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey) {
				times.add(timeUs);
			}
		});
		extractor.consume(ts, 0, ts.length);
		assertEquals("[0, 8000, 16000]", times.toString());
	}
}
