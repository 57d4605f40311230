package com.galnovan.boxassistant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.mainmenu.my.InputSmsActivity;
import com.galnovan.boxassistant.mainmenu.my.ModifyAccountPassword;
import com.galnovan.boxassistant.mainmenu.my.ModifyAccountPhone;
import com.galnovan.boxassistant.mainmenu.my.MyAccount;
import com.galnovan.boxassistant.mainmenu.my.MyFragment;
import com.galnovan.boxassistant.mainmenu.my.PersonalSettingActivity;
import com.galnovan.boxassistant.tv.BoxSession;

import java.io.File;
import java.io.FileOutputStream;
import com.galnovan.boxassistant.mainmenu.my.MyFamillyActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudAccounts;

/** The cloud account through the screens, against the stand-in cloud and box. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Static so the static helpers can reach them. up replaces both before every test.
     */
    static StandIns standIns;
    static CloudAccounts cloud;

    @Before
    public void up() throws Exception {
        standIns = StandIns.start();
        cloud = CloudAccounts.of(standIns.cloud);
        CloudCommunicateManager.getInstance().netUnavaible();
        // Sets the private static field accountmgr to null, so no account manager carries over
        // from an earlier test. setAccessible lets the write through regardless of the field's
        // access.
        java.lang.reflect.Field f = UserAccountManager.class.getDeclaredField("accountmgr");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void down() {
        if (standIns != null) {
            BoxSession.stop(standIns);
        }
    }

    /** Polls until c holds, at most 15 s (the cloud's replies come late under load). */
    static void waitFor(Callable<Boolean> c) throws Exception {
        // Checks, then sleeps 30 ms and idles the main looper, so callbacks posted from reply
        // threads run. It gives up after 15 s, and the final call decides pass or fail.
        for (long end = System.currentTimeMillis() + 15000; !c.call() && System.currentTimeMillis() < end;) {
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
        // Idles after the click, so the click's posted work has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Too short refused before any request, wrong password, then sign in and sign out. */
    @Test
    public void signInAndOut() throws Exception {
        cloud.addAccount("alice", "secret1", "13800000001");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int requests = standIns.cloud.log.size();
        // Two characters are refused with the name prompt.
        type(a, R.id.userlogin_name, "al");
        click(a, R.id.userlogin_loginbtn);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(a, R.id.userlogin_name, "alice");
        // Five characters are refused with the password prompt; the later "wrong12" and "secret1"
        // are seven and pass on to the cloud.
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
        // Goes back from the failure status to the login form so it can be filled again.
        click(a, R.id.userlogin_loginback);
        type(a, R.id.userlogin_password, "secret1");
        click(a, R.id.userlogin_loginbtn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The activity finishes once the login succeeds.
                return a.isFinishing();
            }
        });
        assertEquals("登录成功", text(a, R.id.userlogin_status));
        assertEquals("alice", CloudCommunicateManager.getInstance().currentLoginAccount());
        assertTrue(UserAccountManager.getInstance().getAccount().mBOnLine);

        // a box of alice's linked on the LAN (discovery gives it no SSID)
        standIns.box.info.put("account", "alice");
        BoxSession.connect(standIns);
        final LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A new LoginActivity logs out, finishes, and starts UserInfoActivity, which is built from
        // that intent.
        click(b, R.id.userlogin_logout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return b.isFinishing();
            }
        });
        assertNull(CloudCommunicateManager.getInstance().currentLoginAccount());
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        // the old box screen lists the box
        final ViewGroup mine = (ViewGroup) Robolectric.buildActivity(UserInfoActivity.class, next).setup().get()
                .findViewById(R.id.userinfo_boxesll);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mine.getChildCount() == 1;
            }
        });
        // The box linked above shows under its stb_name.
        assertTrue(Screens.texts(mine).contains(standIns.box.info.get("stb_name")));
    }

    static String popupText() {
        // Some refusals show in a popup window rather than the status text; this reads that
        // popup's message.
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.checkcode_info)).getText().toString();
    }

    static void waitText(final Activity a, final int id, final String prefix) throws Exception {
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(a, id).startsWith(prefix);
                }
            });
        } catch (AssertionError e) {
            // Rethrows with the view's current text, so a failure shows what was there instead of
            // only "timed out".
            throw new AssertionError(text(a, id));
        }
    }

    static void waitLogin(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(CloudCommunicateManager.getInstance().currentLoginAccount());
            }
        });
    }

    static void waitCode(final String phone) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.smsCodes().containsKey(phone);
            }
        });
    }

    static LoginActivity register(String name, String phone) {
        return register(name, phone, "pass123", name + "@mail.example");
    }

    static LoginActivity register(String name, String phone, String pass, String email) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.userlogin_register);
        type(a, R.id.userlogin_account, name);
        type(a, R.id.userlogin_regpass, pass);
        type(a, R.id.userlogin_phoneno, phone);
        type(a, R.id.userlogin_email, email);
        click(a, R.id.userlogin_regaction);
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(R.id.register_confirm).performClick();
        return a;
    }

    /** SMS code for a phone, a wrong code, the right one, registered and signed in. */
    @Test
    public void registerWithSmsCode() throws Exception {
        LoginActivity a = register("bob", "13900000002");
        waitCode("13900000002");
        waitText(a, R.id.userlogin_checkcode_countdown, "接收短信");
        // Any wrong code gets the code-error status before the real one is entered.
        type(a, R.id.userlogin_checkcode, "x00000");
        click(a, R.id.userlogin_summit);
        waitText(a, R.id.userlogin_status, "注册失败");
        assertEquals("注册失败: 验证码错误", text(a, R.id.userlogin_status));
        type(a, R.id.userlogin_checkcode, cloud.smsCodes().get("13900000002"));
        click(a, R.id.userlogin_summit);
        waitText(a, R.id.userlogin_status, "注册成功");
        // A successful registration also signs the account in.
        waitLogin("bob");
        assertEquals("bob@mail.example", cloud.account("bob").email);
    }

    /** Registering on a small screen: the check-code step shows its own fields, and the sign-in form is gone. */
    @Test
    public void registerCheckCodeStepShowsItsFields() throws Exception {
        LoginActivity a = register("bob", "13900000002");
        waitText(a, R.id.userlogin_checkcode_countdown, "接收短信");
        for (int id : new int[] {R.id.userlogin_checkcode_phoneno, R.id.userlogin_checkcode, R.id.userlogin_summit}) {
            View v = a.findViewById(id);
            // Shown and of nonzero size, so a view that is visible but laid out at zero size still
            // fails.
            assertTrue(a.getResources().getResourceEntryName(id), v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        }
        assertTrue(!a.findViewById(R.id.userlogin_name).isShown() && !a.findViewById(R.id.userlogin_account).isShown());
    }

    /** Register errors: a used phone refused at the code request, an existing account at the end. */
    @Test
    public void registerErrors() throws Exception {
        cloud.addAccount("dave", "pass123", "13900000004");
        // The phone belongs to an existing account, so the code request is refused in the popup.
        register("eve", "13900000004");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return popupText().length() > 0;
            }
        });
        assertEquals("发送验证码短信失败: 此手机号码已被注册过", popupText());
        // A new phone passes the code step, and the taken name is refused only at submit.
        LoginActivity a = register("dave", "13900000005");
        waitCode("13900000005");
        waitText(a, R.id.userlogin_checkcode_countdown, "接收短信");
        type(a, R.id.userlogin_checkcode, cloud.smsCodes().get("13900000005"));
        click(a, R.id.userlogin_summit);
        waitText(a, R.id.userlogin_status, "注册失败");
        assertEquals("注册失败: 帐号(dave)已存在", text(a, R.id.userlogin_status));
    }

    /** A phone number with a ',' (the phone keypad types one) is refused before any check code is asked for. */
    @Test
    public void registerRefusesPhoneWithComma() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int requests = standIns.cloud.log.size();
        click(a, R.id.userlogin_register);
        type(a, R.id.userlogin_account, "gina");
        type(a, R.id.userlogin_regpass, "pass123");
        type(a, R.id.userlogin_phoneno, "1,012345678");
        click(a, R.id.userlogin_regaction);
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        // No confirm dialog and no request, so the comma is caught before anything is sent.
        assertNull(a.getFragmentManager().findFragmentByTag("dialog"));
        assertEquals(requests, standIns.cloud.log.size());
    }

    static LoginActivity reset(String name, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.userlogin_findpasswd);
        type(a, R.id.userlogin_reset_account, name);
        type(a, R.id.userlogin_newpass, pass);
        click(a, R.id.userlogin_resetpassword_nextbutton);
        return a;
    }

    /** Reset a forgotten password by SMS code, then signed in with the new one. */
    @Test
    public void resetPasswordBySms() throws Exception {
        cloud.addAccount("carol", "oldpass1", "13700000003");
        LoginActivity a = reset("carol", "newpass1");
        // The code goes to the phone stored for the account, not one that was typed.
        waitCode("13700000003");
        // the phone asks for the code (its countdown runs) once the cloud's answer is in
        waitText(a, R.id.userlogin_resetpassword_countdown, "接收短信");
        type(a, R.id.userlogin_resetpassword_checkcode, cloud.smsCodes().get("13700000003"));
        click(a, R.id.userlogin_resetpassword_summit);
        waitText(a, R.id.userlogin_status, "重置密码成功,请牢记");
        // After the reset, the account is signed in with the new password, which is also stored
        // locally.
        waitLogin("carol");
        assertEquals("newpass1", UserAccountManager.getInstance().password("carol"));
    }

    /** Reset errors: unknown user, user without phone. */
    @Test
    public void resetPasswordErrors() throws Exception {
        // An account with no phone can't get a check code.
        cloud.addAccount("frank", "pass123", null);
        reset("nobody", "newpass1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return popupText().length() > 0;
            }
        });
        assertEquals("重置密码失败: 用户名\"nobody\"不存在", popupText());
        reset("frank", "newpass1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits on the account name because the popup may still hold the unknown-user
                // message.
                return popupText().contains("frank");
            }
        });
        assertEquals("重置密码失败: \"frank\"没有绑定手机号,无法发送验证码短信", popupText());
    }

    static void waitToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Clearing stops a later wait for the same text, such as the second add, from matching
        // this toast.
        ShadowToast.reset();
    }

    static void answerDialog(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(Activity a, int pos) {
        ListView list = (ListView) a.findViewById(R.id.content_list);
        // No view is passed; the list's click listener gets the position and id 0.
        list.performItemClick(null, pos, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CloudAccounts.Member member(String account, String roleName) {
        // Searches the cloud's members by name. null means no member of that name is left.
        for (CloudAccounts.Member m : cloud.account(account).members.values()) {
            if (m.roleName.equals(roleName)) {
                return m;
            }
        }
        return null;
    }

    /** Family members listed, added, renamed, bound, deleted, unbound; admin taken over by SMS. */
    @Test
    public void family() throws Exception {
        cloud.addAccount("ivy", "pass123", "13600000007");
        CloudCommunicateManager.getInstance().login("ivy", "pass123");
        Account account = UserAccountManager.getInstance().getAccount();
        final MyFamillyActivity a = Robolectric.buildActivity(MyFamillyActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.content_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list starts with one row. Each add grows it by one, so the second add clicks
                // row 1 and the count reaches 3.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        clickRow(a, 0);
        answerDialog("Dad");
        waitToast("添加成功!");
        clickRow(a, 1);
        answerDialog("Mom");
        waitToast("添加成功!");
        assertEquals(3, list.getAdapter().getCount());
        // Builds the list's child views, so getChildAt can hand them to the long-click listener.
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Item 0 of the long-press menu renames and item 1 deletes.
        a.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0));
        answerDialog("Father");
        waitToast("修改成功!");
        assertEquals("Father", member("ivy", "Father").roleName);
        // Clicking a member's row binds it to this device. The cloud member takes the app's stamp,
        // and the local account takes its role.
        clickRow(a, 0);
        waitToast("角色绑定成功");
        assertEquals(AssistantApplication.getStampf(), member("ivy", "Father").stamp);
        assertEquals(member("ivy", "Father").role, account.role);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        a.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1));
        // A member bound to a device can't be deleted.
        assertEquals("先解除绑定的设备再进行删除", ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        a.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1));
        waitToast("删除成功!");
        assertNull(member("ivy", "Mom"));
        // Clicking the bound row again unbinds it and clears the stamp.
        clickRow(a, 0);
        waitToast("解绑成功");
        assertEquals("", member("ivy", "Father").stamp);

        clickRow(a, 0);
        waitToast("角色绑定成功");
        // Drops admin both in the cloud and locally, so the takeover has something to grant.
        member("ivy", "Father").admin = false;
        account.isAdministrator = false;
        a.findViewById(R.id.role_change_dispose).performClick();
        waitToast("验证短信已发送到13600000007");
        // The SMS goes to the account's phone, and the code is entered in InputSmsActivity.
        assertEquals(InputSmsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        InputSmsActivity sms = Robolectric.buildActivity(InputSmsActivity.class).setup().get();
        type(sms, R.id.input_sms, "x00000");
        click(sms, R.id.commit);
        waitToast("接管失败");
        type(sms, R.id.input_sms, cloud.smsCodes().get("13600000007"));
        click(sms, R.id.commit);
        waitToast("接管成功");
        assertTrue(member("ivy", "Father").admin && account.isAdministrator);
    }

    /** Family errors: a refused token shows the auth failure, an unreachable cloud the network error. */
    @Test
    public void familyErrors() throws Exception {
        cloud.addAccount("jack", "pass123", "13600000008");
        CloudCommunicateManager.getInstance().login("jack", "pass123");
        // Changing the password in the cloud after login makes the family page's request fail the
        // auth check.
        cloud.account("jack").password = "changed1";
        MyFamillyActivity a = Robolectric.buildActivity(MyFamillyActivity.class).setup().get();
        waitToast("用户鉴权失败!,请用有效用户账号登录!");
        standIns.stop();
        standIns = null;
        a.findViewById(R.id.role_change_dispose).performClick();
        waitToast("网络错误，请检查设备的网络是否正常然后再重试");
    }

    static boolean shows(View v, String text) {
        // Searches the view tree depth first for a TextView whose whole text equals text.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void waitShown(final Activity a, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(a.getWindow().getDecorView(), text);
            }
        });
    }

    static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        // Built from the started intent, so it gets any extras the opener put in.
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    /** Add the phone (a wrong password keeps none), change it, change the password, sign out. */
    @Test
    public void myAccount() throws Exception {
        cloud.addAccount("kate", "pass123", null);
        CloudCommunicateManager.getInstance().login("kate", "pass123");
        Account account = UserAccountManager.getInstance().getAccount();
        // Kept to show that the failed submit leaves the local phone as it was.
        String noPhone = account.mRegisterPhoneNum;
        MyAccount my = Robolectric.buildActivity(MyAccount.class).setup().get();
        // Row 1 opens the phone change, row 2 the password change, row 3 signs out.
        clickRow(my, 1);
        Activity add = next(my, ModifyAccountPhone.class);
        type(add, R.id.phone_num, "13500000009");
        click(add, R.id.fetch_check_code);
        waitShown(add, "短信验证码已经成功发送到13500000009手机");
        type(add, R.id.old_password, "wrong12");
        click(add, R.id.submit);
        waitShown(add, "输入的密码错误,请重新输入");
        assertEquals(noPhone, account.mRegisterPhoneNum);
        type(add, R.id.old_password, "pass123");
        type(add, R.id.check_code, cloud.smsCodes().get("13500000009"));
        click(add, R.id.submit);
        waitShown(add, "密码手机号成功!");
        assertEquals("13500000009", cloud.account("kate").phone);

        // Without this, a second code this soon would be refused as too frequent, as accountErrors
        // shows.
        cloud.smsIntervalMillis = 0;
        my = Robolectric.buildActivity(MyAccount.class).setup().get();
        clickRow(my, 1);
        Activity modify = next(my, ModifyAccountPhone.class);
        type(modify, R.id.phone_num, "13500000010");
        click(modify, R.id.fetch_check_code);
        // With a phone already on the account, the code goes to the old number, not the new one
        // typed.
        waitShown(modify, "短信验证码已经成功发送到13500000009手机");
        type(modify, R.id.check_code, cloud.smsCodes().get("13500000009"));
        click(modify, R.id.submit);
        waitShown(modify, "密码手机号成功!");
        assertEquals("13500000010", cloud.account("kate").phone);

        my = Robolectric.buildActivity(MyAccount.class).setup().get();
        clickRow(my, 2);
        Activity pass = next(my, ModifyAccountPassword.class);
        click(pass, R.id.fetch_check_code);
        waitShown(pass, "短信验证码已经成功发送到13500000010手机");
        type(pass, R.id.new_password, "newpass9");
        type(pass, R.id.check_code, cloud.smsCodes().get("13500000010"));
        click(pass, R.id.submit);
        waitShown(pass, "密码修改成功!");
        assertEquals("newpass9", cloud.account("kate").password);
        // The new password is stored locally as well as in the cloud.
        assertEquals("newpass9", UserAccountManager.getInstance().password("kate"));

        // Uses the third MyAccount instance; its row 3 signs out.
        clickRow(my, 3);
        waitShown(my, "退出成功!");
        assertNull(CloudCommunicateManager.getInstance().currentLoginAccount());
    }

    static FragmentActivity myTab() {
        // A bare FragmentActivity hosts MyFragment, so the tab can be tested on its own.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The My tab header opens login, then the family (no role), then personal settings; portrait saved and shown. */
    @Test
    public void myTabHeader() throws Exception {
        cloud.addAccount("lucy", "pass123", "13400000011");
        FragmentActivity host = myTab();
        assertEquals(host.getString(R.string.click_login_enjoy_more), text(host, R.id.login_user));
        click(host, R.id.portrait_back);
        next(host, LoginActivity.class);
        CloudCommunicateManager.getInstance().login("lucy", "pass123");
        click(host, R.id.portrait_back);
        // A signed-in account with no role is sent to the family page instead of settings.
        assertEquals("请先选择您的角色!", ShadowToast.getTextOfLatestToast());
        final Activity family = next(host, MyFamillyActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) family.findViewById(R.id.content_list)).getAdapter() != null;
            }
        });
        clickRow(family, 0);
        answerDialog("Me");
        waitToast("添加成功!");
        clickRow(family, 0);
        waitToast("角色绑定成功");
        click(host, R.id.portrait_back);
        Activity settings = next(host, PersonalSettingActivity.class);
        click(settings, R.id.personal_portrait);
        // A 300×200 PNG in the cache stands for the picked image and comes back as the picker's
        // result.
        File png = new File(settings.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        type(settings, R.id.personal_nickname, "Lucy");
        click(settings, R.id.personal_save);
        waitToast("保存成功");
        String portrait = UserAccountManager.getInstance().getAccount().portraitName;
        File saved = new File(settings.getFilesDir(), "Portrait/" + portrait);
        long size = saved.length();
        // Deletes the saved portrait, so its return after the next login has to come from the
        // cloud.
        assertTrue(size > 0 && saved.delete());

        CloudCommunicateManager.getInstance().netUnavaible();
        // Clearing the local name makes the new login bring the portrait name back as well.
        UserAccountManager.getInstance().getAccount().portraitName = null;
        CloudCommunicateManager.getInstance().login("lucy", "pass123");
        final FragmentActivity again = myTab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(again.getFilesDir(), "Portrait/" + UserAccountManager.getInstance().getAccount().portraitName).exists();
            }
        });
        assertEquals(portrait, UserAccountManager.getInstance().getAccount().portraitName);
        // The file that came back has the same name and byte size as the one saved.
        assertEquals(size, saved.length());
        assertEquals("Lucy", UserAccountManager.getInstance().getAccount().nickName);
        assertEquals("lucy(" + again.getString(R.string.logined) + ")", text(again, R.id.login_user));
    }

    static String submitRegistration(String name, String phone, String pass, String email) throws Exception {
        LoginActivity a = register(name, phone, pass, email);
        waitCode(phone);
        waitText(a, R.id.userlogin_checkcode_countdown, "接收短信");
        type(a, R.id.userlogin_checkcode, cloud.smsCodes().get(phone));
        click(a, R.id.userlogin_summit);
        // Waits for a failed registration only; a success would end in a timeout.
        waitText(a, R.id.userlogin_status, "注册失败");
        return text(a, R.id.userlogin_status);
    }

    /** The other cloud refusals, each to the message its screen gives. */
    @Test
    public void accountErrors() throws Exception {
        // The account is not activated, so login gets that message even with the right password.
        cloud.addAccount("olga", "pass123", "13100000014").activated = false;
        cloud.account("olga").email = "olga@mail.example";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userlogin_name, "olga");
        type(login, R.id.userlogin_password, "pass123");
        click(login, R.id.userlogin_loginbtn);
        waitText(login, R.id.userlogin_status, "登录失败");
        assertEquals("登录失败 ,账号没有激活", text(login, R.id.userlogin_status));

        // "aaaaaa" is refused as too simple, and an email already used by another account is
        // refused.
        assertEquals("注册失败: 密码太简单", submitRegistration("pete", "13100000015", "aaaaaa", ""));
        assertEquals("注册失败: 邮箱已被注册", submitRegistration("quin", "13100000016", "pass123", "olga@mail.example"));
        // A negative life means every code has already expired when it is checked.
        cloud.codeLifeMillis = -1;
        assertEquals("注册失败: 验证码失效,5分钟内有效", submitRegistration("rita", "13100000017", "pass123", ""));
        // A second code request for the same phone right after the last one is refused.
        register("rita", "13100000017");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return popupText().length() > 0;
            }
        });
        assertEquals("发送验证码短信失败: 刚刚已经发送了验证码,如没收到请1分钟后再试", popupText());

        cloud.account("olga").activated = true;
        // Activated but locked, so a password change with a valid code is still refused.
        cloud.account("olga").passwordLocked = true;
        CloudCommunicateManager.getInstance().login("olga", "pass123");
        Activity pass = Robolectric.buildActivity(ModifyAccountPassword.class).setup().get();
        click(pass, R.id.fetch_check_code);
        waitCode("13100000014");
        type(pass, R.id.new_password, "newpass9");
        type(pass, R.id.check_code, cloud.smsCodes().get("13100000014"));
        click(pass, R.id.submit);
        waitShown(pass, "不允许修改密码!");
    }
}
