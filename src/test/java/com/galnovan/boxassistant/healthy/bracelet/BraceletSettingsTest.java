package com.galnovan.boxassistant.healthy.bracelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.db.DBHelper;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfoSetActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen edits the height and stride, sends them to the bracelet and keeps them (userinfo). */
public class BraceletSettingsTest extends BraceletTestBase {

    @Test
    public void editedPersonalInfoReachesTheBraceletAndIsKept() throws Exception {
        openSynced(0);
        Activity set = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        ListView list = (ListView) set.findViewById(R.id.userinfo_set_list);
        // Rows 0 and 2 carry height and stride, as the poll below shows; row 1 is left untouched.
        enter(list, 0, "175");
        enter(list, 2, "80");
        // The write to the bracelet happens off the test thread, so it is polled for instead of
        // being read straight after the clicks.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bracelet.height == 175 && bracelet.stride == 80;
            }
        }));
        assertEquals(1, bracelet.gender);
        assertEquals(80, bracelet.weight);
        assertEquals("已同步到手环", ShadowToast.getTextOfLatestToast());
        List<UserInfo> kept = DBHelper.getInstance(set).getUserInfoDao().queryForAll();
        // Two edits still leave one row, so each save must update the stored user info rather than
        // add another record.
        assertEquals(1, kept.size());
        assertEquals(175, kept.get(0).height);
        assertEquals(80, kept.get(0).stride);
    }

    /**
     * Clicks a list row, takes the dialog the click opened, types into its single view (which is
     * cast to EditText) and presses the positive button; idling the main looper then runs whatever
     * that click posted.
     */
    private static void enter(ListView list, int item, String value) {
        list.performItemClick(null, item, item);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(d).getView();
        edit.setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
