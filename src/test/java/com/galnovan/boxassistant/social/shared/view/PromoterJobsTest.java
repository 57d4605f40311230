/*
 * Runs promoter registration, login and link sharing against a PromoterServer attached to a
 * StandInCloud on port 9999. register and login fill RegistActivity's fields and press its
 * buttons. outcome then waits for either the started SocielSharedActivity or a toast and returns
 * whichever comes first. The tests check the share link and the shared content, the order table
 * after login, and the messages for each kind of refusal, including the cloud being stopped.
 */
package com.galnovan.boxassistant.social.shared.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.utils.NetSourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.PromoterServer;
import stubs.cloud.StandInCloud;

/**
 * Promoter sign-up, login and link sharing against the stand-in promoter server
 * (SharedConst's test address). The shop layout has no share control, so RegistActivity is started
 * as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoterJobsTest {
	private StandInCloud cloud;
	private PromoterServer server;

	@Before
	public void setUp() throws Exception {
		// Set before the cloud starts, so the promoter requests made in this test go to the test
		// address the cloud serves.
		System.setProperty(NetSourceUtil.TEST_PROPERTY, "true");
		cloud = new StandInCloud(9999).start();
		// Kept so tests can place orders on the server side.
		server = PromoterServer.serve(cloud);
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static RegistActivity register(String id, String phone) {
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(a, R.id.regist_et_id, id);
		type(a, R.id.regist_et_name, "Ann");
		// The same mail address fills both the e-mail and the zhifubao field.
		type(a, R.id.regist_et_phone, phone);
		type(a, R.id.regist_et_email, "ann@mail.cn");
		type(a, R.id.regist_et_zhifubao, "ann@mail.cn");
		// the agreement scrolled to and its box ticked as a user does
		View agree = a.findViewById(R.id.regist_protocol);
		// Taps 8 px inside the left padding at half the height, so the touch lands on the box; the
		// assertion after it confirms the tick took before submitting.
		Screens.tap(agree, agree.getPaddingLeft() + 8, agree.getHeight() / 2f);
		assertTrue(((CheckBox) agree).isChecked());
		a.findViewById(R.id.regist_btn_reg).performClick();
		return a;
	}

	private static RegistActivity login(String id) {
		RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(a, R.id.login_et_id, id);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	/** Waits (15 s at most) for the toast or the started screen; returns the toast text or the screen. */
	private static Object outcome() throws Exception {
		// Cleared first, so a toast from an earlier step is not taken as this step's outcome.
		ShadowToast.reset();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			// A started screen is checked before the toast, so when both appear the screen is
			// returned, and it must be SocielSharedActivity.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) {
				assertEquals(SocielSharedActivity.class.getName(), i.getComponent().getClassName());
				return Robolectric.buildActivity(SocielSharedActivity.class, i).setup().get();
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				return ShadowToast.getTextOfLatestToast();
			}
		}
		// Reached only when neither a screen nor a toast appeared within 15 s.
		throw new AssertionError("no outcome");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void signUpShareTheLinkThenLogInToSeeOrders() throws Exception {
		ShadowToast.reset();
		register("promo01", "13812345678");
		SocielSharedActivity shared = (SocielSharedActivity) outcome();
		// The expected link carries the promoter ID as its pcode parameter.
		String link = "https://www.boxvendor.example/vnum.aspx?pcode=promo01";
		assertEquals(link, text(shared, R.id.shared_link_content));
		shared.findViewById(R.id.btn_share).performClick();
		// Picks the first item of the share dialog, then idles so the share call runs before it is
		// read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		String share = ShareSDK.getShares().get(0);
		// The recorded share must hold the link as url, the link inside the text, and the image
		// path.
		assertTrue(share, share.contains("url=" + link) && share.contains("text=通过我的链接购买盒子:" + link)
				&& share.contains("imagePath=/sdcard/red.png"));

		// An order placed under promo01 before login must show in the first table row, with the
		// buyer's name in column 0 and the phone in column 1.
		server.order("promo01", "13900000001", "Bob");
		login("promo01");
		shared = (SocielSharedActivity) outcome();
		assertEquals(link, text(shared, R.id.shared_link_content));
		TableRow row = (TableRow) ((TableLayout) shared.findViewById(R.id.status_table)).getChildAt(0);
		assertEquals("Bob", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("13900000001", ((TextView) row.getChildAt(1)).getText().toString());
	}

	/** Server statuses 2 (ID taken) and 8 (no such ID), the local checks, and 12 when the server is down. */
	@Test
	public void refusalsShowTheirReasons() throws Exception {
		register("promo02", "13812345678");
		assertTrue(outcome() instanceof SocielSharedActivity);
		// Reusing promo02 with a different phone is refused with regist_failed.
		Activity a = register("promo02", "13812345679");
		assertEquals(a.getString(R.string.regist_failed), outcome());
		// A phone the app rejects as badly formatted yields phone_unformat.
		register("promo03", "15412345678");
		assertEquals(a.getString(R.string.phone_unformat), outcome());
		login("nobody");
		assertEquals(a.getString(R.string.user_not_exist), outcome());
		// An empty ID yields login_id_empty.
		login("");
		assertEquals(a.getString(R.string.login_id_empty), outcome());
		// With the cloud stopped, the login request fails and its toast is the raw "IO params
		// error".
		cloud.stop();
		login("promo02");
		assertEquals("IO params error", outcome());
	}
}
