package com.galnovan.boxassistant.tv.live;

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

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.box.LiveModule;

/** F9 (a class of its own: no channel list built by other tests). */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends LiveTvTestBase {

	/** Android's part: the window gives the surface view its surface. */
	private static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/** F9: VideoViewPlayer plays the URI it is started with; PlayerActivity plays its file (aa.ts on the card). */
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
}
