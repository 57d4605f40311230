package com.galnovan.boxassistant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudAccounts;

/** Area D jobs (cloud account) through the screens, against the stand-in cloud and box. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static StandIns standIns;
    static CloudAccounts cloud;

    @Before
    public void up() throws Exception {
        if (standIns == null) {
            standIns = StandIns.start();
            cloud = CloudAccounts.of(standIns.cloud);
        }
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100 && !c.call(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", c.call());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 1: too short refused before any request, wrong password, then sign in and sign out. */
    @Test
    public void signInAndOut() throws Exception {
        cloud.addAccount("alice", "secret1", "13800000001");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int requests = standIns.cloud.log.size();
        type(a, R.id.userlogin_name, "al");
        click(a, R.id.userlogin_loginbtn);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(a, R.id.userlogin_name, "alice");
        type(a, R.id.userlogin_password, "short");
        click(a, R.id.userlogin_loginbtn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, standIns.cloud.log.size());
        type(a, R.id.userlogin_password, "wrong12");
        click(a, R.id.userlogin_loginbtn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.userlogin_status).startsWith("登录失败");
            }
        });
        assertEquals("登录失败, 用户名或密码错误", text(a, R.id.userlogin_status));
        click(a, R.id.userlogin_loginback);
        type(a, R.id.userlogin_password, "secret1");
        click(a, R.id.userlogin_loginbtn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals("登录成功", text(a, R.id.userlogin_status));
        assertEquals("alice", CloudCommunicateManager.getInstance().currentLoginAccount());
        assertTrue(UserAccountManager.getInstance().getAccount().mBOnLine);

        final LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(b, R.id.userlogin_logout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b.isFinishing();
            }
        });
        assertNull(CloudCommunicateManager.getInstance().currentLoginAccount());
        assertEquals(UserInfoActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}
