/*
 * Tests the door-alarm settings screens. The armed time window and alarm delay are checked through
 * the values the test box holds, and the alarm phone list through the safety cloud's per-house
 * map. Screens are started with SafetyTestBase's start, then settled and polled with settle and
 * waitFor. pick answers the latest time dialog, and submit drives the add/edit screen until it
 * finishes.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetDoorSettingActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmNofityUserListActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmNotifyAddNewUserActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.MTimerPickerDialog;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudAccounts;

/** Alarm timing on the box, alarm phones in the cloud (screens started as Android starts them). */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsJobsTest extends SafetyTestBase {

    /**
     * Sets the time on the most recent dialog, assumed to be the time picker, and confirms it with
     * the positive button.
     */
    private static void pick(int hour, int minute) {
        MTimerPickerDialog d = (MTimerPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getmTimePicker().setCurrentHour(hour);
        d.getmTimePicker().setCurrentMinute(minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Matches when the box's saved segment JSON has isOpen equal to the given value.
     */
    private static Callable<Boolean> segment(final boolean open) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONObject(box.alarmSegment).getBoolean("isOpen") == open;
            }
        };
    }

    @Test
    public void armedTimeWindowAndAlarmDurationSetOnTheBox() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:50", "front");
        BluetDoorSettingActivity a = start(BluetDoorSettingActivity.class, null).get();
        settle();
        // Turning the window switch on opens the time fields for the picks below.
        CompoundButton window = (CompoundButton) a.findViewById(R.id.door_alarm_time_switch);
        window.performClick();
        a.findViewById(R.id.start_time_edit).performClick();
        // Start 22:00, end 07:30, so the wait below can tell these values apart from any earlier
        // ones.
        pick(22, 0);
        a.findViewById(R.id.end_time_edit).performClick();
        pick(7, 30);
        // turning the switch on may send the earlier times first; the picked ones follow
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject s = new JSONObject(box.alarmSegment);
                return s.getBoolean("isOpen") && s.getInt("startHour") == 22 && s.getInt("endMinutes") == 30;
            }
        });
        JSONObject set = new JSONObject(box.alarmSegment);
        assertEquals(22, set.getInt("startHour"));
        assertEquals(30, set.getInt("endMinutes"));

        ((Spinner) a.findViewById(R.id.door_set_alarm_delay_spinner)).setSelection(3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.alarmSeconds == 120;
            }
        });
        settle();
        // Turning the switch off must send a segment with isOpen false.
        window.performClick();
        waitFor(segment(false));
    }

    @Test
    public void timeWindowReachesTheBoxAfterTheScreenWasCoveredAndUncovered() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:51", "front");
        ActivityController<BluetDoorSettingActivity> c = start(BluetDoorSettingActivity.class, null);
        settle();
        // A dialog-themed screen (DoorAlarmDialog) over it pauses it without stopping it.
        c.pause().resume();
        settle();
        CompoundButton window = (CompoundButton) c.get().findViewById(R.id.door_alarm_time_switch);
        window.performClick();
        c.get().findViewById(R.id.start_time_edit).performClick();
        // Only the start time is changed; the wait checks 21:15 together with isOpen.
        pick(21, 15);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject set = new JSONObject(box.alarmSegment);
                return set.getBoolean("isOpen") && set.getInt("startHour") == 21 && set.getInt("startMinutes") == 15;
            }
        });
        // Switching off is checked in the app's in-memory alarm status rather than on the box.
        window.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // closed again, as the app keeps it for the next screen
                return TXSafeMemoryChahe.getInstance().getAlarmStatus() != null
                        && !TXSafeMemoryChahe.getInstance().getAlarmStatus().isOpen();
            }
        });
    }

    @Test
    public void alarmPhonesListAddEditDelete() throws Exception {
        ActivityController<DoorAlarmNofityUserListActivity> list = start(DoorAlarmNofityUserListActivity.class, null);
        settle();
        list.get().findViewById(R.id.door_user_list_add_btn).performClick();
        // The add button starts the add screen by intent, and submit runs that intent.
        final Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        submit(add, "张三", "13912345678", R.id.edit_door_userinfo_complete_btn);
        // The cloud keeps phones per house, keyed by number with the name as value.
        final Map<String, String> phones = safetyCloud.phones.get(CloudAccounts.of(standIns.cloud).account(account).house.id);
        assertEquals("张三", phones.get("13912345678"));
        assertEquals("1-添加报警电话结果状态，成功", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the list, as returning from the add screen does, makes it reload.
        // The reload is asynchronous, hence the wait for one row.
        list.pause().resume();
        final ListView rows = (ListView) list.get().findViewById(R.id.door_user_selected_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getCount() == 1;
            }
        });
        // Clicks row 0 with a freshly built view, opening the edit screen in update mode.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("action_update_alarm_notify_user", edit.getStringExtra("isAddOrEdit"));
        // Only the name changes; the number stays the key, so the entry is replaced, not added.
        submit(edit, "李四", null, R.id.edit_door_userinfo_complete_btn);
        assertEquals("李四", phones.get("13912345678"));
        // Delete must remove the last entry, leaving the house's map empty.
        submit(edit, null, null, R.id.door_btn_del_user);
        assertTrue(phones.isEmpty());
    }

    /** Fills the add/edit screen (null keeps a field) and presses a button; waits until it closes. */
    private void submit(Intent intent, String name, String phone, int button) throws Exception {
        // Started with the given intent, so the screen opens in add or edit mode.
        final DoorAlarmNotifyAddNewUserActivity a = start(DoorAlarmNotifyAddNewUserActivity.class, intent).get();
        if (name != null) {
            ((EditText) a.findViewById(R.id.door_alarm_user_name_edit)).setText(name);
        }
        if (phone != null) {
            ((EditText) a.findViewById(R.id.door_alarm_phone_edit)).setText(phone);
        }
        // The screen closes itself after a successful submit, so isFinishing marks the end of the
        // work.
        a.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }
}
