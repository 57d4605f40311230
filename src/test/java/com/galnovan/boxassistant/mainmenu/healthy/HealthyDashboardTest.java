/*
 * Checks the Healthy tab against weather and family data that is set up before the fragment is
 * attached. The first test feeds a weather record to the local server, a geocoded place and a last
 * known network fix. It also adds a bound member with one scale result to the inherited alice's
 * family list, then hosts HealthyFragment and reads the weather fields and the expandable list.
 * The second test attaches and removes the fragment first, then delivers a member's result through
 * BTCommunicateManager's protocol entry and checks that it still lands in that member's data.
 */
package com.galnovan.boxassistant.mainmenu.healthy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.mainmenu.Account;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cloud.ShadowCityGeocoder;
import stubs.cloud.StandInCloud;
import stubs.cloud.WeatherServer;

/** The Healthy tab shows the weather of the phone's city and each family member's latest weight with its badge. */
@Config(shadows = ShadowCityGeocoder.class)
public class HealthyDashboardTest extends HealthyTestBase {

    @Test
    public void weatherOfTheCityAndMembersLatestResults() throws Exception {
        // Weather is served from a StandInCloud on port 80; the finally block stops it whatever
        // the asserts do.
        StandInCloud http80 = new StandInCloud(80).start();
        try {
            // Temperature 27 and humidity 65 come back as ":27℃" and ":65%", and the two texts
            // "多云" and "良" are joined by one space in the air-quality field.
            WeatherServer.serve(http80).set("深圳", "多云", 27, 65, "良");
            // The geocoder gives "深圳市" here, while the city field is expected to end in "深圳",
            // without the trailing 市.
            ShadowCityGeocoder.place(22.54, 114.06, "深圳市");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(22.55);
            fix.setLongitude(114.05);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
            Account bob = new Account();
            bob.role = 2;
            bob.roleName = "bob";
            bob.bBinded = true;
            ScaleResult r = new ScaleResult();
            r.setWeight(80.5f);
            r.setScaleTime("2024-05-01 08:00:00");
            // One result of 80.5 kg with badge "1"; the list shows it as 161.0斤, since 80.5 × 2 =
            // 161.0, and keeps the badge as it is.
            r.badgeContent = "1";
            bob.weightDataList.add(r);
            alice.famillyList.add(bob);

            FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // executePendingTransactions runs the add at once, so the fragment's view exists
            // before the waits below.
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HealthyFragment()).commit();
            a.getSupportFragmentManager().executePendingTransactions();
            assertTrue(waitText(a, R.id.temperature, ":27℃"));
            assertTrue(text(a, R.id.humidity).endsWith(":65%"));
            assertEquals("多云 良", text(a, R.id.air_quality));
            assertTrue(text(a, R.id.city_name).endsWith("深圳"));
            ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.info_list)).getExpandableListAdapter();
            // Two groups, with bob in group 1; group 0 has no result, so its weight row carries
            // the title 暂无数据.
            assertEquals(2, list.getGroupCount());
            // Child 1 of a group is its weight row.
            HealthyData bobWeight = (HealthyData) list.getChild(1, 1);
            assertEquals("体重:161.0斤", bobWeight.content);
            assertEquals("1", bobWeight.badgeContent);
            assertEquals("暂无数据", ((HealthyData) list.getChild(0, 1)).title);
        } finally {
            http80.stop();
        }
    }

    @Test
    public void memberResultArrivingAfterTheTabIsClosedIsKept() throws Exception {
        Account carol = new Account();
        carol.role = 3;
        carol.bBinded = true;
        // genId 3 in the message below matches carol's role 3.
        alice.famillyList.add(carol);
        try {
            FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            HealthyFragment f = new HealthyFragment();
            a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
            a.getSupportFragmentManager().executePendingTransactions();
            // The fragment is gone before the result arrives: the result must be stored without
            // the tab.
            a.getSupportFragmentManager().beginTransaction().remove(f).commit();
            a.getSupportFragmentManager().executePendingTransactions();
            // carol's phone shares a result; the account's messaging hands it to the scale module
            String infos = "{\"height\":1600,\"weight\":555,\"bmi\":217,\"water\":0,\"bone\":0,\"muscle\":0,"
                    + "\"visceralFat\":0,\"fat\":0,\"calorie\":0,\"bodyAge\":0}";
            // infos travels as a JSON string inside the message; weight 555 is in tenths and is
            // read back as 55.5.
            JSONObject sent = new JSONObject().put("genId", 3).put("genTime", "2024-05-01 08:00:00").put("infos", infos);
            BTCommunicateManager.getInstance().OnProtocolCome(null, "send_result_to_friends:" + sent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(55.5f, carol.weightDataList.get(0).getWeight(), 0.01f);
        } finally {
            // carol is removed even on failure, so the extra member does not stay in alice's list.
            alice.famillyList.remove(carol);
        }
    }
}
