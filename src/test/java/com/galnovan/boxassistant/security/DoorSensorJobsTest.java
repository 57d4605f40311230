/*
 * Exercises door sensors end to end. The tests pair a sensor found on the search screen, then
 * connect, rename and remove sensors on the manage screen. They also page through one sensor's
 * history and turn an alarm into a notification. Each test seeds the box and the cloud, starts an
 * activity and drives its views and dialogs. It then waits on conditions that span the box's door
 * records, the cloud device list and UploadDoorDeviceInfoManager's device map. inCloud, started
 * and clickPositive are shared helpers for these checks.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BLuetDoorListActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetManageDoorSenorActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmDialog;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorHistoryEventsActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudAccounts;

/** Door sensors: pairing, managing, one sensor's history, the alarm notification. */
@RunWith(RobolectricTestRunner.class)
public class DoorSensorJobsTest extends SafetyTestBase {

    /**
     * True only when the cloud holds a device owned by the test account whose stamp is "doors-"
     * plus the address. Entries for other accounts do not count.
     */
    private boolean inCloud(String mac) {
        for (CloudAccounts.Eqpt d : CloudAccounts.of(standIns.cloud).devices()) {
            if (d.owner.equals(account) && d.stamp.equals("doors-" + mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a wait condition that holds once the next started activity is cls. It only peeks at
     * the intent and does not consume it, so later checks still see it.
     */
    private static Callable<Boolean> started(final Class<?> cls) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(cls.getName());
            }
        };
    }

    /**
     * Confirms the newest alert dialog by clicking its positive button.
     */
    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pairAFoundSensorAfterThePageWasLeftOnce() throws Exception {
        // The sensor is only added to the box and is not set up through pairedDoor, so the flow
        // below is what pairs it.
        box.addDoor("AA:BB:CC:DD:EE:10", "门神");
        ActivityController<BLuetDoorListActivity> c = start(BLuetDoorListActivity.class, null);
        // Leaves the screen and comes back once (pause, stop, restart, start, resume); the found
        // list must still fill afterwards.
        c.pause().stop().restart().start().resume();
        final ListView list = (ListView) c.get().findViewById(R.id.door_ble_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        // Clicking the row and confirming the dialog pairs the sensor, and the flow ends by
        // starting the manage screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        clickPositive();
        waitFor(started(BluetManageDoorSenorActivity.class));
        // After pairing, the sensor is in the cloud under the account, connected on the box and
        // present in the local device map. The box has also received get_found_doors.
        assertTrue(inCloud("AA:BB:CC:DD:EE:10"));
        assertTrue(box.doors.get("AA:BB:CC:DD:EE:10").connected);
        assertTrue(UploadDoorDeviceInfoManager.getInstance().getDevices().containsKey("AA:BB:CC:DD:EE:10"));
        assertTrue(standIns.box.received("home_safty").contains("get_found_doors"));
    }

    @Test
    public void manageSensorsListConnectRenameDelete() throws Exception {
        // front is paired with 60 battery and an open event. back is paired but left disconnected.
        pairedDoor("AA:BB:CC:DD:EE:20", "front").battery = 60;
        box.door("AA:BB:CC:DD:EE:20", "door_status_open");
        pairedDoor("AA:BB:CC:DD:EE:21", "back").connected = false;
        ActivityController<BluetManageDoorSenorActivity> c = start(BluetManageDoorSenorActivity.class, null);
        final ListView list = (ListView) c.get().findViewById(R.id.door_devices_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs front's battery level loaded into the manager, not just two rows
                // in the list.
                return list.getCount() == 2 && UploadDoorDeviceInfoManager.getInstance().getDoorDevice("AA:BB:CC:DD:EE:20")
                        .getBatteryLevel() != null;
            }
        });
        // Row order is read from the shown address (mac strips the parentheses) rather than
        // assumed.
        final int front = "AA:BB:CC:DD:EE:20".equals(mac(list, 0)) ? 0 : 1;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The row the list shows (a row built here would start a load of its own beside the list's).
                View row = list.getChildAt(front - list.getFirstVisiblePosition());
                // getChildAt returns null while that row is not laid out, so a missing row or
                // missing text keeps the wait going.
                TextView event = row == null ? null : (TextView) row.findViewById(R.id.item_door_current_event_text);
                return event != null && event.getText().toString().endsWith(":Door opened");
            }
        });
        // The manager keeps the battery level as the string "60", not as a number or a percentage.
        assertEquals("60", UploadDoorDeviceInfoManager.getInstance().getDoorDevice("AA:BB:CC:DD:EE:20").getBatteryLevel());

        // 1 - front is back's position. Its connect icon asks for a connection, and both the box
        // and the manager must then report back as connected.
        list.getAdapter().getView(1 - front, null, list).findViewById(R.id.item_smart_safe_door_god_connect_img).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.doors.get("AA:BB:CC:DD:EE:21").connected
                        && UploadDoorDeviceInfoManager.getInstance().getDoorDevice("AA:BB:CC:DD:EE:21").isConnected();
            }
        });

        // A long press on front opens a menu dialog. Item 0 opens the rename dialog, whose input
        // is set to hall.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(front, null, list), front, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_name_input)).setText("hall");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "更改设备名称成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The renamed device is read as the second-to-last cloud device, which relies on the cloud
        // listing front before back in the order they were paired.
        assertEquals("hall", CloudAccounts.of(standIns.cloud).devices().get(CloudAccounts.of(standIns.cloud).devices().size() - 2).name);

        // Item 1 of the same menu removes front after a confirm dialog. The list drops to one row,
        // and the cloud no longer has the sensor.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(front, null, list), front, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickPositive();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "移除设备成功！".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 1;
            }
        });
        assertFalse(inCloud("AA:BB:CC:DD:EE:20"));
        // settle lets the box side finish before checking that front's bonded flag is false.
        settle();
        assertFalse(box.doors.get("AA:BB:CC:DD:EE:20").bonded);
    }

    @Test
    public void connectASensorAfterTheManageScreenWasCoveredAndUncovered() throws Exception {
        // One paired sensor that starts disconnected.
        pairedDoor("AA:BB:CC:DD:EE:22", "side").connected = false;
        ActivityController<BluetManageDoorSenorActivity> c = start(BluetManageDoorSenorActivity.class, null);
        final ListView list = (ListView) c.get().findViewById(R.id.door_devices_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        // A dialog-themed screen (DoorAlarmDialog) over it pauses it without stopping it.
        c.pause().resume();
        // settle runs the work queued by the resume before the connect tap.
        settle();
        // A connect tap after that pause and resume must still connect the sensor on the box and
        // in the manager.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_smart_safe_door_god_connect_img).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.doors.get("AA:BB:CC:DD:EE:22").connected
                        && UploadDoorDeviceInfoManager.getInstance().getDoorDevice("AA:BB:CC:DD:EE:22").isConnected();
            }
        });
    }

    /**
     * Address text of a fresh row with all parentheses removed, e.g. "(AA:BB)" becomes "AA:BB".
     */
    private static String mac(ListView list, int position) {
        TextView t = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_ble_door_mac_text);
        return t.getText().toString().replaceAll("[()]", "");
    }

    @Test
    public void oneSensorsHistoryGroupedByDay() throws Exception {
        // One sensor with an open event and then a close event on the box.
        pairedDoor("AA:BB:CC:DD:EE:30", "front");
        box.door("AA:BB:CC:DD:EE:30", "door_status_open");
        box.door("AA:BB:CC:DD:EE:30", "door_status_close");
        // The manage screen is started and settled before the history screen opens. The history
        // screen receives the sensor's address as the mac extra.
        start(BluetManageDoorSenorActivity.class, null);
        settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoorHistoryEventsActivity.class).putExtra("mac", "AA:BB:CC:DD:EE:30");
        DoorHistoryEventsActivity history = start(DoorHistoryEventsActivity.class, intent).get();
        final ExpandableListView list = (ExpandableListView) history.findViewById(R.id.door_events_list_view);
        // The adapter may be null until the first load. The wait needs one day group that holds
        // both events.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1
                        && list.getExpandableListAdapter().getChildrenCount(0) == 2;
            }
        });
        // Child 1 of that day is the close event, ending in two spaces and "Door closed", and the
        // load ends with the refresh toast.
        assertTrue(list.getExpandableListAdapter().getChild(0, 1).toString().endsWith("  Door closed"));
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        // A new open event followed by onLoadMore must raise that day to three children.
        box.door("AA:BB:CC:DD:EE:30", "door_status_open");
        history.onLoadMore();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getChildrenCount(0) == 3;
            }
        });
    }

    @Test
    public void anAlarmBecomesAnEventAndANotificationThatOpensTheDialog() throws Exception {
        // With safe mode already on in the box, an open event must post exactly one notification.
        pairedDoor("AA:BB:CC:DD:EE:40", "front");
        box.safeOn = true;
        box.door("AA:BB:CC:DD:EE:40", "door_status_open");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).size() == 1;
            }
        });
        // The notification's content intent targets DoorAlarmDialog and carries this sensor's
        // address as alarm_door_mac.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DoorAlarmDialog.class.getName(), open.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:40", open.getStringExtra("alarm_door_mac"));
        // Starting the dialog with that same intent lists two events.
        ListView events = (ListView) start(DoorAlarmDialog.class, open).get().findViewById(R.id.safe_event_list);
        assertEquals(2, events.getCount());
    }
}
