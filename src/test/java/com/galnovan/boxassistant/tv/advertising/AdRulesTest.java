/*
 * Covers how ads are read and how server states govern them. The first test parses one ad's XML
 * with RawAdvertising and checks its schedule, materials, show parameters and channels. The second
 * starts NetADManager over a cache file holding bytes it cannot read, with ads of which one has
 * expired and two are timed captions. It checks the first download, that the expired ad is absent
 * and that only the caption due now starts. Then a full refresh with one ad changed and space 10
 * forbidden, and a VERSION_ADV broadcast that refreshes space 9 alone.
 */
package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Xml;

import com.galnovan.boxassistant.tv.advertising.raw.RawAdvertising;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import stubs.cloud.AdServer;

public class AdRulesTest extends AdTestBase {

    @Test
    public void adXmlParsesIntoScheduleMaterialsAndChannels() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<ad>\n<id>7</id>\n<showtype>1</showtype>\n<spaceid>9</spaceid>\n"
                + "<param><![CDATA[{\"x\":1}]]></param>\n<scheduler>\n<startdate>2015-01-01</startdate>\n</scheduler>\n"
                + "<material>\n<mtype>2</mtype>\n<param><![CDATA[{\"filename\":\"a.png\"}]]></param>\n"
                + "<showparam>\n<param1>3</param1>\n</showparam>\n<showparam>\n<param1>1</param1>\n</showparam>\n</material>\n"
                + "<channel>\n<tsid>2</tsid>\n<serviceid>5</serviceid>\n</channel>\n</ad>"));
        // Moves the parser onto the <ad> start tag before fillInfos reads it.
        parser.next();
        RawAdvertising ad = new RawAdvertising();
        ad.fillInfos(parser);
        assertEquals(7, ad.getId());
        assertEquals(9, ad.getSpaceId());
        assertEquals("{\"x\":1}", ad.getSpaceParam());
        assertEquals("2015-01-01", ad.getSchedules().get(0).getStartDate());
        // The scheduler has no <enddate>, so the end date stays null.
        assertNull(ad.getSchedules().get(0).getEndDate());
        assertEquals("{\"filename\":\"a.png\"}", ad.getMaterials().get(0).getParam());
        // The show parameters are listed 3 then 1 but come back ordered 1 then 3, so the list is
        // sorted by index.
        assertEquals(1, ad.getMaterials().get(0).getShowParams().get(0).getIndex());
        assertEquals(3, ad.getMaterials().get(0).getShowParams().get(1).getIndex());
        assertEquals(5, ad.getChannels().get(0).getServiceId());
    }

    /**
     * Ids passed to netAdTimeStart, in the order the timed ads started.
     */
    private final List<Integer> started = new ArrayList<Integer>();

    @Test
    public void serverStatesDriveDownloadsForbiddingExpiryAndTimedAds() throws Exception {
        // Writes bytes that are not a valid cache, so init must get past the broken file and
        // download from the server.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad/netad.dat");
        cache.getParentFile().mkdirs();
        FileOutputStream broken = new FileOutputStream(cache);
        broken.write("not a cache".getBytes());
        broken.close();
        server.add(AdServer.picture(41, 9, 30, 10, Color.RED));
        server.add(AdServer.video(21, 10, 2));
        AdServer.Ad old = server.add(AdServer.picture(31, 11, 16, 9, Color.BLUE));
        old.endDate = "2001-12-31";
        // Caption 51's window starts 60 before server.clock's now and ends 600 after it, so it is
        // due at once; caption 52 starts 3600 after now, so it is not.
        server.add(AdServer.caption(51, 4, "now", server.clock(-60), server.clock(600)));
        server.add(AdServer.caption(52, 5, "later", server.clock(3600), server.clock(7200)));
        NetADManager ads = NetADManager.getInstance();
        ads.init(new int[] {4, 5, 9, 10, 11});
        // The timed-ad observer watches only spaces 4 and 5, where the two captions sit.
        ads.addNetADPlayOnTimeObserver(new NetADPlayOnTimeObserver() {
            public void netAdTimeStart(Advertising toShow, int space) {
                started.add(toShow.getId());
            }

            public void netAdTimeEnd(int space) {
            }
        }, new ArrayList<Integer>(Arrays.asList(4, 5)));
        waitFor("first download", () -> downloads() == 1 && ads.getAdvertising(10) != null);
        // Ad 31's end date is in 2001, so space 11 has nothing to show.
        assertNull("past enddate", ads.getAdvertising(11));
        idle(5000);
        waitFor("caption due now started", () -> started.contains(51));
        // Only 51 started; 52 is not yet due.
        assertEquals(Arrays.asList(51), started);

        // Replaces ad 41 with 42 in space 9 and forbids space 10 before the full refresh.
        server.ads.remove(0);
        server.add(AdServer.picture(42, 9, 60, 10, Color.RED));
        server.forbidden.add(10);
        ads.tryRefreshAD();
        waitFor("changed ad fetched", () -> downloads() == 2 && ads.getAdvertising(9) != null && ads.getAdvertising(9).getId() == 42);
        // The last request asks for ad 42 alone, so only the changed ad is downloaded.
        assertTrue(standIns.cloud.log.get(standIns.cloud.log.size() - 1).contains("advIds=42&"));
        assertNull("forbidden space", ads.getAdvertising(10));

        server.add(AdServer.picture(43, 9, 90, 10, Color.RED));
        // The broadcast names space 9, so only that space is queried.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("VERSION_ADV").putExtra("NotifyArgs", "{\"spaceID\":9,\"userID\":1}"));
        waitFor("space 9 asked alone and fetched", () -> downloads() == 3);
        // The second-to-last log entry is the space-9 query holding 42, and the download of 43
        // comes after it.
        assertTrue(standIns.cloud.log.toString(), standIns.cloud.log.get(standIns.cloud.log.size() - 2).contains("&spaceId=9&advIds=42"));
        assertTrue(new File(ads.getCurrentADAbsoluteDir(43) + "43.png").exists());
    }
}
