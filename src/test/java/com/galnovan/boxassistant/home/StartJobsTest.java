/*
 * Tests the app's launch: the start screen must finish at once and hand over either to the guide
 * or to another screen, and the guide must lead on to the main menu. Before each test the settings
 * singleton is reset by reflection, so no guide code is stored. The helpers report the screen that
 * was started, the drawable a page dot was created from, and the number of pinned shortcuts. In
 * the first test each step depends on the one before: the first launch writes the guide code that
 * the later launch reads. The second test presets that code to reach the remaining branches.
 */
package com.galnovan.boxassistant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.galnovan.boxassistant.AppService;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.guide.GuideActivity;
import com.galnovan.boxassistant.guide.GuideViewPager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.my.MySettingActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmService;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch, first through the guide, then straight to the main menu or the last screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Each test is a fresh install: the saved settings start empty. */
    @Before
    public void freshSettings() throws Exception {
        // Setting the private static field to null drops the instance an earlier test used, along
        // with the values it held, such as a guideCode that would skip the guide.
        Field f = SaveInstance.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * setup() drives create, start and resume; StartActivity must already be finishing by then.
     * getNextStartedActivity takes the intent off the queue, so each call sees only the screen its
     * own launch opened.
     */
    static String launch() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The test cannot compare drawables directly, so this returns the resource id the ImageView's
     * drawable was created from, which tells apart the two dot images.
     */
    static int dot(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the pinned shortcuts from the ShortcutManager system service, so a shortcut added
     * twice would count as two.
     */
    static int shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts().size();
    }

    /** Services started, guide on the first run (pages, dots, enter), main menu next, one shortcut. */
    @Test
    public void firstRunThroughTheGuideThenMainMenu() {
        // No screen exists yet, so these services were started during application creation; the
        // started-services queue is read in order, AppService first and DoorAlarmService second.
        assertEquals(AppService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(DoorAlarmService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The first launch goes to the guide and stores guideCode 2, which later launches read to
        // skip the guide.
        assertEquals(GuideActivity.class.getName(), launch());
        assertEquals(2, SaveInstance.getInstance().getInt("guideCode", 0));
        // Advances the main looper's clock by 5 s so that delayed work posted during launch runs,
        // including the shortcut this test then counts.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, shortcuts());

        // launch() only records the intent, so the guide is built here on its own.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuideViewPager pager = (GuideViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Moving to index 3, the last of the four pages, and idling lets the page-change handling
        // update the dots.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth dot shows one image and the first dot the other, so the highlighted dot
        // follows the current page.
        assertEquals(R.drawable.tvapp_fenpingtiao2, dot(guide, R.id.guide4));
        assertEquals(R.drawable.tvapp_fenpingtiao1, dot(guide, R.id.guide1));
        guide.findViewById(R.id.enter_btn).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // Because guideCode is now 2, this launch skips the guide, and after another 5 s there is
        // still only one shortcut, so a repeated launch does not pin a second one.
        assertEquals(MainActivity.class.getName(), launch());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(1, shortcuts());
    }

    /** The other branches: the screen last shown reopens, an unknown one falls back; Back leaves the guide. */
    @Test
    public void startReopensTheLastScreen() {
        // With the guide marked as done, currentActivity decides the target: a class that exists
        // reopens, while a name with no class behind it or null both fall back to MainActivity.
        SaveInstance.getInstance().putInt("guideCode", 2);
        AssistantApplication.currentActivity = MySettingActivity.class.getName();
        assertEquals(MySettingActivity.class.getName(), launch());
        AssistantApplication.currentActivity = "com.galnovan.boxassistant.NoSuchScreen";
        assertEquals(MainActivity.class.getName(), launch());
        AssistantApplication.currentActivity = null;
        assertEquals(MainActivity.class.getName(), launch());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Back on the guide has the same effect as the enter button: the guide finishes and the
        // main menu opens.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
