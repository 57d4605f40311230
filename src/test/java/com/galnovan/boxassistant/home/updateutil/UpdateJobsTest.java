/*
 * Tests the self-update flow against an UpdateServer reached through standIns.cloud. The flow runs
 * as follows: a version check, an offer dialog, a download, a check of the APK's signature against
 * the installed package's certificate, and finally an ACTION_VIEW install intent for the APK. Each
 * test starts from fresh settings, clears the downloaded flag, and starts new fakes whose server
 * publishes version code 1. Dialogs and toasts are polled through Screens.waitFor because the
 * check and the download finish after the click that starts them. Tests publish higher version
 * codes to create an update, and can publish another one or replace the server partway through to
 * reach the failure branches.
 */
package com.galnovan.boxassistant.home.updateutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.mainmenu.my.MySettingActivity;
import com.galnovan.boxassistant.utils.NetSourceUtil;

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
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;
import stubs.cloud.UpdateServer;

/** The app updates itself from the stand-in update server, on start and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Created in up and stopped in down, so no served version or request log carries over between
     * tests.
     */
    StandIns standIns;
    UpdateServer updates;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        Screens.freshSettings();
        // Cleared so that a download kept by an earlier test does not turn this test's start into
        // the install prompt.
        AssistantApplication.newVersionDownloaded = false;
        standIns = StandIns.start();
        // While only code 1 named 1.0 is published for this package, the check reports that the
        // app is up to date, as the first step of updateCheckBranches expects.
        updates = UpdateServer.serve(standIns.cloud, app.getPackageName(), 1, "1.0");
        // Giving the installed package the server's certificate lets the downloaded APK pass the
        // signature check; a server created later with another key fails it.
        signedWith(updates.certificate());
    }

    @After
    public void down() {
        standIns.stop();
    }

    /** The installed app is signed with this certificate. */
    void signedWith(byte[] cert) {
        // Replaces the signatures in the PackageInfo that Robolectric keeps for this package,
        // which is what a signature comparison made through the PackageManager would read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(cert) };
    }

    /**
     * Polls until the latest alert dialog is showing with exactly this title; the install prompt
     * is matched with the empty string.
     */
    static AlertDialog dialogTitled(final String title) throws Exception {
        Screens.waitFor("dialog " + title, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs any work the button's handler posted before the test takes its
     * next step.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the latest toast is compared, so a toast that a newer one replaces between two polls is
     * never seen.
     */
    static void waitToast(final String text) throws Exception {
        Screens.waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The install intent for the downloaded APK of the given version. */
    void assertInstallStarted(int versionCode) {
        // Only the first ACTION_VIEW intent is checked: its type must be the APK MIME type and its
        // path must end in the version's file name, e.g. code 2 gives
        // .../boxassistant/boxassistant-2.apk.
        for (Intent i : Screens.started()) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                assertEquals("application/vnd.android.package-archive", i.getType());
                assertTrue(i.getData().getPath(), i.getData().getPath().endsWith("/boxassistant/boxassistant-" + versionCode + ".apk"));
                return;
            }
        }
        throw new AssertionError("no install intent");
    }

    /**
     * The 2.5 s of looper time lets work the menu posts after opening run, including the update
     * check these tests wait for.
     */
    static MainActivity startMainMenu() {
        MainActivity main = Screens.mainMenu().get();
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        return main;
    }

    /** On start: newer version offered, downloaded, verified, installed; a kept download is offered at once. */
    @Test
    public void updateOnStart() throws Exception {
        // The offer's message must contain the version name, a newline and then the release notes,
        // e.g. "新版本：1.1\n修复若干问题".
        updates.publish(2, "1.1", "修复若干问题");
        startMainMenu();
        AlertDialog offer = dialogTitled("示例智能家居更新");
        assertTrue(shadowOf(offer).getMessage().toString().contains("新版本：1.1\n修复若干问题"));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        press(dialogTitled("下载完成"), DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(2);

        // Not installed: the next start offers the APK already downloaded, without asking the server.
        long asked = updateRequests();
        // The APK was downloaded but not installed, so this start shows an untitled install
        // prompt. The request count is unchanged before and after, which shows no /app/ request
        // went to the server.
        startMainMenu();
        AlertDialog prompt = dialogTitled("");
        assertEquals("是否安装新版本?", shadowOf(prompt).getMessage().toString());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(2);
        assertEquals(asked, updateRequests());
    }

    /**
     * Counts the logged cloud requests whose line contains /app/, which these tests treat as
     * update traffic, both checks and downloads.
     */
    private long updateRequests() {
        return standIns.cloud.log.stream().filter(l -> l.contains("/app/")).count();
    }

    /**
     * Row 1 of Settings starts the version check, and the in-progress text must be shown right
     * away, before any answer arrives.
     */
    static MySettingActivity checkFromSettings() {
        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.content_list);
        shadowOf(rows).performItemClick(1);
        assertTrue(Screens.texts(settings).contains("版本检查中,请稍后..."));
        return settings;
    }

    /** A check that finds no update leaves no download receiver, and a closed main menu no network observer. */
    @Test
    public void mainMenuLeavesNoListenersBehind() throws Exception {
        // Holds the observers list object read now; the loop after destroy inspects that same
        // object.
        List<?> observers = ReflectionHelpers.getField(NetSourceUtil.getInstance(), "observers");
        ActivityController<MainActivity> main = Screens.mainMenu();
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        Screens.waitFor("update check", new Callable<Boolean>() {
            public Boolean call() {
                return updateRequests() > 0;
            }
        });
        // No newer version is published, so the finished check must not leave a download-complete
        // receiver registered.
        assertTrue(!shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // Reads the menu's receive field before destroying it; afterwards no observer entry may
        // still point at that object.
        Object receiver = ReflectionHelpers.getField(main.get(), "receive");
        main.pause().stop().destroy();
        for (Object o : observers) {
            assertTrue(ReflectionHelpers.getField(o, "observer") != receiver);
        }
    }

    /** From Settings: the same check, offer, download and install. */
    @Test
    public void updateFromSettings() throws Exception {
        // Accepting the offer must remove the in-progress text from Settings before the download
        // dialog appears.
        updates.publish(3, "1.2", "新功能");
        MySettingActivity settings = checkFromSettings();
        press(dialogTitled("示例智能家居更新"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(!Screens.texts(settings).contains("版本检查中,请稍后..."));
        press(dialogTitled("下载完成"), DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(3);
    }

    /** A download the server refuses (it published a newer version meanwhile) is reported, and the next update goes through. */
    @Test
    public void refusedDownloadDoesNotBlockTheNextUpdate() throws Exception {
        updates.publish(2, "1.1", "修复若干问题");
        startMainMenu();
        AlertDialog offer = dialogTitled("示例智能家居更新");
        // Publishing 3 while the offer for 2 is still open makes the server refuse the download of
        // 2. The failure toast shows, and a later check from Settings offers 3, downloads it and
        // installs it.
        updates.publish(3, "1.2", "新功能");
        press(offer, DialogInterface.BUTTON_POSITIVE);
        waitToast("新版星澜助手下载失败");
        checkFromSettings();
        press(dialogTitled("示例智能家居更新"), DialogInterface.BUTTON_POSITIVE);
        press(dialogTitled("下载完成"), DialogInterface.BUTTON_POSITIVE);
        assertInstallStarted(3);
    }

    /** The check's other answers: up to date, server error, no network, and an APK not signed by the app's key. */
    @Test
    public void updateCheckBranches() throws Exception {
        // With only version 1 published, the check ends in the up-to-date toast.
        checkFromSettings();
        waitToast("已是最新版本");

        // After serving another package's versions, the check for this app must show the
        // server-error text.
        UpdateServer.serve(standIns.cloud, "com.other.app", 9, "9.0");
        final MySettingActivity s2 = checkFromSettings();
        Screens.waitFor("server error", new Callable<Boolean>() {
            public Boolean call() {
                return Screens.texts(s2).contains("服务器异常");
            }
        });

        // A server signing with another key than the installed app's: its APK is refused.
        UpdateServer.serve(standIns.cloud, app.getPackageName(), 2, "1.1");
        // The APK served with another key fails the signature check, so the failure toast shows
        // and no started intent contains ACTION_VIEW.
        startMainMenu();
        press(dialogTitled("示例智能家居更新"), DialogInterface.BUTTON_POSITIVE);
        waitToast("新版星澜助手下载失败");
        assertTrue(!Screens.started().toString().contains(Intent.ACTION_VIEW));

        // With the fakes stopped, the check cannot reach the network and Settings must show the
        // network-error text.
        standIns.stop();
        final MySettingActivity s3 = checkFromSettings();
        Screens.waitFor("network error", new Callable<Boolean>() {
            public Boolean call() {
                return Screens.texts(s3).contains("网络通信错误,没有连网?");
            }
        });
    }
}
