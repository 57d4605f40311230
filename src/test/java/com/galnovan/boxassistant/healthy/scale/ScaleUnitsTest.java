/*
 * Seeds one cloud record of 65.5 kg and opens the scale screen three times, choosing unit item 1
 * and then item 2 in the unit dialog between opens. Each open must show the latest weight in
 * kilograms, then in pounds rounded to 144, then in stones rounded to 10. The last screen's
 * reference button must start ScaleParamReferenceActivity, whose fat table changes when the gender
 * control is tapped. After the tap, one cell must come from the male fat table array.
 */
package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleManager;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.scale.setting.ScaleParamReferenceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudAccounts;

/** The unit chosen in settings (kg, lb, stone) is how the latest weight shows; the reference tables switch gender. */
public class ScaleUnitsTest extends HealthyTestBase {

    @Test
    public void chosenUnitIsShownAndReferenceTablesSwitchGender() throws Exception {
        BTScaleDevice scale = new BTScaleDevice();
        scale.setMac("C0:11:22:33:44:55");
        scale.stamp = "fatscale-C01122334455";
        BTScaleManager.getInstance().setmCurrentScale(scale);
        // weight 655 is in tenths, so the screen shows 65.5 kg.
        CloudAccounts.of(standIns.cloud).addDeviceData("alice", new JSONObject().put("eqptType", "fatscale")
                .put("eqptStamp", scale.stamp).put("genId", 1).put("genTime", "2024-05-01 08:00:00")
                .put("infos", "{\"weight\":655,\"height\":1700,\"bmi\":227,\"water\":0,\"bone\":0,\"muscle\":0,"
                        + "\"visceralFat\":0,\"fat\":0,\"calorie\":0,\"bodyAge\":0}"));
        Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        assertTrue(waitText(a, R.id.scale_weight_txt, "65.5 千克"));
        a.findViewById(R.id.unit_lay).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("磅", text(a, R.id.unit_text));
        // A new screen is built after each choice, so the unit shown must come from the saved
        // choice, not from the screen where it was picked.
        Activity b = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        // 65.5 kg × 2.2046 ≈ 144.4 lb, shown as 144.
        assertTrue(waitText(b, R.id.scale_weight_txt, "144 磅"));
        b.findViewById(R.id.unit_lay).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Activity c = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        // 65.5 kg ÷ 6.35 ≈ 10.3 stone, shown as 10.
        assertTrue(waitText(c, R.id.scale_weight_txt, "10 英石"));

        c.findViewById(R.id.result_reference).performClick();
        Intent ref = shadowOf(c).getNextStartedActivity();
        assertEquals(ScaleParamReferenceActivity.class.getName(), ref.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(ScaleParamReferenceActivity.class, ref).setup().get();
        String female = rows(r);
        r.findViewById(R.id.scale_info_gender).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String male = rows(r);
        // The table must have text before the tap and must change after it.
        assertTrue(female.length() > 0 && !female.equals(male));
        // Pins row 1, cell 0 to element 5 of fat_table_male, proving the tap loaded the male data.
        assertEquals(r.getResources().getStringArray(R.array.fat_table_male)[5],
                ((TextView) ((ViewGroup) ((ViewGroup) r.findViewById(R.id.fat_table)).getChildAt(1)).getChildAt(0)).getText());
    }

    /**
     * Flattens the fat table row by row, each cell's text followed by '|', so two states can be
     * compared as strings. Every child is cast, so the table must hold only ViewGroup rows of
     * TextViews.
     */
    private static String rows(Activity r) {
        StringBuilder sb = new StringBuilder();
        ViewGroup fat = (ViewGroup) r.findViewById(R.id.fat_table);
        for (int i = 0; i < fat.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) fat.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                sb.append(((TextView) row.getChildAt(j)).getText()).append('|');
            }
        }
        return sb.toString();
    }
}
