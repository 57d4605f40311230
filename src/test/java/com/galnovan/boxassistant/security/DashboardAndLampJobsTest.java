/*
 * Drives the door/window dashboard and the BLE lamp list under Robolectric. It pushes state into
 * the box object and reads the results back from views, dialogs, popup windows and
 * started-activity intents. The dashboard test first uses choose on the search list to mark one
 * sensor as door and one as window, and the dashboard then shows them. The lamp test takes one
 * lamp through scan, connect, switch, rename and delete. Every step acts on a view and then hands
 * waitFor a condition over both the box's records and freshly built rows, because results reach
 * the screen after the click returns.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BLuetDoorListActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BlueDoorMainActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetDoorSettingActivity;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The door dashboard (door/window chosen on the search list by long press) and the BLE lamp. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndLampJobsTest extends SafetyTestBase {

    /**
     * Two sensor addresses. The search list must show both rows before one can be chosen as door
     * and the other as window.
     */
    private static final String DOOR = "AA:BB:CC:DD:EE:60", WINDOW = "AA:BB:CC:DD:EE:61";

    /** Long-presses a row of the search list and picks door (0) or window (1). */
    private static void choose(ListView list, String mac, int which) {
        // Scans every row without stopping at the first match. A row matches when its shown
        // address text ends with mac, so any prefix before the address is ignored. If no row
        // matches, nothing is chosen and the method returns without failing.
        for (int i = 0; i < list.getCount(); i++) {
            // Builds a fresh row with no recycled view, so the text read is what the adapter binds
            // for position i right now.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.blue_door_list_mac)).getText().toString().endsWith(mac)) {
                // Calls the long-click listener directly with that row and its position; the id
                // argument is 0.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, 0);
                // The long press opens an alert dialog, and the newest dialog Robolectric tracked
                // is taken as the door/window chooser.
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Selects item which (0 door, 1 window) in the dialog's list; the positive button
                // then commits that selection.
                d.getListView().performItemClick(null, which, which);
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Runs pending main-looper tasks so the choice is stored before the next row or
                // the next assertion.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void doorDashboardShowsSensorsTodaysEventsAndItsMenu() throws Exception {
        // pairedDoor returns the sensor's record, and its battery is set to 70 here; the dashboard
        // must later show this as "70%".
        pairedDoor(DOOR, "门神").battery = 70;
        pairedDoor(WINDOW, "窗神");
        // The search screen lists the paired sensors. Both rows must be present before choose can
        // find them by address.
        ActivityController<BLuetDoorListActivity> search = start(BLuetDoorListActivity.class, null);
        final ListView found = (ListView) search.get().findViewById(R.id.door_ble_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.getCount() == 2;
            }
        });
        // Each call looks up its own address, so DOOR becomes the door (0) and WINDOW the window
        // (1).
        choose(found, DOOR, 0);
        choose(found, WINDOW, 1);
        assertEquals(WINDOW, SaveInstance.getInstance().getString("window_god", null));
        close(search);

        // The dashboard starts with no intent and still shows the chosen door. The wait ends once
        // the battery text reads the 70 set above as "70%".
        final BlueDoorMainActivity a = start(BlueDoorMainActivity.class, null).get();
        final TextView battery = (TextView) a.findViewById(R.id.smart_safe_door_god_battery_txt);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "70%".equals(battery.getText().toString());
            }
        });
        // res compares drawable resource ids, so this checks that the icon was created from
        // ble_connected, not merely that an icon exists.
        assertEquals(R.drawable.ble_connected, res(a.findViewById(R.id.smart_safe_door_god_connect_img)));
        // An open event pushed by the box while the screen is up must reach today's list as one
        // day group whose first child ends with " Door opened".
        box.door(DOOR, "door_status_open");
        final ExpandableListView today = (ExpandableListView) a.findViewById(R.id.lv_dooropen_close_list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return today.getExpandableListAdapter().getGroupCount() == 1
                        && today.getExpandableListAdapter().getChild(0, 0).toString().endsWith(" Door opened");
            }
        });

        // Tapping the header menu image shows a PopupWindow, and the latest popup Robolectric saw
        // is that menu.
        a.findViewById(R.id.smart_safe_head_menu_img).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first item's switch arms safe mode; the wait ends when the box's safeOn flag turns
        // true.
        menu.getContentView().findViewById(R.id.mpopwindows_item0_switchbtn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.safeOn;
            }
        });
        // The third menu item starts the settings screen. getNextStartedActivity takes that intent
        // off the started-activity queue.
        menu.getContentView().findViewById(R.id.mpop_item2_lay).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetDoorSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lampListScanConnectSwitchRenameDelete() throws Exception {
        // desk starts connected and hall does not, so connecting hall is the first change the test
        // makes.
        box.addLamp("11:22:33:44:55:66", "desk").connected = true;
        box.addLamp("11:22:33:44:55:77", "hall");
        final BlueLightMainActivity a = start(BlueLightMainActivity.class, null).get();
        final ListView list = (ListView) a.findViewById(R.id.lv_devicelist_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        // The scan button must send start_le_scan on the home_safty channel. settle lets the
        // request go out before the received messages are read.
        a.findViewById(R.id.tv_start_scan).performClick();
        settle();
        assertTrue(standIns.box.received("home_safty").contains("start_le_scan"));

        // Row order is not assumed: hall is row 0 if row 0's name reads hall, otherwise row 1.
        final int hall = "hall".equals(name(list, 0)) ? 0 : 1;
        // Clicking the disconnected hall row connects it. The wait requires the box to mark it
        // connected and on, and the rebuilt row to show both its switch and the lit icon.
        list.getAdapter().getView(hall, null, list).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = list.getAdapter().getView(hall, null, list);
                return box.lamps.get("11:22:33:44:55:77").connected && box.lamps.get("11:22:33:44:55:77").on
                        && row.findViewById(R.id.bt_light_switch).getVisibility() == View.VISIBLE
                        && res(row.findViewById(R.id.iv_light_image)) == R.drawable.bluelight_lighton;
            }
        });
        // The switch in hall's row turns the lamp off; both the box's on flag and the row's icon
        // must follow.
        list.getAdapter().getView(hall, null, list).findViewById(R.id.bt_light_switch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = list.getAdapter().getView(hall, null, list);
                return !box.lamps.get("11:22:33:44:55:77").on
                        && res(row.findViewById(R.id.iv_light_image)) == R.drawable.bluelight_lightoff;
            }
        });
        // The box turns the lamp back on by itself, and the row must pick this up without any tap.
        box.lamp("11:22:33:44:55:77", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = list.getAdapter().getView(hall, null, list);
                return res(row.findViewById(R.id.iv_light_image)) == R.drawable.bluelight_lighton;
            }
        });

        View row = list.getAdapter().getView(hall, null, list);
        // Context item 1, given hall's row as its action view, opens the rename dialog; its name
        // input is then set to porch.
        a.onContextItemSelected(new RoboMenuItem(1).setActionView(row));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_name_input)).setText("porch");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The list shows the new name while the box still keeps hall, so this rename does not
        // change the box's lamp record.
        assertEquals("porch", name(list, hall));
        assertEquals("hall", box.lamps.get("11:22:33:44:55:77").name);

        // Context item 2, given hall's row, deletes the lamp.
        a.onContextItemSelected(new RoboMenuItem(2).setActionView(list.getAdapter().getView(hall, null, list)));
        // the box's fresh lamp list ends the wait and shows the lamp disconnected
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.waiting_bar).getVisibility() == View.GONE
                        && list.getAdapter().getView(hall, null, list).findViewById(R.id.bt_light_switch).getVisibility() == View.GONE;
            }
        });
        // After the delete the box holds hall as neither connected nor on.
        assertFalse(box.lamps.get("11:22:33:44:55:77").connected || box.lamps.get("11:22:33:44:55:77").on);
    }

    /**
     * Reads the resource id Robolectric recorded when the drawable was created. image must be an
     * ImageView whose drawable came from a resource.
     */
    private static int res(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Label of a freshly built row at position; it is used both to locate hall and to check the
     * rename.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_light_name)).getText().toString();
    }
}
