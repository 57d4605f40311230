package com.galnovan.boxassistant.tv.advertising;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.security.DoorAlarmRunning;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;
import stubs.box.LiveModule;
import stubs.cloud.AdServer;

/** Stand-ins up with the ad server; MainActivity connects to the box as the box list does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    protected StandIns standIns;
    protected AdServer server;
    protected ActivityController<MainActivity> main;
    protected LiveModule live;

    @Before
    public void up() throws Exception {
        standIns = StandIns.start();
        server = standIns.ads;
    }

    @After
    public void down() {
        standIns.stop();
        if (live != null) {
            live.stop();
        }
    }

    protected void connect() throws Exception {
        DoorAlarmRunning.bindable();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("box found", () -> !ConnectionManager.getInstance().getDiscoveredBox().isEmpty());
        ConnectionManager.getInstance().connect(ConnectionManager.getInstance().getDiscoveredBox().get(0));
        waitFor("ads initialised", () -> NetADManager.getInstance().inited());
    }

    protected long downloads() {
        return standIns.cloud.log.stream().filter(l -> l.contains("action=downloadAdv")).count();
    }

    /** Starts live play of a channel (one public group) in TvProgramPlayActivity, as the TV list does. */
    protected ActivityController<TvProgramPlayActivity> play() throws IOException {
        // The box's live module answers get_play_url (registered only now: the box gave no channel list at connect).
        live = LiveModule.on(standIns.box);
        idle(0); // the channel list the box connection restores comes first
        ProgramGroup group = new ProgramGroup("All");
        Program prog = new Program();
        prog.setName("News");
        prog.setTsId(1);
        prog.setServiceId(101);
        group.addProgram(prog);
        ProgramManager.getInstance().addPubGroup(group);
        ProgramManager.getInstance().setCurrentPubGroup(group);
        Bundle b = new Bundle();
        b.putInt("play_type", TvProgramPlayActivity.PLAY_MODE_BY_INDEX);
        b.putInt("group_index", ProgramManager.getInstance().getPubGroups().indexOf(group));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TvProgramPlayActivity.class).putExtra("play_param", b);
        return Robolectric.buildActivity(TvProgramPlayActivity.class, i).setup();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper in 100 ms steps (at most 20 s of real time) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(what, c.getAsBoolean());
    }
}
