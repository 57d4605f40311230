package com.galnovan.boxassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.boxmanager.BoxManagerActivity;
import com.galnovan.boxassistant.feedback.OtherFeedBack;
import com.galnovan.boxassistant.feedback.SendFeedbackManager;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.bpm.BPMSearchActivity;
import com.galnovan.boxassistant.healthy.bracelet.SmartBraceletMainActivity;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.device.DeviceMatchActivity;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;
import com.galnovan.boxassistant.tv.BoxSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.StandInBpm;
import stubs.ble.StandInBracelet;
import stubs.box.HomeSafetyModule;
import stubs.box.StandInBox;

/** Issue 32 (AA): the controls a job needs on these screens have a size and lie on the screen. */
public class NamedControlsShowTest extends HealthyTestBase {

    @Test
    public void namedControlsShow() throws Exception {
        feedbackPhotos();
        boxList();
        braceletMatch();
        bpmSearch();
        lamp();
        boxManager();
    }

    /** A control with a size, wholly inside its window, that shows an image, a text or a colour. */
    private static void shows(String what, View v) {
        assertNotNull(what, v);
        assertTrue(what + " shown", v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        String where = what + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight();
        assertTrue(where, v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(where + " off the screen", at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= root.getWidth()
                && at[1] + v.getHeight() <= root.getHeight());
        assertTrue(what + " is blank", drawn(v));
    }

    private static boolean drawn(View v) {
        if (v.getBackground() != null || v instanceof ImageView && ((ImageView) v).getDrawable() != null
                || v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (((ViewGroup) v).getChildAt(i).isShown() && drawn(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Item 5: two photos attached; the row scrolls to each thumbnail and to the add button. */
    private void feedbackPhotos() throws Exception {
        // As FeedBackPicView leaves them: the image loader set up and two photos picked.
        ((AssistantApplication) RuntimeEnvironment.getApplication()).initImageLoader();
        SendFeedbackManager.getInstance().clearPicPathList();
        for (int color : new int[] {Color.RED, Color.GREEN}) {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/" + color + ".png");
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            SendFeedbackManager.getInstance().addPicPathList(f.getPath());
        }
        Activity a = Robolectric.buildActivity(OtherFeedBack.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) a.findViewById(R.id.attach_pic_list_root);
        assertEquals(3, row.getChildCount());
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            c.requestRectangleOnScreen(new Rect(0, 0, c.getWidth(), c.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            shows(i < 2 ? "photo " + i : "add_pic", c);
        }
        SendFeedbackManager.getInstance().clearPicPathList();
    }

    /** Item 6: two boxes found; both rows and their link buttons show without a scroll. */
    private void boxList() throws Exception {
        StandInBox second = new StandInBox("Kid's room", "box22345678920", "127.0.0.3", 20020).start();
        try {
            final Activity a = Robolectric.buildActivity(MyBoxActivity.class).setup().get();
            final ExpandableListView list = (ExpandableListView) a.findViewById(R.id.my_box_list);
            Screens.waitFor("two boxes found", new Callable<Boolean>() {
                public Boolean call() {
                    return list.getExpandableListAdapter().getChildrenCount(1) == 2;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            List<View> links = new ArrayList<View>();
            for (int i = 0; i < list.getChildCount(); i++) {
                View link = list.getChildAt(i).findViewById(R.id.link_btn);
                if (link != null && link.isShown()) {
                    links.add(link);
                }
            }
            assertEquals("rows with a link button", 2, links.size());
            for (View link : links) {
                shows("link_btn", link);
            }
        } finally {
            ConnectionManager.getInstance().removeBoxes();
            second.stop();
        }
    }

    /** Item 7: the bracelet found while matching, in a row the screen's width. */
    private void braceletMatch() throws Exception {
        StandInBracelet bracelet = new StandInBracelet("D0:11:22:33:44:66", 60);
        device = bracelet.advertise();
        bindable(BLEServer.class);
        Robolectric.buildActivity(SmartBraceletMainActivity.class).setup();
        final Intent[] match = new Intent[1];
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                match[0] = i != null && i.getComponent().getClassName().equals(DeviceMatchActivity.class.getName()) ? i : match[0];
                return match[0] != null;
            }
        }));
        Activity a = Robolectric.buildActivity(DeviceMatchActivity.class, match[0]).setup().get();
        View row = firstRow(a, R.id.device_list);
        for (int id : new int[] {R.id.signal_pic, R.id.rssi_data, R.id.name, R.id.mac}) {
            shows(a.getResources().getResourceEntryName(id), row.findViewById(id));
        }
        beside(row.findViewById(R.id.rssi_data), row.findViewById(R.id.name));
        device.shutdown();
        device = null;
        a.finish();
    }

    /** Item 7: the meter found by the blood-pressure search, in a row the screen's width. */
    private void bpmSearch() throws Exception {
        device = new StandInBpm("E0:11:22:33:44:77", "BPM-01", 5).advertise();
        Activity a = Robolectric.buildActivity(BPMSearchActivity.class).setup().get();
        View row = firstRow(a, R.id.discovery_list);
        for (int id : new int[] {R.id.device_name, R.id.device_address, R.id.device_rssi}) {
            shows(a.getResources().getResourceEntryName(id), row.findViewById(id));
        }
        beside(row.findViewById(R.id.device_rssi), row.findViewById(R.id.device_name));
        a.finish();
    }

    private static View firstRow(Activity a, int list) throws Exception {
        final ListView l = (ListView) a.findViewById(list);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.getChildCount() > 0;
            }
        }));
        return l.getChildAt(0);
    }

    /** The signal on the name's line, clear of it. */
    private static void beside(View signal, View name) {
        int[] s = new int[2];
        int[] n = new int[2];
        signal.getLocationInWindow(s);
        name.getLocationInWindow(n);
        assertTrue("signal beside the name", s[1] < n[1] + name.getHeight() && n[1] < s[1] + signal.getHeight()
                && (s[0] >= n[0] + name.getWidth() || n[0] >= s[0] + signal.getWidth()));
    }

    /** Item 8: the lamp screen with its lamp list: the title bar on top on a dark bar, the scan control with its word. */
    private void lamp() throws Exception {
        HomeSafetyModule.of(standIns.box).addLamp("11:22:33:44:55:66", "desk");
        BoxSession.connect(standIns);
        final Activity a = Robolectric.buildActivity(BlueLightMainActivity.class).setup().get();
        Screens.waitFor("lamp list", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) a.findViewById(R.id.lv_devicelist_view)).getChildCount() == 1;
            }
        });
        View bar = a.findViewById(R.id.bluelight_title_bar);
        shows("bluelight_title_bar", bar);
        shows("tv_start_scan", a.findViewById(R.id.tv_start_scan));
        int[] b = new int[2];
        int[] l = new int[2];
        bar.getLocationInWindow(b);
        a.findViewById(R.id.lv_devicelist_view).getLocationInWindow(l);
        assertTrue("title bar above the list", b[1] + bar.getHeight() <= l[1]);
        assertTrue("title bar colour", bar.getBackground() instanceof ColorDrawable);
        int c = ((ColorDrawable) bar.getBackground()).getColor();
        assertTrue("dark title bar", Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000);
        a.finish();
        ConnectionManager.getInstance().disconnect();
    }

    /** Item 9: the box manager's back button and the unlock password's label. */
    private void boxManager() throws Exception {
        BoxSession.connect(standIns);
        Activity a = Robolectric.buildActivity(BoxManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shows("back", a.findViewById(R.id.back));
        shows("boxmanager_passll", a.findViewById(R.id.boxmanager_passll));
        a.finish();
        ConnectionManager.getInstance().disconnect();
    }
}
