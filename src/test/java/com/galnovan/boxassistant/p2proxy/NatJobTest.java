/*
 * Checks that NAT detection runs again when connectivity comes back. A symmetric NAT then makes a
 * remote session a relay, and the 3D programme screen refuses to play over it and shows an alert.
 * The detector is a process-wide singleton, so natIs polls it through the base class's waitFor
 * rather than reading it once. The order is fixed: first detection, then the network drops and
 * returns, then sign-in and connect, and only then the 3D click.
 */
package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.entertainment.ThreeDimenVirtualReality;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.p2p.IceNegoHelper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.p2p.ShadowIceNegoHelper;

/** NAT type checks (own JVM: NatDetector is a process-wide singleton) and the P2P refusal. */
@RunWith(RobolectricTestRunner.class)
public class NatJobTest extends RemoteTestBase {

    /**
     * Polls NatDetector until it reports the given type, giving up after waitFor's 750 tries of 20
     * ms each (about 15 s). Detection runs off the test thread, so a single read could see the old
     * value.
     */
    static void natIs(final int type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NatDetector.getInstance().getNatType() == type;
            }
        });
    }

    /** A symmetric NAT found after the network comes back makes the session a relay, and 3D over P2P is refused. */
    @Test
    public void natTypeCheckedAndRelayRefusesWatching() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Initialising NetSourceUtil starts the first NAT reading, which must settle before the
        // shadow's answer changes.
        NetSourceUtil.getInstance().init();
        // Full cone must be seen first, so the later symmetric result can only come from a second
        // detection.
        natIs(ShadowIceNegoHelper.NAT_FULL_CONE);
        ShadowIceNegoHelper.setNatType(ShadowIceNegoHelper.NAT_SYMMETRIC);
        // Dropping the active network and broadcasting the change makes the detector clear its
        // type; idling the main looper runs the receiver before the assertion that the type is 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NatDetector.getInstance().getNatType());
        // The saved NetworkInfo is restored, and the broadcast should trigger a fresh detection
        // that now sees the symmetric NAT.
        shadowOf(cm).setActiveNetworkInfo(net);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        natIs(ShadowIceNegoHelper.NAT_SYMMETRIC);

        signIn();
        connect();
        // A symmetric NAT leaves no direct path, so the session is expected to be a relay.
        assertEquals(IceNegoHelper.P2P_TYPE_RELAY, ProtocolHub.getInstance().getSessionInfo().getNatType());
        ProgramGroup vr = new ProgramGroup("3D");
        vr.addProgram(new Program());
        ProgramManager.getInstance().addPubGroup(vr);
        ThreeDimenVirtualReality a = Robolectric.buildActivity(ThreeDimenVirtualReality.class).setup().get();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.my_3d_prog);
        // Clicks child 0 of group 1, converted to a flat position because performItemClick takes
        // flat list positions, not packed ones.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals("当前网络不支持远程模式观看,请切换手机或盒子网络再试.3D节目最好在局域网下并把机顶盒设置为以太网连接模式,以保证带宽需求.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
