/*
 * Shared setup for the safety-feature tests. Before each test it resets the box's doors, lamps and
 * safe flag and clears the door-device singletons, then signs in a new cloud account and starts
 * DoorAlarmService. It connects ConnectionManager to the box only if it is not already connected.
 * Screens opened through start and the service are torn down after each test, so helpers like
 * pairedDoor and waitFor assume that setup has run.
 */
package com.galnovan.boxassistant.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmService;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.StandIns;
import stubs.box.DoorLampModule;
import stubs.cloud.CloudAccounts;
import stubs.cloud.SafetyCloud;

/** Stand-ins up once per class, a fresh account signed in and the box connected before each test. */
public abstract class SafetyTestBase {
    /**
     * Static, so the StandIns, the box module and the cloud built in the first setUp are reused by
     * later tests instead of being started again.
     */
    protected static StandIns standIns;
    protected static DoorLampModule box;
    protected static SafetyCloud safetyCloud;
    private static int accounts;
    protected String account;
    protected DoorAlarmService doorAlarmService;
    private ServiceController<DoorAlarmService> service;
    /**
     * Every controller built through start, kept so closeScreens can shut it down.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** Starts a screen as Android would (intent may be null); it is closed after the test. */
    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume so the screen is visible, as
        // when Android launches it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c;
    }

    /** Closes a screen the way leaving it does. */
    protected static void close(ActivityController<?> c) {
        // Skipped for a screen the test already destroyed itself, so no controller is driven
        // through destroy twice.
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) {
            close(c);
        }
        // Destroys the DoorAlarmService controller that signInAndConnect created for this test.
        service.destroy();
    }

    @Before
    public void signInAndConnect() throws Exception {
        // standIns is null only before the first setup, so this branch runs once and box and
        // safetyCloud come from the same StandIns.
        if (standIns == null) {
            standIns = StandIns.start();
            box = DoorLampModule.of(standIns.box);
            safetyCloud = (SafetyCloud) box.events;
        }
        // The box and the app singletons outlive a test, so doors, lamps, safe state, uploaded
        // devices and the cached status are cleared first.
        box.doors.clear();
        box.lamps.clear();
        box.safeOn = false;
        UploadDoorDeviceInfoManager.getInstance().getDevices().clear();
        TXSafeMemoryChahe.getInstance().setStatus(null);
        // Pre-increments the counter so the account name, password suffix and phone suffix all use
        // the same number.
        account = "user" + (++accounts) + "@example.com";
        CloudAccounts.of(standIns.cloud).addAccount(account, "secret" + accounts, "1380000000" + accounts);
        assertTrue(CloudCommunicateManager.getInstance().login(account, "secret" + accounts));
        startDoorAlarmService();
        final ConnectionManager cm = ConnectionManager.getInstance();
        // ConnectionManager keeps its connection between tests, so discovery and connect run only
        // when nothing is connected yet.
        if (!cm.isConnected()) {
            final ArrayList<BoxInfo> found = new ArrayList<BoxInfo>();
            // Discovery results may arrive off the test thread, so adding to found and reading it
            // both lock found.
            cm.searchForBox(new DiscoverListener() {
                public void DiscoveredBox(ArrayList<BoxInfo> boxes) {
                    synchronized (found) {
                        found.addAll(boxes);
                    }
                }
            });
            // Stops waiting as soon as a box is listed or the manager reports it is connected,
            // whichever comes first.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (found) {
                        return !found.isEmpty() || cm.isConnected();
                    }
                }
            });
            // Connects to the first box found, but only if no connection came up while waiting.
            if (!cm.isConnected()) {
                cm.connect(found.get(0));
            }
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return cm.isConnected();
                }
            });
        }
    }

    /** DoorAlarmService as AssistantApplication starts it; binding to it hands out its binder. */
    protected DoorAlarmService startDoorAlarmService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DoorAlarmService.class);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as starting the
        // service would.
        service = Robolectric.buildService(DoorAlarmService.class, intent).create().startCommand(0, 1);
        doorAlarmService = service.get();
        // Registers the service's binder with the shadow application, so app code that binds to
        // DoorAlarmService receives this instance's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), doorAlarmService.onBind(intent));
        return doorAlarmService;
    }

    /** A door sensor bonded to and connected with the box, added to the account in the cloud. */
    protected DoorLampModule.Door pairedDoor(String mac, String name) throws Exception {
        // The sensor is added to the box and marked both bonded and connected before the cloud
        // learns of it.
        DoorLampModule.Door d = box.addDoor(mac, name);
        d.bonded = d.connected = true;
        DoorDevice device = new DoorDevice();
        device.kind = 2;
        // The cloud record is keyed by the MAC, e.g. mac "AA" gives stamp "doors-AA".
        device.stamp = "doors-" + mac;
        device.name = name;
        final int[] status = { 0 };
        // Adds the device under the signed-in account with a fixed box id, and the listener copies
        // the reported status into a one-element array the callback can write to.
        CloudCommunicateManager.getInstance().addDevice(UserAccountManager.getInstance().getAccount(), device,
                "stb-12345678910", new RemoteProcessListener() {
                    public void onProcessStatus(int type, int auth, int s, Object result) {
                        status[0] = s;
                    }
                });
        // Waits until the listener has reported status 1; waitFor fails the test after 15 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status[0] == 1;
            }
        });
        return d;
    }

    /** Runs the main looper and waits (bounded) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline 15000 ms from now, measured in wall-clock time rather than looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs posted main-looper work before each check, so callbacks posted to the main
            // thread can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked only after the condition fails, so a condition that becomes true on the last
            // pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the phone and the stand-ins exchange what is under way, running the main looper meanwhile. */
    protected static void settle() throws Exception {
        // Ten rounds of a 20 ms real sleep plus 100 ms of looper time, about 200 ms of wall time
        // and 1000 ms of main-looper time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }
}
