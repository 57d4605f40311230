package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ble.StandInScale;

/** Weigh in on the stand-in scale; the result is shown, kept, uploaded and loaded on the next open (the scale still connected). */
public class ScaleWeighTest extends HealthyTestBase {

    @Test
    public void weighInShowsResultSavesAndUploads() throws Exception {
        final StandInScale scale = new StandInScale("C0:11:22:33:44:55");
        device = scale.advertise();
        final Activity a = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Height 170 and an age above 30 are written to the scale by the app, so seeing
                // them means connection and setup are done.
                return scale.height == 170 && scale.age > 30;
            }
        }));
        assertEquals(a.getString(R.string.ble_connected), text(a, R.id.ble_status_lable));
        scale.weigh(58.1f, new StandInScale.Body(21.5f, 55.2f, 2.8f, 40.1f, 8f, 1450f, 25f));
        // 58.1 kg at 1.70 m: 58.1 ÷ 2.89 ≈ 20.1.
        assertTrue(waitText(a, R.id.scale_bmi_txt, "20.1"));
        assertEquals("58.1 千克", text(a, R.id.scale_weight_txt));
        View fat = a.findViewById(R.id.fat);
        assertEquals("21.5", ((TextView) fat.findViewById(R.id.pointer_value)).getText().toString());
        assertEquals(1, alice.weightDataList.size());
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIns.cloud.log.toString().contains("uploadEqptData");
            }
        }));
        // Cleared so that only the second screen's load can refill the list.
        alice.weightDataList.clear();
        final Activity b = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        assertEquals(b.getString(R.string.ble_connected), text(b, R.id.ble_status_lable));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(b, R.id.scale_weight_txt).equals("58.1 千克") && alice.weightDataList.size() == 1;
            }
        }));
        assertEquals(21.5f, alice.weightDataList.get(0).getFat(), 0.01f);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma-decimal phone: a weight-only reading's BMI is worked out here
        try {
            scale.weigh(58.3f, null);
            // 58.3 ÷ 2.89 ≈ 20.17; the expected text is 20.2 with a point even under the German
            // default locale.
            assertTrue(waitText(a, R.id.scale_bmi_txt, "20.2"));
        } finally {
            // Restored in finally, so a failure here still leaves the original default locale for
            // the tests that follow.
            Locale.setDefault(locale);
        }
    }
}
