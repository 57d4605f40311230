/*
 * Brings the stand-ins of stubs/ up on loopback, in-process (tests, the start example) or alone (main):
 * one stand-in box (127.0.0.2, discovery on UDP 20010, commands on TCP 20020) and the stand-in cloud
 * (HTTP on 127.0.0.1:9999, the port the app's cloud URLs name; the ad server answers on 127.0.0.1:10000 too,
 * the ad servers' test address that boxassistant.net.test picks).
 */
package stubs;

import java.io.IOException;

import stubs.box.StandInBox;
import stubs.cloud.AdServer;
import stubs.cloud.StandInCloud;

public class StandIns {
    public final StandInBox box;
    public final StandInCloud cloud;
    /** The ad server's list and clock (on the cloud, and at the ad servers' test address). */
    public AdServer ads;

    public StandIns(StandInBox box, StandInCloud cloud) {
        this.box = box;
        this.cloud = cloud;
    }

    public static StandIns start() throws IOException {
        StandInBox box = new StandInBox("Living room", "box12345678910", "127.0.0.2", 20020).start();
        stubs.box.MediaShareModule.on(box);
        stubs.box.P2PModule.on(box);
        StandInCloud cloud = new StandInCloud(9999).start();
        stubs.cloud.CloudAccounts.serve(cloud);
        stubs.box.DoorLampModule.on(box, stubs.cloud.SafetyCloud.serve(cloud));
        stubs.cloud.ShopServer.serve(cloud);
        stubs.cloud.FeedbackServer.serve(cloud);
        stubs.cloud.PromoterServer.serve(cloud);
        stubs.cloud.UpdateServer.serve(cloud, "com.galnovan.boxassistant", 1, "1.0");
        StandIns up = new StandIns(box, cloud);
        up.ads = AdServer.serve(cloud.alsoOn(10000));
        return up;
    }

    public void stop() {
        box.stop();
        cloud.stop();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins up: box 127.0.0.2:20020 (discovery UDP 20010), cloud 127.0.0.1:9999 (ads also 127.0.0.1:10000)");
        Thread.currentThread().join();
    }
}
