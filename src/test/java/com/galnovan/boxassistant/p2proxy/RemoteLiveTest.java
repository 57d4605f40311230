/*
 * Plays a live channel remotely. Sign-in and connect come from RemoteTestBase, and then a
 * programme row on the main screen is clicked. The test checks that the box was asked for a play
 * URL for the chosen service, and that the player opens the UDP address where the relayed stream
 * arrives. The module's served list must stay empty. Activities are destroyed and the module
 * stopped in finally, so a failed test does not leave them running for the next one.
 */
package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galnovan.boxassistant.tv.live.LiveTvTestBase.rows;
import static com.galnovan.boxassistant.tv.live.LiveTvTestBase.video;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.box.LiveModule;

/** Live TV watched remotely, the box's stream coming over the data channel to 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLiveTest extends RemoteTestBase {

    @Test
    public void playsTheRemoteStream() throws Exception {
        // Attaches the live module to the test box before sign-in; it is stopped in finally.
        LiveModule live = LiveModule.on(box);
        ActivityController<MainActivity> home = null;
        ActivityController<TvProgramPlayActivity> run = null;
        try {
            signIn();
            connect();
            home = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity main = home.get();
            // The click below uses child 1, so the row list must exist and hold at least two
            // children.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return rows(main) != null && rows(main).getChildCount() > 1;
                }
            });
            // the Entertainment tab's second row of the first group (CCTV-2)
            rows(main).performItemClick(rows(main).getChildAt(1), 1, 0);
            // The play screen is built from the intent the main screen started, as Android would
            // start it.
            run = Robolectric.buildActivity(TvProgramPlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            final TvProgramPlayActivity player = run.get();
            // The video view appears only after the player screen sets up, so the test polls for
            // it.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return video(player) != null;
                }
            });
            // Android's part: the window gives the shown SurfaceView its surface.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video(player)).getFakeSurfaceHolder();
            // Robolectric creates no real surface, so each registered callback is told the surface
            // now exists.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return video(player) != null && video(player).isPlaying();
                }
            });
            // Looks through every message the live module received for a play-URL request naming
            // transport stream 1 and service 102.
            boolean asked = false;
            for (String r : box.received("live")) {
                asked |= r.startsWith("get_play_url:") && r.contains("\"ts_id\":1,\"service_id\":102");
            }
            assertTrue(asked);
            // mUri is private, so it is read by reflection; playback must point at the local UDP
            // port, not at a box address.
            assertEquals("udp://127.0.0.1:8765", ReflectionHelpers.getField(video(player), "mUri").toString());
            // An empty served list means the stream did not come through the module's own serving
            // path.
            assertTrue(live.served.isEmpty());
        } finally {
            // Destroyed in the reverse order of creation, player first, so nothing stays
            // registered for later tests.
            if (run != null) {
                run.pause().stop().destroy();
            }
            if (home != null) {
                home.pause().stop().destroy();
            }
            live.stop();
        }
    }
}
