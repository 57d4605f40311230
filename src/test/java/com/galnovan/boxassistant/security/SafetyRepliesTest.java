/*
 * Checks the replies that the security screens and managers depend on. These include a refused arm
 * request, the door-module right shared between handlers, and a status reply that fills
 * TXSafeMemoryChahe. They also cover manage-screen failures from the box and the cloud,
 * alarm-phone replies and cloud event parsing. Replies are injected either by passing
 * HomeSafetyCommandHandler.OnProtocolCome a prefix, a colon and a JSON body, or by changing box
 * and cloud state before a screen starts. Event parsing is checked on both
 * SmartSafetyEventsManager, which yields a list, and DoorDevice, which groups events by day.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SmartSafetyEventsManager;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BLuetDoorListActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetManageDoorSenorActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.ISendToServerResponseListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorAlarmPhoneManager;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BluetoothLampActionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudAccounts;

/** The replies the security jobs rest on: box replies and their failures, cloud failures, event parsing. */
@RunWith(RobolectricTestRunner.class)
public class SafetyRepliesTest extends SafetyTestBase {

    /**
     * A module-request reply reporting success. Feeding it to the command handler grants the
     * door-module right.
     */
    private static final String GRANTED = "request_home_safety_module_result:{\"action_result\":\"action_success\"}";

