package com.galnovan.boxassistant.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.ConnectionManager;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import stubs.StandIns;

/** Test helper of the TV-remote and box-app tests: the stand-ins up, the phone connected to the stand-in box over LAN. */
public class BoxSession {

	public static StandIns connect() throws Exception {
		StandIns standIns = StandIns.start();
		connect(standIns);
		return standIns;
	}

	/** The stand-in box as the phone knows a box found on the LAN. */
	public static BoxInfo lanBox(StandIns standIns) throws Exception {
		BoxInfo box = new BoxInfo();
		box.stbFrom = BoxInfo.STB_FROM_LOCAL;
		box.boxAddr = InetAddress.getByName(standIns.box.address());
		box.cmdPort = standIns.box.cmdPort();
		box.stbId = standIns.box.info.get("stb_id");
		return box;
	}

	/** Connects the phone to the running stand-in box over LAN. */
	public static void connect(StandIns standIns) throws Exception {
		ConnectionManager.getInstance().connect(lanBox(standIns));
		waitFor("connected", new Callable<Boolean>() {
			public Boolean call() {
				return ConnectionManager.getInstance().isConnected();
			}
		});
	}

	public static void stop(StandIns standIns) {
		ConnectionManager.getInstance().disconnect();
		standIns.stop();
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
