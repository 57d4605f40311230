/*
 * Tests the mobile-camera screen against a CameraPhone that signs in as the same account through a
 * StandInRelay. Each test starts a cloud on port 9999 and a relay, signs in a new user and
 * restarts P2P, and tears all of it down afterwards. openCamera waits until MobCamManager lists
 * the expected number of cameras, then walks from MainActivity's tab to MobCamMainActivity using
 * the intent that was actually started. rotateAsRequested turns the orientation the screen
 * requests into a configuration change. The tests read toasts, the requested orientation, the
 * video view and the mob_cam messages the camera phone received.
 */
package com.galnovan.boxassistant.security.mobcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galnovan.boxassistant.p2proxy.RemoteTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.galnovan.boxassistant.security.DoorAlarmRunning;
import com.galnovan.boxassistant.p2proxy.RemoteTestBase;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.p2proxy.P2PConnection;
import com.galnovan.boxassistant.security.mobcam.ui.ImageDialog;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.box.StandInBox;
import stubs.cloud.CloudAccounts;
import stubs.cloud.StandInCloud;
import stubs.relay.CameraPhone;
import stubs.relay.StandInRelay;

/** The account's other phone as a camera, reached through the relay, its live video shown in landscape. */
@RunWith(RobolectricTestRunner.class)
public class MobCamJobsTest {
    /** Tests of one class share the app's singletons, so each test has its own account. */
    static int run;
    /**
     * Created in up and stopped in down, so every test gets its own cloud, relay and camera phone.
     */
    StandInCloud cloud;
    StandInRelay relay;
    CameraPhone camera;

    @Before
    public void up() throws Exception {
        // With run 1 the user is "cam1" with phone 13300000031, and the camera id below becomes
        // "71".
        String user = "cam" + (++run);
        cloud = new StandInCloud(9999).start();
        // addAccount returns the account's XMPP password, which both the relay and the CameraPhone
        // use to authenticate the same user.
        String xmpp = CloudAccounts.serve(cloud).addAccount(user, "pass123", "1330000003" + run).xmppPassword;
        relay = new StandInRelay(StandInRelay.PORT).password(user, xmpp).start();
        assertTrue(CloudCommunicateManager.getInstance().login(user, "pass123"));
        P2PConnection.getInstance().restartP2P(); // as AppService does once signed in
        camera = new CameraPhone("7" + run, user, xmpp);
        DoorAlarmRunning.bindable();
    }

    @After
    public void down() {
        // Phone-side P2P goes down first, then the camera phone leaves, then the relay and the
        // cloud it depends on stop.
        RemoteTestBase.p2pDown();
        camera.leave();
        relay.stop();
        cloud.stop();
    }

    /** Opens the camera screen from the Safe tab's camera tile, once the phone sees n cameras. */
    ActivityController<MobCamMainActivity> openCamera(final int n) throws Exception {
        // Matches an exact count, so openCamera(0) can check the screen with no camera online and
        // openCamera(1) waits for the joined phone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MobCamManager.getInstance().getCamInfos().size() == n;
            }
        });
        // A new MainActivity is built for each call, so repeated opens within one test do not
        // depend on an earlier screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(4).performClick();
        // Lets the tab switch finish before the camera tile is looked up and tapped.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.phone_camer_img).performClick();
        // Robolectric records the started intent instead of launching it, so the camera screen is
        // built from that intent and keeps its extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MobCamMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MobCamMainActivity.class, next).setup();
    }

    /** Android's part: the requested orientation becomes the configuration (configChanges keeps the activity). */
    static void rotateAsRequested(final ActivityController<MobCamMainActivity> c, final int orientation) throws Exception {
        // Waits until the screen itself asks for the orientation, because the test only plays
        // Android's part of the rotation.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().getRequestedOrientation() == orientation;
            }
        });
        // Any orientation other than landscape is applied as portrait.
        RuntimeEnvironment.setQualifiers(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
        // Delivers the new configuration to the existing activity instead of recreating it.
        c.configurationChange();
    }

    static LiveVideoView video(MobCamMainActivity a) {
        // Assumes the video view is the first child of mobcam_content_toplayout; the cast fails if
        // another view comes first.
        return (LiveVideoView) ((ViewGroup) a.findViewById(R.id.mobcam_content_toplayout)).getChildAt(0);
    }

    @Test
    public void liveVideoFromTheCameraPhoneStoppedOnLeaving() throws Exception {
        // The camera phone must join with result 0 before the screen is opened, so the phone sees
        // one camera.
        assertEquals(0, camera.join());
        ActivityController<MobCamMainActivity> c = openCamera(1);
        rotateAsRequested(c, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final LiveVideoView video = video(c.get());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.head_back).getVisibility());
        // Robolectric creates no real surface, so the test fires surfaceCreated on every callback
        // the view registered to start playback.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return video.isPlaying();
            }
        });
        // The first mob_cam message is the request for a live media URL; its action_token is kept
        // to match the stop request.
        List<String> got = camera.box.received("mob_cam");
        assertTrue(got.get(0), got.get(0).startsWith("request_media_src_url:"));
        String token = StandInBox.value(got.get(0), "action_token");
        assertEquals("media_src_type_live", StandInBox.value(got.get(0), "request_media_src_type"));

        // Leaving the screen must stop the stream: the camera phone clears streaming, and its
        // second mob_cam message is stop_media_stream with the same token.
        c.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.streaming == null;
            }
        });
        got = camera.box.received("mob_cam");
        assertEquals(token, StandInBox.value(got.get(1), "action_token"));
        assertTrue(got.get(1), got.get(1).startsWith("stop_media_stream:"));
    }

    static void toast(final String text) throws Exception {
        // Compares against the latest toast only, so an earlier toast with the same text does not
        // satisfy a later wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** media_src_url failing while the camera is closed; the camera closed while its video shows. */
    @Test
    public void cameraClosedBeforeAndDuringTheVideo() throws Exception {
        // With the camera closed before joining, the URL request fails, a toast appears and the
        // screen never asks for landscape, leaving the orientation unspecified.
        camera.cameraOpen = false;
        assertEquals(0, camera.join());
        ActivityController<MobCamMainActivity> c = openCamera(1);
        toast("采集端未打开...");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, c.get().getRequestedOrientation());
        c.pause().stop().destroy();

        camera.cameraOpen = true;
        c = openCamera(1);
        rotateAsRequested(c, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Closing the camera while the video shows must bring a toast, a request for portrait and
        // a hidden video view.
        camera.closeCamera();
        toast("远端摄像头已经被关闭...");
        rotateAsRequested(c, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(View.GONE, video(c.get()).getVisibility());
        c.pause().stop().destroy();
    }

    /** No camera online shows the install hint; a refused link fails; the camera leaving drops the session. */
    @Test
    public void noCameraRefusedAndLost() throws Exception {
        // Opened before the camera phone joins, so the screen finds no camera and shows an
        // ImageDialog.
        ActivityController<MobCamMainActivity> c = openCamera(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        c.pause().stop().destroy();

        // The camera refuses the ICE exchange, so the link fails with a toast.
        camera.refuseIce = true;
        assertEquals(0, camera.join());
        c = openCamera(1);
        toast("远程连接失败");
        c.pause().stop().destroy();

        camera.refuseIce = false;
        c = openCamera(1);
        rotateAsRequested(c, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The camera leaving mid-video must bring the disconnect toast and a request for portrait.
        camera.leave();
        toast("连接断开");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, c.get().getRequestedOrientation());
    }
}
