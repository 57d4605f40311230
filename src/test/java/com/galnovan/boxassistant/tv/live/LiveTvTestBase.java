package com.galnovan.boxassistant.tv.live;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.tv.BoxSession;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.security.DoorAlarmRunning;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;
import stubs.box.LiveModule;
import stubs.box.PvrModule;
import stubs.cloud.EpgServer;
import stubs.cloud.LogoServer;

/** Base of the live-TV and recording tests: the stand-ins with the box's live and pvr modules, the EPG and logo servers. */
public abstract class LiveTvTestBase {
	protected StandIns standIns;
	protected LiveModule live;
	protected PvrModule pvr;
	protected EpgServer epg;
	protected LogoServer logos;

	/** Brings the stand-ins up (box protocol e.g. "v2.0.1") and connects the phone over LAN. */
	protected void connect(String protocolVersion) throws Exception {
		standIns = StandIns.start();
		standIns.box.info.put("protocolVersion", protocolVersion);
		standIns.box.info.put("program_version", String.valueOf(System.nanoTime()));
		live = LiveModule.on(standIns.box);
		pvr = PvrModule.on(standIns.box, live);
		epg = EpgServer.on(standIns.cloud);
		logos = LogoServer.on(standIns.cloud);
		for (LiveModule.Prog p : live.progs) {
			epg.channel(p.ts, p.sid, p.name + " 新闻", p.name + " 电影", p.name + " 体育");
			logos.logo(p.ts, p.sid, p.sid * 0x10203);
		}
		BoxSession.connect(standIns);
	}

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Starts a screen as Android would (intent may be null); it is closed after the test, so it reacts to no later test. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	@After
	public void stop() {
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		if (standIns != null) {
			ConnectionManager.getInstance().disconnect();
			standIns.stop();
			if (live != null) {
				live.stop();
			}
		}
	}

	protected MainActivity activity;

	/** Starts the app's main screen on the Entertainment tab and waits for the first group's rows. */
	protected ListView startEntertainment() throws Exception {
		DoorAlarmRunning.bindable();
		activity = start(MainActivity.class, null);
		final ViewGroup groups = (ViewGroup) activity.findViewById(R.id.program_group_layout);
		waitFor("group buttons and rows", new Callable<Boolean>() {
			public Boolean call() {
				return groups.getChildCount() > 0 && rows(activity) != null && rows(activity).getChildCount() > 0;
			}
		});
		return rows(activity);
	}

	/** The Entertainment tab's list of the shown group's channels, once it has its adapter. */
	public static ListView rows(MainActivity activity) {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.prog_list_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = (ListView) pager.getChildAt(i).findViewById(R.id.prog_list_view);
			if (lv.getAdapter() != null) {
				return lv;
			}
		}
		return null;
	}

	/** The player's shown video view. */
	public static LiveVideoView video(TvProgramPlayActivity player) {
		ViewGroup preview = (ViewGroup) player.findViewById(R.id.livetv_preview_root);
		for (int i = 0; i < preview.getChildCount(); i++) {
			if (preview.getChildAt(i) instanceof LiveVideoView && preview.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (LiveVideoView) preview.getChildAt(i);
			}
		}
		return null;
	}

	/** Adds the views of a type under v to out, in drawing order. */
	protected static void find(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v)) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, out);
		}
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		BoxSession.waitFor(what, condition);
	}
}
