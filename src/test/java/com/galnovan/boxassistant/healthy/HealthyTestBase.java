package com.galnovan.boxassistant.healthy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;
import stubs.ble.BlePeripheral;
import stubs.cloud.CloudAccounts;

/** A phone with Bluetooth LE on, stand-ins up, "alice" signed in (role 1, 170 cm, born 1990), helpers; one BLE job per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class HealthyTestBase {
    protected StandIns standIns;
    protected Account alice;
    /**
     * Set by subclasses; left null, it is skipped in stopStandIns.
     */
    protected BlePeripheral device;

    @Before
    public void startStandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the feature flag and the enabled adapter are set, so app code that checks BLE
        // availability goes on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        standIns = StandIns.start();
        CloudAccounts.of(standIns.cloud).addAccount("alice", "secret1", "13800000000");
        // Login runs on its own thread. An exception there ends only that thread, not the test,
        // and join waits at most 5 s.
        Thread t = new Thread() {
            public void run() {
                try {
                    CloudCommunicateManager.getInstance().login("alice", "secret1");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        t.join(5000);
        // Overwriting the account the manager holds means every test sees role 1, 170 cm and the
        // same birthday, whatever the login returned.
        alice = UserAccountManager.getInstance().getAccount();
        alice.role = 1;
        alice.roleName = "alice";
        alice.nickName = "Alice";
        alice.height = 170;
        alice.birthday = "1990-01-01";
    }

    @After
    public void stopStandIns() {
        if (device != null) {
            device.shutdown();
        }
        standIns.stop();
    }

    /** Runs the main looper (10 ms of its clock a step) until c holds (at most 15 s, as a loaded machine needs). */
    public static boolean waitFor(Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            // Each step moves the looper clock 10 ms and runs tasks due by then. A task posted 500
            // ms ahead runs after 50 steps, and the sleep below gives worker threads real time in
            // between.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (c.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    protected static boolean waitText(final Activity a, final int id, final String part) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // This is a substring match, and the view at id must be a TextView.
                return text(a, id).contains(part);
            }
        });
    }

    /** Acts as Android for a bound service: creates it once and hands its binder to bindService callers. */
    public static <T extends Service> T bindable(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        // The service is only created; onStartCommand never runs.
        T service = Robolectric.buildService(cls, intent).create().get();
        // Later bindService calls for this class receive this instance's binder; a second call
        // builds a new service and replaces the registration.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Whether a visible text view under the activity's window shows exactly s. */
    protected static boolean shows(Activity a, String s) {
        return shows(a.getWindow().getDecorView(), s);
    }

    private static boolean shows(View v, String s) {
        // isShown also needs every ancestor to be visible, so text inside hidden containers does
        // not count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(s)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static String text(Activity a, int id) {
        // This throws if no view has the id or if the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
