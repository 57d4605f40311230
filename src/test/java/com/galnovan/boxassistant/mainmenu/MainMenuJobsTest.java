/*
 * Tests the main menu's tabs and their lazy content, the box-connection status in its title, the
 * settings rows and the player choice, the statistics records, and the saving and sending of crash
 * reports. Each test starts from fresh settings and freshly started fakes, with the
 * UserAccountManager singleton cleared. Afterwards the box connection is dropped and the fakes are
 * stopped. Screens.started() returns the intents started so far, and the opened helper searches
 * them by class name. The tests call it with the result discarded to move past intents that are
 * already there. Timed behaviour, such as the 3 s box-list prompt and the delayed page switch, is
 * driven by advancing the main looper's clock.
 */
package com.galnovan.boxassistant.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.galnovan.boxassistant.tv.BoxSession;
import com.galnovan.boxassistant.AppService;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.CrashHandler;
import com.galnovan.boxassistant.Preferences;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.LoginActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.mainmenu.my.MySettingActivity;
import com.galnovan.boxassistant.player.TXEXO;
import com.galnovan.boxassistant.player.TXFFMPEG;
import com.galnovan.boxassistant.player.TxPlayer;
import com.galnovan.widget.SwitchButton;
import com.tencent.stat.StatService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudAccounts;
import stubs.cloud.FeedbackServer;

