/*
 * Stand-in for the phone's geocoding backend (android.location.Geocoder under Robolectric): it keeps
 * the places a run registers (a point and its city) and answers getFromLocation with the nearest one
 * within 0.5 degrees, as a geocoder resolves a GPS fix to its locality. Use with @Config(shadows=...).
 */
package stubs.cloud;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowCityGeocoder {
    private static final List<Address> PLACES = new CopyOnWriteArrayList<Address>();

    public static void place(double lat, double lon, String city) {
        Address a = new Address(Locale.CHINA);
        a.setLatitude(lat);
        a.setLongitude(lon);
        a.setLocality(city);
        PLACES.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        List<Address> out = new ArrayList<Address>();
        for (Address a : PLACES) {
            if (out.size() < max && Math.abs(a.getLatitude() - lat) < 0.5 && Math.abs(a.getLongitude() - lon) < 0.5) {
                out.add(a);
            }
        }
        return out;
    }
}
