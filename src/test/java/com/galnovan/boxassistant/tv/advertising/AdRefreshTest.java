/*
 * Checks NetADManager's refresh of ads from an AdServer. On the first connection every space is
 * queried with no held ids, the changed ads are downloaded and the cache file is written. A
 * reconnect queries again with the held ids and restores the ads from the cache without another
 * download. Two refreshes after an ended ad is withdrawn leave the running ad shown, and the later
 * query lists that ad alone.
 */
package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.home.ConnectionManager;

import java.awt.Color;
import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.AdServer;

public class AdRefreshTest extends AdTestBase {

    /**
     * Keeps only the queryAdvStates lines of the cloud log, URL-decoded so their JSON can be
     * matched as plain text.
     */
    private List<String> queries() {
        return standIns.cloud.log.stream().filter(l -> l.contains("action=queryAdvStates"))
                .map(l -> URLDecoder.decode(l)).collect(Collectors.toList());
    }

    @Test
    public void startDownloadsChangedAdsAndASecondStartUsesTheCache() throws Exception {
        server.add(AdServer.picture(41, 9, 30, 10, Color.RED));
        server.add(AdServer.video(21, 10, 2));
        server.add(AdServer.picture(31, 11, 16, 9, Color.BLUE));
        connect();
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad/netad.dat");
        waitFor("ads cached", cache::exists);
        String query = queries().get(0);
        // Nothing is held yet, so each of spaces 4, 5, 9, 10 and 11 is asked with empty advIds.
        for (int space : new int[] {4, 5, 9, 10, 11}) {
            assertTrue(query, query.contains("{\"spaceId\":\"" + space + "\",\"advIds\":\"\"}"));
        }
        // The download request lists ads 41, 21 and 31 as one URL-encoded, comma-separated value.
        assertTrue(standIns.cloud.log.toString(), standIns.cloud.log.toString().contains("advIds=41%2C21%2C31"));
        for (int space : new int[] {9, 10, 11}) {
            assertNotNull(NetADManager.getInstance().getAdvertising(space));
        }
        assertTrue(new File(NetADManager.getInstance().getCurrentADAbsoluteDir(21) + "21.ts").exists());

        // Closing the main screen and disconnecting before reconnecting makes the app query the
        // server a second time.
        main.pause().stop().destroy();
        ConnectionManager.getInstance().disconnect();
        connect();
        waitFor("asked again", () -> queries().size() == 2);
        assertTrue(queries().get(1), queries().get(1).contains("{\"spaceId\":\"9\",\"advIds\":\"41\"}"));
        waitFor("ads back from the cache", () -> NetADManager.getInstance().getAdvertising(10) != null);
        // Still one download, so the second connection took the unchanged ads from the cache.
        assertEquals(1, downloads());
    }

    @Test
    public void anEndedAdWithdrawnFromItsSpaceLeavesTheRunningOneShown() throws Exception {
        server.add(AdServer.picture(61, 9, 30, 10, Color.RED)).endDate = "2001-12-31";
        server.add(AdServer.picture(62, 9, 30, 10, Color.GREEN));
        connect();
        NetADManager ads = NetADManager.getInstance();
        // what the server's "VERSION_ADV" notice for space 9 makes the app do
        ads.tryRefreshAD(9);
        // Ad 61 ended in 2001, so only 62 may be shown in space 9.
        waitFor("the running ad shown", () -> ads.getAdvertising(9) != null && ads.getAdvertising(9).getId() == 62);
        // Removes the first ad added, 61.
        server.ads.remove(0);
        ads.tryRefreshAD(9);
        // the ads thread runs refreshes in turn: the next one asks holding what the one before left
        ads.tryRefreshAD(9);
        waitFor("space 9 asked holding 62 alone", () -> standIns.cloud.log.toString().contains("&spaceId=9&advIds=62"));
        // The ad shown in space 9 remains 62.
        assertEquals(62, ads.getAdvertising(9).getId());
    }
}
