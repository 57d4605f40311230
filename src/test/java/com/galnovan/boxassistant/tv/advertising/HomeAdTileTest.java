/*
 * Checks the home ad tile. It shows the cached space-9 picture. When the picture file has been
 * deleted, a new tile downloads the file again instead of showing it, and a further tile then
 * shows it with no third download.
 */
package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.galnovan.boxassistant.ad.AdEntryView;

import java.awt.Color;
import java.io.File;

import org.junit.Test;

import stubs.cloud.AdServer;

public class HomeAdTileTest extends AdTestBase {

    /**
     * Width 300 ties the drawable to the picture served at 300×100.
     */
    private static boolean shows(AdEntryView tile, int width) {
        return tile.getDrawable() instanceof BitmapDrawable && tile.getDrawable().getIntrinsicWidth() == width;
    }

    /** A tile added to the screen and updated, as the home content does. */
    private AdEntryView tile() {
        AdEntryView tile = new AdEntryView(main.get());
        ((ViewGroup) main.get().findViewById(android.R.id.content)).addView(tile);
        tile.updateAd();
        return tile;
    }

    @Test
    public void tileShowsSpace9PictureAndRefetchesAMissingFile() throws Exception {
        server.add(AdServer.picture(41, 9, 300, 100, Color.RED));
        connect();
        waitFor("tile cached", () -> NetADManager.getInstance().getAdvertising(9) != null);
        AdEntryView tile = tile();
        waitFor("picture shown", () -> shows(tile, 300));

        assertTrue(new File(NetADManager.getInstance().getCurrentADAbsoluteDir(41) + "41.png").delete());
        AdEntryView missing = tile();
        // Deleting the file makes the next tile fetch it again, so the download count goes from 1
        // to 2 and the file reappears at the same path.
        waitFor("file fetched again", () -> downloads() == 2
                && new File(NetADManager.getInstance().getCurrentADAbsoluteDir(41) + "41.png").exists());
        assertTrue(!shows(missing, 300));
        AdEntryView again = tile();
        waitFor("picture shown again", () -> shows(again, 300));
        assertEquals(2, downloads());
    }
}
