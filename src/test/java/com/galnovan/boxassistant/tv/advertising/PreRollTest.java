/*
 * Checks the pre-roll before live play. With a space-10 video ad cached, starting play must send
 * the box a play-URL request, and the ad video plays in the preview with a countdown from 3. Once
 * the countdown runs out, the ad view is removed and the countdown panel hidden.
 */
package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;

import org.junit.Test;

import stubs.cloud.AdServer;

public class PreRollTest extends AdTestBase {

    @Test
    public void liveStartsWithSpace10VideoAndItsCountdown() throws Exception {
        server.add(AdServer.video(21, 10, 3));
        connect();
        waitFor("pre-roll cached", () -> NetADManager.getInstance().getAdvertising(10) != null);
        TvProgramPlayActivity p = play().get();
        FrameLayout preview = (FrameLayout) p.findViewById(R.id.livetv_preview_root);
        waitFor("play asked of the box", () -> standIns.box.received("live").stream().anyMatch(m -> m.startsWith("get_play_url")));
        idle(100);
        LiveVideoView ad = (LiveVideoView) preview.getChildAt(0);
        // Robolectric's fake surface holder only records callbacks, so surfaceCreated is fired by
        // hand to let the ad video start.
        for (SurfaceHolder.Callback cb : shadowOf(ad).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(ad.getHolder());
        }
        idle(0);
        TextView count = (TextView) p.findViewById(R.id.ad_content_countdown);
        assertEquals(View.VISIBLE, p.findViewById(R.id.ad_video_attention_layout).getVisibility());
        assertEquals("3", count.getText().toString());
        idle(1000);
        assertEquals("2", count.getText().toString());
        // 1000 plus 2100 ms is 3100 ms, past the 3-second countdown, so the ad view must be
        // detached and a different video view left first in the preview.
        idle(2100);
        assertTrue(preview.getChildAt(0) instanceof LiveVideoView);
        assertNull(ad.getParent());
        assertEquals(View.GONE, p.findViewById(R.id.ad_video_attention_layout).getVisibility());
    }
}
