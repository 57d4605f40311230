/*
 * Gives each temperature-sensor test a fresh box session with a TempSensorModule on its box, a
 * cloud account "tom" that the phone is logged into, and helpers to add cloud sensors and drive
 * dialogs. Before each test it clears the mThis static field of ETDB, ETPage and ETSave by
 * reflection. It then connects, wraps the session's box and cloud, registers the account and logs
 * in, in that order, because the login uses the credentials just added. After each test it clears
 * ETGlobal.mTg and stops the session. The click helpers run the main looper after each click, so
 * posted work has finished before a test checks results.
 */
package com.galnovan.boxassistant.healthy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.BoxSession;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;
import stubs.box.TempSensorModule;
import stubs.cloud.CloudAccounts;

/** Test base of the temperature-sensor and IR-remote tests: the stand-in box with temperature/IR sensors, the phone connected to it and signed in. */
public abstract class TempSensorsBase {
	protected static final String MAC1 = "AA:BB:CC:00:00:01", MAC2 = "AA:BB:CC:00:00:02", MAC3 = "AA:BB:CC:00:00:03";
	protected StandIns standIns;
	protected TempSensorModule sensors;
	protected CloudAccounts cloud;

	@Before
	public void upStandIns() throws Exception {
		// the remote store's singletons hold the previous test's application
		for (Class<?> c : new Class<?>[] {ETDB.class, ETPage.class, ETSave.class}) {
			Field f = c.getDeclaredField("mThis");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The returned StandIns holds the box and cloud that the next two lines wrap; sensors and
		// cloud both depend on it.
		standIns = BoxSession.connect();
		sensors = TempSensorModule.on(standIns.box);
		cloud = CloudAccounts.of(standIns.cloud);
		cloud.addAccount("tom", "secret88", "13800000000");
		CloudCommunicateManager.getInstance().login("tom", "secret88");
	}

	@After
	public void downStandIns() throws Exception {
		// Clears this static before the session stops, so the next test does not start with this
		// test's value in ETGlobal.mTg.
		ETGlobal.mTg = null;
		BoxSession.stop(standIns);
	}

	/** A tctb sensor of tom's in the cloud, bound under this box. */
	protected void cloudAdd(String mac, String name) throws Exception {
		cloudAdd("tom", mac, name);
	}

	/**
	 * Builds the addEqpt request for the local cloud on port 9999, using the account's password as
	 * token. The stamp is "tctb-" plus the MAC without colons, so "AA:BB:CC:00:00:01" gives
	 * "tctb-AABBCC000001". The master stamp is "stb-" plus the boxNum of the current connection
	 * target, so a target must be connected first.
	 */
	protected void cloudAdd(String account, String mac, String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/memberAction.do?method=addEqpt"
				+ "&uname=" + account + "&token=" + cloud.account(account).password + "&kind=2&toID=0&eqptType=tctb&stamp=tctb-" + mac.replace(":", "") + "&name="
				+ name + "&masterStamp=stb-" + ConnectionManager.getInstance().getTarget().boxNum).openConnection();
		c.setRequestMethod("POST");
		// Reading a header makes HttpURLConnection send the request; a status header of "1" means
		// the cloud accepted the sensor.
		assertEquals("1", c.getHeaderField("status"));
	}

	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		BoxSession.waitFor(what, condition);
	}

	protected static void idle() {
		// Runs every task queued on the main looper, so UI callbacks posted by a click have run
		// when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialog() {
		// Returns the most recently shown AlertDialog; older dialogs cannot be reached through it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a view of the latest dialog. */
	protected static void clickInDialog(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}
}