    @Test
    public void safeModeRefusedWithoutAConnectedSensorRevertsTheSwitch() throws Exception {
        // The only paired sensor is disconnected, so the box refuses to arm.
        pairedDoor("AA:BB:CC:DD:EE:70", "front").connected = false;
        final MainActivity main = start(MainActivity.class, null).get();
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(4).performClick();
        final CompoundButton sw = (CompoundButton) main.findViewById(R.id.safe_home_alarm_system_swtich);
        // The user taps once the screen shows the box's status (the cache is filled before the screen takes it in).
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the switch is enabled and the screen shows the expected
                // status failure text.
                return sw.isEnabled() && Screens.texts(main).contains("获取安防模式失败");
            }
        });
        // The tap checks the switch at once. The refusal then unchecks it, and after settle it is
        // still off and the box is not armed.
        sw.performClick();
        assertTrue(sw.isChecked());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !sw.isChecked();
            }
        });
        settle();
        assertFalse(sw.isChecked());
        assertFalse(box.safeOn);
    }

    @Test
    public void theSharedModuleReplyReachesTheLastRequesterAndAReleaseDropsTheRight() throws Exception {
        // Without the box, only the reply given here grants the right (a late box reply would re-grant it).
        com.galnovan.boxassistant.home.ConnectionManager.getInstance().disconnect();
        // Releasing first starts from no right, whatever state the singleton held before.
        BluetoothSafeSystemActionHandler safe = BluetoothSafeSystemActionHandler.getInstance();
        safe.releaseDoorModuleRight();
        // A lamp handler is created between the release and the request, and the granted reply
        // must still reach safe, the last requester.
        new BluetoothLampActionHandler();
        safe.requestDoorModuleRight();
        HomeSafetyCommandHandler.getInstance().OnProtocolCome(GRANTED);
        // turnOffSafeSystem returns true while the right is held and false once
        // releaseDoorModuleRight has run.
        assertTrue(safe.turnOffSafeSystem());
        safe.releaseDoorModuleRight();
        assertFalse(safe.turnOffSafeSystem());
    }

    @Test
    public void statusReplyFillsTheAlarmCache() throws Exception {
        // Creates the safe handler so it exists before the status reply arrives.
        BluetoothSafeSystemActionHandler.getInstance();
        // The segment is JSON escaped so it can sit as a string value inside the reply body.
        String segment = "{\\\"isOpen\\\":true,\\\"startHour\\\":22,\\\"startMinutes\\\":5,\\\"endHour\\\":7,\\\"endMinutes\\\":0}";
        HomeSafetyCommandHandler.getInstance().OnProtocolCome("execute_safe_system_action_result:{\"action_content\":"
                + "\"action_home_safety_system_GET_STATUS\",\"action_result\":\"action_home_safety_system_open\","
                + "\"action_set_safe_alarmtime_segment\":\"" + segment + "\",\"action_set_safe_alarmtime_length\":150}");
        TXSafeMemoryChahe cache = TXSafeMemoryChahe.getInstance();
        assertEquals("action_home_safety_system_open", cache.getStatus());
        assertEquals(22, cache.getAlarmStatus().getStartHour());
        assertEquals(5, cache.getAlarmStatus().getStartMinutes());
        // A length of 150 seconds is cached as whole minutes: 150 / 60 gives "2分", and the
        // leftover 30 seconds is dropped.
        assertEquals("2分", cache.getAlarmLength());
        HomeSafetyCommandHandler.getInstance().OnProtocolCome("execute_safe_system_action_result:{\"action_content\":"
                + "\"action_home_safety_system_GET_STATUS\",\"action_result\":\"action_home_safety_system_close\","
                + "\"action_set_safe_alarmtime_segment\":\"{}\",\"action_set_safe_alarmtime_length\":45}");
        // A closed status with an empty "{}" segment clears the alarm period to null, and a length
        // of 45 stays in seconds.
        assertNull(cache.getAlarmStatus());
        assertEquals("45秒", cache.getAlarmLength());
    }

    @Test
    public void manageScreenFailures() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:71", "front");
        // The door stays paired but is removed from the box's records, so the box cannot find it
        // when connect is tapped.
        box.doors.clear();
        final ListView list = (ListView) start(BluetManageDoorSenorActivity.class, null).get().findViewById(R.id.door_devices_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        settle();
        // The failed connect sends the user back to the search screen and shows the not-found
        // toast.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_smart_safe_door_god_connect_img).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(BLuetDoorListActivity.class.getName());
            }
        });
        assertEquals("当前机顶盒端没有搜到该设备，请重新搜索后点击连接", ShadowToast.getTextOfLatestToast());

        // With the cloud password changed and the local device map cleared, a new manage screen's
        // device query fails, and the test waits for the failure toast.
        CloudAccounts.of(standIns.cloud).account(account).password = "changed";
        com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager.getInstance().getDevices().clear();
        start(BluetManageDoorSenorActivity.class, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "查询设备失败查询设备授权失败，可能是您没有登录账号".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void alarmPhoneRepliesComeOnceWithTheServersStatus() throws Exception {
        // Statuses are added and read under the list's own lock, because waitForCount polls the
        // list while replies arrive.
        final List<Integer> got = new ArrayList<Integer>();
        ISendToServerResponseListener l = new ISendToServerResponseListener() {
            public void onSendStatus(int status, ArrayList<Object> args) {
                synchronized (got) {
                    got.add(status);
                }
            }
        };
        MAccount m = new MAccount();
        m.setMemberName("张三");
        m.setPhone("13912345678");
        // Two add requests run in sequence, and each is awaited before the next, so their statuses
        // arrive in order.
        for (int i = 0; i < 2; i++) {
            UploadDoorAlarmPhoneManager.getInstance().operateAccount("action_add_alarm_notify_user", m, l);
            waitForCount(got, i + 1);
        }
        // After the password change, the query reports 0. The expected sequence is 1 and 3 for the
        // two adds, then 0, and after settle no extra reply has been added.
        CloudAccounts.of(standIns.cloud).account(account).password = "changed";
        UploadDoorAlarmPhoneManager.getInstance().operateAccount("action_query_all_alarm_notify_user", null, l);
        waitForCount(got, 3);
        settle();
        assertEquals("[1, 3, 0]", got.toString());
    }

    /**
     * Waits until at least n statuses are recorded, reading the size under the same lock.
     */
    private static void waitForCount(final List<Integer> got, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (got) {
                    return got.size() >= n;
                }
            }
        });
    }

    @Test
    public void cloudEventRowsParse() throws Exception {
        pairedDoor("AA:BB:CC:DD:EE:72", "front");
        // The manager knows address 72 as hall, so its event takes that name. The unknown address
        // 73 keeps its eqptStamp as the name.
        DoorDevice known = new DoorDevice();
        known.setMac("AA:BB:CC:DD:EE:72");
        known.setName("hall");
        com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager.getInstance().insertDoorDevice(known);
        // Each row's infos field is itself JSON, escaped as a string.
        String row1 = "{\"eqptStamp\":\"doors-AA:BB:CC:DD:EE:72\",\"genTime\":\"2024-05-01 08:00:00\",\"infos\":"
                + "\"{\\\"mac\\\":\\\"AA:BB:CC:DD:EE:72\\\",\\\"abNormal\\\":true,\\\"eventInfo\\\":\\\"Door alarm\\\"}\"}";
        String row2 = "{\"eqptStamp\":\"doors-AA:BB:CC:DD:EE:73\",\"genTime\":\"2024-05-02 09:30:00\",\"infos\":"
                + "\"{\\\"mac\\\":\\\"AA:BB:CC:DD:EE:73\\\",\\\"eventInfo\\\":\\\"Door opened\\\"}\"}";
        // results matches the number of rows, 2 here.
        String body = "{\"results\":2,\"rows\":[" + row1 + "," + row2 + "]}";

        assertTrue(SmartSafetyEventsManager.getInstance().parseInfo(body));
        List<SafeAlarmEvent> events = SmartSafetyEventsManager.getInstance().getGroupInfo();
        assertEquals(2, events.size());
        assertEquals("hall", events.get(0).getName());
        assertTrue(events.get(0).isAbNormal());
        assertEquals("doors-AA:BB:CC:DD:EE:73", events.get(1).getName());
        assertEquals("Door opened", events.get(1).getEvent());

        DoorDevice d = new DoorDevice();
        assertTrue(d.parseInfo(body));
        assertEquals(2, d.getGroupInfo().size());
        // DoorDevice groups events by the date part of genTime, keyed as a year-month-day string.
        assertEquals("2024-05-02 09:30:00", d.getGroupInfo().get("2024-05-02").get(0).getEventDate());
        // A body that claims 3 results but carries one row fails to parse. A body with results 0
        // and no rows parses as true.
        assertFalse(d.parseInfo("{\"results\":3,\"rows\":[" + row1 + "]}"));
        assertTrue(new DoorDevice().parseInfo("{\"results\":0}"));
    }
}
