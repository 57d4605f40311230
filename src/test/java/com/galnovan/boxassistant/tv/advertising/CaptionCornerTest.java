package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.galnovan.boxassistant.tv.advertising.views.CornerAdView;
import com.galnovan.boxassistant.tv.advertising.views.SubtitleView;

import java.awt.Color;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.AdServer;

public class CaptionCornerTest extends AdTestBase {

    /**
     * Returns the first window view of the given type, or null when none has been added yet, so
     * the wait below can keep polling it.
     */
    private <T extends View> T shown(Class<T> type) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    @Test
    public void captionAndCornerAdShowOverThePlayerOnSchedule() throws Exception {
        server.add(AdServer.caption(51, 4, "Match tonight at 8", server.clock(-60), server.clock(600)));
        server.add(AdServer.corner(AdServer.picture(52, 5, 40, 40, Color.GREEN), server.clock(-60), server.clock(600), 10, 20, 60000));
        connect();
        // A single download request must fetch both ads, and the corner picture must sit in the
        // ad-1 directory.
        waitFor("ads cached", () -> downloads() == 1 && NetADManager.getInstance().getCurrentADAbsoluteDir(52).contains("ad-1"));
        play();
        idle(5000);
        waitFor("caption and corner ad shown", () -> shown(SubtitleView.class) != null && shown(CornerAdView.class) != null
                && shown(CornerAdView.class).isShow());
        assertEquals("Match tonight at 8", ReflectionHelpers.getField(shown(SubtitleView.class), "msg"));
        CornerAdView corner = shown(CornerAdView.class);
        assertTrue(corner.isShow());
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Offsets 10 and 20 are density-independent; at a density of 1.5 they would become 15 and
        // 30 pixels, truncated by the int cast.
        assertEquals((int) (10 * density), ((WindowManager.LayoutParams) corner.getLayoutParams()).x);
        assertEquals((int) (20 * density), ((WindowManager.LayoutParams) corner.getLayoutParams()).y);
    }
}
