/*
 * Checks the picture ad in the live preview. A 160×90 space-11 picture is served and cached after
 * connecting. After RuntimingConfig's code rate is set to 255 and live play starts, a visible
 * image in the preview root must hold a bitmap 160 pixels wide.
 */
package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.RuntimingConfig;

import java.awt.Color;

import org.junit.Test;

import stubs.cloud.AdServer;

public class AudioBackgroundTest extends AdTestBase {

    @Test
    public void audioOnlyChannelShowsSpace11Picture() throws Exception {
        server.add(AdServer.picture(31, 11, 160, 90, Color.BLUE));
        connect();
        waitFor("background cached", () -> NetADManager.getInstance().getAdvertising(11) != null);
        RuntimingConfig.setCodeRate(255);
        FrameLayout preview = (FrameLayout) play().get().findViewById(R.id.livetv_preview_root);
        waitFor("ad picture shown", () -> {
            for (int i = 0; i < preview.getChildCount(); i++) {
                View v = preview.getChildAt(i);
                if (v instanceof ImageView && v.getVisibility() == View.VISIBLE
                        && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                    // Only the first visible bitmap image is judged, and its width must be the 160
                    // that was served, so a different picture keeps the wait going.
                    return ((ImageView) v).getDrawable().getIntrinsicWidth() == 160;
                }
            }
            return false;
        });
    }
}
