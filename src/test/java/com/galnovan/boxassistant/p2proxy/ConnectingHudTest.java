/*
 * Checks MainActivity's progress HUD while a remote box connects, by searching the texts on
 * screen. With link.refuseIce set, the connect fails and the HUD must stay up showing the failure
 * reason. Once the flag is cleared, connect() must succeed over P2P: the live title must show, and
 * both the failure text and the connecting text must be gone.
 */
package com.galnovan.boxassistant.p2proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.Screens;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main shell's progress HUD while a (remote) box connects; a failure stays on it, success closes it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectingHudTest extends RemoteTestBase {

    /**
     * True when any shown text starts with the prefix, so the HUD is matched without its full
     * wording.
     */
    static boolean hud(MainActivity main, String prefix) {
        for (String s : Screens.texts(main)) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectingHudInTheShell() throws Exception {
        signIn();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = home.get();
        // With ICE refused, the failure text expected below ends with the connect_net_unreachable
        // reason.
        link.refuseIce = true;
        ConnectionManager.getInstance().connect(remoteBox());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hud(main, "连接失败: " + main.getString(R.string.connect_net_unreachable));
            }
        });

        link.refuseIce = false;
        connect();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Screens.texts(main).contains(main.getString(R.string.tx_live) + "-Far box(远程)");
            }
        });
        assertFalse(hud(main, "连接失败"));
        assertFalse(hud(main, "正在连接"));
        assertTrue(ConnectionManager.getInstance().isConnectedByP2P());
        // The shell is taken to the end of its lifecycle after the checks.
        home.pause().stop().destroy();
    }
}
