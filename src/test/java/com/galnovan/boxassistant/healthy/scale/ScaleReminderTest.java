/*
 * Takes a weigh-in reminder from creation to switch-off. Tapping the reminder row on the scale
 * screen starts the add screen for a result, and that intent is replayed into a real
 * ADDRemindActivity. There, repeat item 1 is chosen, the time is set two minutes ahead and the
 * reminder is saved. The test checks the toast, the reminder file, the single enabled reminder
 * ScaleAlarmManager reads back and the delay until it fires. The same reminder is then reopened
 * with repeat item 0 and saved, after which the manager must report nothing pending and a disabled
 * entry.
 */
package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TimePicker;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.scale.setting.ADDRemindActivity;
import com.galnovan.boxassistant.healthy.scale.setting.ScaleAlarmManager;
import com.galnovan.boxassistant.healthy.scale.setting.ScaleReminderInfo;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A daily weigh-in reminder is set from the settings tab, kept in remindfiles/scaleRemind.dat and armed; off disarms it. */
public class ScaleReminderTest extends HealthyTestBase {

    @Test
    public void dailyReminderIsSavedArmedAndTurnedOff() throws Exception {
        Activity scale = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        scale.findViewById(R.id.remind_lay).performClick();
        // Robolectric only records the start request, so the recorded intent is used to build the
        // screen.
        Intent add = shadowOf(scale).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(ADDRemindActivity.class, add).setup().get();
        a.findViewById(R.id.remind_repeat_lay).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Calendar at = Calendar.getInstance();
        // Setting only hour and minute drops the seconds, hence the 60000–120000 ms window below.
        // For example, at 10:00:30 the picker gets 10:02, and a reminder at 10:02:00 is 90000 ms
        // away.
        at.add(Calendar.MINUTE, 2);
        TimePicker picker = (TimePicker) a.findViewById(R.id.add_remind_timePicker);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        a.findViewById(R.id.add_remind_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("定时提醒功能已经生效", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(a.getFilesDir(), "remindfiles/scaleRemind.dat").exists());
        ScaleAlarmManager alarms = ScaleAlarmManager.getInstance();
        List<ScaleReminderInfo> kept = alarms.readAllRemind();
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).isbEnable());
        long delay = alarms.getnextTimedReminder();
        assertTrue("" + delay, delay > 60000 && delay <= 120000);

        // Moves the returned reminder to three days ago plus one hour; with a daily repeat the
        // next firing is one hour away. For example, at 12:00 the stored time becomes 13:00 three
        // days back, and 13:00 today is 3600000 ms off, checked to within 5000 ms.
        kept.get(0).setmReminderTime(System.currentTimeMillis() - 3 * 86400000L + 3600000L);
        long rearm = alarms.getnextTimedReminder();
        assertTrue("" + rearm, Math.abs(rearm - 3600000L) < 5000);

        // The reminder itself travels as the scaleRemind extra, so the second screen works on this
        // entry instead of adding a new one.
        Intent edit = new Intent(a, ADDRemindActivity.class).putExtra("scaleRemind", kept.get(0));
        Activity off = Robolectric.buildActivity(ADDRemindActivity.class, edit).setup().get();
        off.findViewById(R.id.remind_repeat_lay).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        off.findViewById(R.id.add_remind_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("定时提醒功能已经关闭", ShadowToast.getTextOfLatestToast());
        // 0 from getnextTimedReminder means no reminder is armed.
        assertEquals(0, alarms.getnextTimedReminder());
        assertTrue(!alarms.readAllRemind().get(0).isbEnable());
    }
}
