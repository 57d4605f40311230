package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Q jobs reached from the Safe tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SafeTabJobsTest extends SafetyTestBase {

    /** MainActivity with its Safe tab (the fifth indicator tab) clicked. */
    private ActivityController<MainActivity> main;

    private View openSafeTab() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup tabs = (ViewGroup) main.get().findViewById(R.id.indicator);
        tabs.getChildAt(4).performClick();
        settle();
        return main.get().getWindow().getDecorView();
    }

    @Test
    public void armAndDisarmFromTheSwitchAndReadBackOnNextOpen() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:01", "front");
        View root = openSafeTab();
        final CompoundButton sw = (CompoundButton) root.findViewById(R.id.safe_home_alarm_system_swtich);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sw.isEnabled();
            }
        });
        sw.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.safeOn;
            }
        });
        settle();
        assertEquals("action_home_safety_system_open", TXSafeMemoryChahe.getInstance().getStatus());
        assertTrue(sw.isChecked());

        TXSafeMemoryChahe.getInstance().setStatus(null);
        final CompoundButton again = (CompoundButton) openSafeTab().findViewById(R.id.safe_home_alarm_system_swtich);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.isChecked();
            }
        });
        again.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !box.safeOn;
            }
        });
    }
}