/** The main menu's tabs, box status, settings, statistics and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * Started in up and stopped in down, and also read by tests for their box and cloud endpoints.
     */
    StandIns standIns;

    @Before
    public void up() throws Exception {
        Screens.freshSettings();
        standIns = StandIns.start();
        CloudCommunicateManager.getInstance().netUnavaible();
        // Clearing the static accountmgr field stops an account signed in by an earlier test, as
        // in statistics, from carrying over.
        Field accounts = UserAccountManager.class.getDeclaredField("accountmgr");
        accounts.setAccessible(true);
        accounts.set(null, null);
    }

    @After
    public void down() {
        // Disconnects first, in case boxStatusInTheShell left a session open, and only then stops
        // the fakes the session used.
        ConnectionManager.getInstance().disconnect();
        standIns.stop();
    }

    /**
     * Intents with no component, such as implicit ones, are skipped; otherwise a match on the full
     * class name is enough.
     */
    static boolean opened(Class<?> screen) {
        for (Intent i : Screens.started()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Five tabs; a tab's content loads when it is shown; a result switches page; Back leaves. */
    @Test
    public void tabsLoadWhenShown() throws Exception {
        MainActivity main = Screens.mainMenu().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // Lists the five tab labels in order; the Safe tab's no-box text is not in the pager yet,
        // which shows that its page loads only when shown.
        assertEquals("[娱乐, Healthy, Shop, My, 安防]", Screens.texts(tabs).toString());
        assertFalse(Screens.texts(pager).contains("您当前没有连接机顶盒"));
        tabs.getChildAt(MainActivity.INDICATOR_SAFE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // INDICATOR_SAFE corresponds to pager item 4, the fifth tab.
        assertEquals(4, pager.getCurrentItem());
        assertTrue(Screens.texts(pager).contains("您当前没有连接机顶盒"));

        // My -> My box -> back: the box list asked to come back to the Entertainment page.
        tabs.getChildAt(MainActivity.INDICATOR_MY).performClick();
        // The result is discarded so that only intents started after this point are looked at.
        Screens.started();
        // Row 0 of the My list opens MyBoxActivity for a result. Even a RESULT_CANCELED result
        // with no data switches the pager to the Entertainment page after about 300 ms.
        shadowOf((ListView) main.findViewById(R.id.content_list)).performItemClick(0);
        Intent myBox = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MyBoxActivity.class.getName(), myBox.getComponent().getClassName());
        shadowOf(main).receiveResult(myBox, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.INDICATOR_ENTERTAINMENT, pager.getCurrentItem());

        // Back finishes the menu and clears currentActivity, which StartActivity reads to pick the
        // screen to reopen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(AssistantApplication.currentActivity);
    }

    /** On each of the five tabs every entry is an image with a size inside the layout the code listens on. */
    @Test
    public void tabEntriesShow() throws Exception {
        MainActivity main = Screens.mainMenu().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
        // For each tab, in tab order, the ids come in pairs of background container and image. The
        // image is searched for inside its container, so an image placed outside it fails as null.
        int[][] entries = {
                {R.id.remote_back, R.id.remote_img, R.id.vr_3d_back, R.id.vr_3d_img, R.id.media_share_back, R.id.media_share_img,
                        R.id.record_manager_back, R.id.record_manager_img},
                {R.id.bpm_back, R.id.bpm_img, R.id.fat_scale_back, R.id.fat_scale_img, R.id.bracelet_back, R.id.bracelet_img,
                        R.id.temperature_sensor_back, R.id.temperature_sensor_img},
                {R.id.shop_back, R.id.shop_img, R.id.social_service_back, R.id.social_service_img, R.id.information_back, R.id.information_img},
                {R.id.portrait_back, R.id.portrait},
                {R.id.door_sensor_back, R.id.door_sensor_img, R.id.phone_camer_back, R.id.phone_camer_img, R.id.blue_lamp_back, R.id.blue_lamp_img,
                        R.id.gas_alarm_back, R.id.gas_alarm_img}};
        for (int tab = 0; tab < entries.length; tab++) {
            tabs.getChildAt(tab).performClick();
            // One second of looper time lets the page that was just selected load and go through
            // layout before its images are measured.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            for (int i = 0; i < entries[tab].length; i += 2) {
                String entry = main.getResources().getResourceEntryName(entries[tab][i + 1]);
                ImageView image = (ImageView) main.findViewById(entries[tab][i]).findViewById(entries[tab][i + 1]);
                assertNotNull(entry + " in its background", image);
                assertNotNull(entry + " image", image.getDrawable());
                // A width and height greater than 0 require the view to have been laid out with
                // content, not just inflated.
                assertTrue(entry + " size", image.getWidth() > 0 && image.getHeight() > 0);
            }
        }
    }

    /** With no box linked, the Safe tab's lamp tile opens the box list. */
    @Test
    public void lampWithoutBoxOpensTheBoxList() throws Exception {
        MainActivity main = Screens.mainMenu().get();
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(MainActivity.INDICATOR_SAFE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Intents started while the menu opened are dropped, so opened sees only what the tile's
        // click started.
        Screens.started();
        main.findViewById(R.id.blue_lamp_back).performClick();
        assertTrue(opened(MyBoxActivity.class));
    }

    /**
     * Reads the shell's header title, which carries the box status.
     */
    static String title(MainActivity main) {
        return ((android.widget.TextView) main.findViewById(R.id.headTitle)).getText().toString();
    }

    /** Unconnected, the box list opens after 3 s unless touched; a connected box in the title, a dropped one. */
    @Test
    public void boxStatusInTheShell() throws Exception {
        MainActivity main = Screens.mainMenu().get();
        // With no box, the title shows the not-connected text and a box search is running. After 3
        // s with no touch, the box list opens.
        assertEquals("Tx live-未连接盒子", title(main));
        assertTrue(ConnectionManager.getInstance().isBoxSearching());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(opened(MyBoxActivity.class));

        // A second menu that receives a touch down within the 3 s must not open the box list; the
        // earlier opening was already consumed by opened.
        final MainActivity touched = Screens.mainMenu().get();
        long t = SystemClock.uptimeMillis();
        touched.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(opened(MyBoxActivity.class));

        // Connecting to the LAN box from standIns puts its name in the title, and stopping the box
        // puts the not-connected text back.
        ConnectionManager.getInstance().connect(BoxSession.lanBox(standIns));
        Screens.waitFor("title with the box", new Callable<Boolean>() {
            public Boolean call() {
                return title(touched).equals("Tx live-Living room");
            }
        });
        standIns.box.stop();
        Screens.waitFor("title without the box", new Callable<Boolean>() {
            public Boolean call() {
                return title(touched).equals("Tx live-未连接盒子");
            }
        });
    }

    /** The settings rows; the player chosen in Preferences is the one TxPlayer.Factory builds. */
    @Test
    public void settings() throws Exception {
        // There are five rows: row 0 opens Preferences, row 2 shows a toast, row 3 without a login
        // shows the sign-in text, and the negative button of row 4's dialog keeps Settings open.
        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.content_list);
        assertEquals(5, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        assertTrue(opened(Preferences.class));
        shadowOf(rows).performItemClick(2);
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        shadowOf(rows).performItemClick(3);
        assertTrue(Screens.texts(settings).contains("请先登陆账号"));
        shadowOf(rows).performItemClick(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(settings.isFinishing());

        ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class).setup();
        SwitchButton hardware = (SwitchButton) prefs.get().findViewById(R.id.pref_player_hsw);
        // The hardware switch starts checked and the factory builds TXEXO. A click stores
        // PLAYER_TXFFMPEG and the factory then builds TXFFMPEG.
        assertTrue(hardware.isChecked());
        assertTrue(TxPlayer.Factory.createPlayer(null, null, null, null, null, null, null, -1, -1) instanceof TXEXO);
        hardware.performClick();
        assertEquals(TxPlayer.PLAYER_TXFFMPEG, TxPlayer.Factory.getPreferencedPlayer());
        // The FFmpeg player is built now (its native side is the player shadow of stubs/).
        assertTrue(TxPlayer.Factory.createPlayer(null, null, null, null, null, null, null, -1, -1) instanceof TXFFMPEG);
        // Pausing and resuming reloads the switch from the stored preference, so it must stay
        // unchecked.
        prefs.pause().resume();
        assertFalse(hardware.isChecked());
    }

    /** The start initialises MTA; screens and tab pages are counted; a remembered account back online is an event. */
    @Test
    public void statistics() throws Exception {
        // The start record was already written while the application was created, before any
        // screen in this test.
        assertTrue(StatService.getRecords().contains("start YOUR_MTA_APP_KEY 2.2.0"));
        ActivityController<MainActivity> main = Screens.mainMenu();
        main.pause();
        // The records are read after pause, so they hold the resume, the ShopFragment page start
        // and the pause of this menu.
        List<String> records = StatService.getRecords();
        assertTrue(records.contains("resume " + MainActivity.class.getName()));
        assertTrue(records.contains("page start com.galnovan.boxassistant.mainmenu.shop.ShopFragment"));
        assertTrue(records.contains("pause " + MainActivity.class.getName()));

        // Signs in with an account added to the cloud fake and clears the records, so that the
        // event the new AppService logs, keyed with the account name, is the one checked.
        CloudAccounts.of(standIns.cloud).addAccount("carol", "secret9", "13800000009");
        assertTrue(CloudCommunicateManager.getInstance().login("carol", "secret9"));
        StatService.clearRecords();
        Robolectric.buildService(AppService.class).create();
        Screens.waitFor("the account event", new Callable<Boolean>() {
            public Boolean call() {
                return StatService.getRecords().contains("event account_online_stat {account_name=carol}");
            }
        });
    }

    /** An uncaught exception is saved; a failed sign-in saves its own and sends all saved reports. */
    @Test
    public void crashSavedAndReported() throws Exception {
        FeedbackServer feedback = FeedbackServer.serve(standIns.cloud);
        // The worker's uncaught exception must reach CrashHandler, which leaves exactly one file
        // in files/crash once the worker has ended.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom in a worker");
            }
        });
        worker.start();
        worker.join();
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
        assertEquals(1, dir.list().length);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.userlogin_name)).setText("nobody");
        ((android.widget.EditText) login.findViewById(R.id.userlogin_password)).setText("secret1");
        // Signing in with an unknown user fails. The test waits for the crash folder to empty,
        // which happens once the reports are sent.
        login.findViewById(R.id.userlogin_loginbtn).performClick();
        Screens.waitFor("reports sent", new Callable<Boolean>() {
            public Boolean call() {
                return dir.list().length == 0;
            }
        });
        // There are two reports, one for the worker and one for the sign-in failure, and each
        // carries proLists "4". Appending each report's files values builds the text searched for
        // both exceptions.
        assertEquals(2, feedback.reports.size());
        String all = "";
        for (FeedbackServer.Report r : feedback.reports) {
            assertEquals("4", r.json.getString("proLists"));
            all += r.files.values();
        }
        assertTrue(all.contains("boom in a worker"));
        assertTrue(all, all.contains("UsernameOrPasswordInvalidException"));
    }
}
