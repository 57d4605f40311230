/*
 * Opens MainActivity, clicks its fifth indicator tab and checks what this Safe tab does. It covers
 * arming and disarming through the box, recent door events from the cloud and from live updates,
 * and the link shown when no sensor is paired. openSafeTab replaces any MainActivity already held
 * in main. Each call therefore gives a fresh screen, and the tests search its decor view for
 * widgets.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorHistoryEventsActivity;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The security jobs reached from the Safe tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SafeTabJobsTest extends SafetyTestBase {

    /** MainActivity with its Safe tab (the fifth indicator tab) clicked. */
    private ActivityController<MainActivity> main;

    /**
     * Closes the previous controller first so only one MainActivity is open. It returns the
     * window's decor view, which includes the tab content.
     */
    private View openSafeTab() throws Exception {
        if (main != null) {
            close(main);
        }
        main = start(MainActivity.class, null);
        ViewGroup tabs = (ViewGroup) main.get().findViewById(R.id.indicator);
        // Index 4 is the fifth tab child, and settle lets that tab's content load.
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
                // The tap must wait until the switch is enabled and the cache holds the box's
                // closed status.
                return sw.isEnabled() && "action_home_safety_system_close".equals(TXSafeMemoryChahe.getInstance().getStatus());
            }
        });
        settle(); // the screen takes in the box's status after the cache holds it; the user taps after that
        // The tap arms the box. After settle, the cache must read open and the switch must stay
        // checked.
        sw.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.safeOn;
            }
        });
        settle();
        assertEquals("action_home_safety_system_open", TXSafeMemoryChahe.getInstance().getStatus());
        assertTrue(sw.isChecked());

        // With the cached status cleared, the reopened tab's switch can only become checked from a
        // status it reads anew. Tapping it then disarms the box.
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

    @Test
    public void recentEventsFromTheCloudAndLiveThenTapForHistory() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:02", "back");
        // An event already on the box before the tab opens gives one row, and a close pushed
        // afterwards adds a second.
        box.door("AA:BB:CC:DD:EE:02", "door_status_open");
        final ListView list = (ListView) openSafeTab().findViewById(R.id.safe_event_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        box.door("AA:BB:CC:DD:EE:02", "door_status_close");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        // The newest event comes first: the close is item 0 and the open is item 1.
        assertEquals("Door closed", ((SafeAlarmEvent) list.getItemAtPosition(0)).getEvent());
        assertEquals("Door opened", ((SafeAlarmEvent) list.getItemAtPosition(1)).getEvent());
        View row = list.getAdapter().getView(1, null, list);
        // Tapping the older row opens that sensor's history, with its address as the mac extra.
        list.performItemClick(row, 1, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DoorHistoryEventsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:02", next.getStringExtra("mac"));
    }

    @Test
    public void withNoSensorTheLinkOpensTheShop() throws Exception {
        // No sensor is paired here. The text must become a Spanned holding exactly one
        // ClickableSpan before it can be tapped.
        final TextView text = (TextView) openSafeTab().findViewById(R.id.safe_no_events_txt);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.getText() instanceof Spanned
                        && ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length == 1;
            }
        });
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        // Calling the span's onClick directly starts the shop activity with the product page as
        // its data.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TxShopMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shop.example/m/shop/showproduct.aspx?id=41", next.getDataString());
    }
}
