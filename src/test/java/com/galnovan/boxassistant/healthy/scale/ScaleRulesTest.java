/*
 * Checks scale logic without BLE. Raw packets are pushed into BTScaleDevice's private parser by
 * reflection and the listener callbacks are recorded. A cloud JSON reply is parsed into results,
 * and a new weight is matched to the account or a family member within ten kilograms. A body-fat
 * reading is banded by age and gender.
 */
package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.healthy.scale.utils.ScaleItemUtil;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The scale's packet parser, the cloud record parser and the "whose weight is it" rule. */
@RunWith(RobolectricTestRunner.class)
public class ScaleRulesTest {
    /**
     * Each parser callback appends its type byte in hex, plus weight/BMI/fat when a result comes
     * with it; the whole list is compared as one string.
     */
    private final List<String> events = new ArrayList<String>();

    @Test
    public void scalePacketsAreParsed() {
        BTScaleDevice scale = new BTScaleDevice();
        scale.setmScaleStatusChangedListener(new BTScaleDevice.IScaleDeviceStatusChangedListener() {
            public void onScaleConnectStatusChanged(boolean isConnect) {
            }

            public void onScaleDataCome(ScaleResult r, byte type) {
                events.add(String.format("%02X", type) + (r == null ? "" : " " + r.getWeight() + "/" + r.getBmi() + "/" + r.getFat()));
            }
        });
        // Packets are written as ints so values above 0x7F need no casts; feed narrows them to
        // bytes.
        feed(scale, 2, 0xD0, 1, 1, 0xD4, 0xAA);
        feed(scale, 2, 0xD0, 1, 0, 0xD3, 0xAA);
        feed(scale, 2, 0xD6, 3, 0x02, 0xD3, 0, 0xAA);
        // A 21-value sequence of which only the first 20 values are sent, each time followed by a
        // lone 0xAA packet; three rounds still give a single D2 event in the asserted list.
        int[] fat = { 2, 0xD2, 0x0F, 0x02, 0xD5, 0, 0xD7, 0x02, 0x28, 0, 28, 0x01, 0x91, 0x05, 0xAA, 0, 0xE3, 80, 250, 0, 0xAA };
        for (int i = 0; i < 3; i++) {
            feed(scale, java.util.Arrays.copyOf(fat, 20));
            feed(scale, 0xAA);
        }
        assertEquals("[D0, D6 72.3/0.0/0.0, D2 72.5/22.7/21.5]", events.toString());
        // The last result also carries the other body values, which are read from the same
        // packets.
        ScaleResult r = scale.getScaleResult();
        assertEquals(55.2f, r.getWater(), 0.01f);
        assertEquals(2.8f, r.getBone(), 0.01f);
        assertEquals(40.1f, r.getMuscle(), 0.01f);
        assertEquals(145f, r.getCalorie(), 0.01f);
        assertEquals(8f, r.getVisceralFat(), 0.01f);
        assertEquals(25f, r.getBodyAge(), 0.01f);
    }

    @Test
    public void cloudRecordsAreParsed() {
        BTScaleDevice scale = new BTScaleDevice();
        // infos is a JSON string nested in the row, and its numbers are integers: weight 655 reads
        // as 65.5 kg, fat 215 as 21.5 and calorie 14500 as 1450.
        String row = "{\"genId\":1,\"eqptStamp\":\"x\",\"genTime\":\"2024-05-01 08:00:00\",\"infos\":\"{\\\"weight\\\":655,"
                + "\\\"height\\\":1700,\\\"bmi\\\":227,\\\"water\\\":552,\\\"bone\\\":28,\\\"muscle\\\":401,"
                + "\\\"visceralFat\\\":80,\\\"fat\\\":215,\\\"calorie\\\":14500,\\\"bodyAge\\\":250}\"}";
        // Accepted here because results (1) matches the single row supplied.
        assertTrue(scale.parseInfo("{\"results\":1,\"rows\":[" + row + "]}"));
        ScaleResult r = scale.getmScaleResultList().get(0);
        assertEquals(65.5f, r.getWeight(), 0.01f);
        assertEquals(21.5f, r.getFat(), 0.01f);
        assertEquals(1450f, r.getCalorie(), 0.01f);
        assertEquals("2024-05-01 08:00:00", r.getScaleTime());
        // A results count that disagrees with the rows, or an empty reply, makes parseInfo return
        // false.
        assertFalse(scale.parseInfo("{\"results\":2,\"rows\":[" + row + "]}"));
        assertFalse(scale.parseInfo(""));
    }

    @Test
    public void nearestMemberWithinTenKilograms() {
        // The asserts hold only if each account is matched by its first stored weight. 62 kg is 2
        // from this account's 60; 71 kg is 11 from 60 but 4 from the member's 75; 95 kg is 35 and
        // 20 away, both beyond ten, so the result is null even though 90 is in the list.
        Account me = UserAccountManager.getInstance().getAccount();
        me.weightDataList.add(result(60f));
        me.weightDataList.add(result(90f));
        Account bob = new Account();
        bob.weightDataList.add(result(75f));
        me.famillyList.add(bob);
        BTCommunicateManager m = BTCommunicateManager.getInstance();
        assertEquals(me, m.findAccountByWeight(62f));
        assertEquals(bob, m.findAccountByWeight(71f));
        assertNull(m.findAccountByWeight(95f));
    }

    @Test
    public void fatOfAWomanInHerFortiesIsBandedAsMeasured() {
        // 41-60, female: up to 13.4 thin, 19 normal, 22.6 a little fat
        assertEquals("偏胖", ScaleItemUtil.scaleFatResult(22f, 45, (byte) 1));
        // The gender byte 1 is the female case the comment above describes, and 18 lies in the
        // normal band between 13.4 and 19.
        assertEquals("正常", ScaleItemUtil.scaleFatResult(18f, 45, (byte) 1));
    }

    private static ScaleResult result(float kg) {
        ScaleResult r = new ScaleResult();
        r.setWeight(kg);
        return r;
    }

    /**
     * parseData is private, so it is called by reflection on the ints narrowed to bytes; for
     * example 0xD0 (208) becomes the byte -48.
     */
    private static void feed(BTScaleDevice scale, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        ReflectionHelpers.callInstanceMethod(scale, "parseData", ClassParameter.from(byte[].class, b));
    }
}
