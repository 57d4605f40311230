/*
 * Runs one lookup at a time: each getCityName call first cancels any pending request. It then
 * tries a cached location, or else registers one listener with every enabled provider plus a
 * 30-second timeout on the main looper. Whichever of a location or the timeout reaches finish
 * first wins, because finish clears pending under the same lock; the other then finds it changed
 * and does nothing. A winning location goes to resolve, which asks the Geocoder on a new thread
 * and reports the result.
 */
package com.galnovan.boxassistant.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnovan.boxassistant.AssistantApplication;

import java.util.List;
import java.util.Locale;

/**
 * Finds the phone's city: a location from the system (last known, else one fix from GPS or the
 * network provider), then its name through the Geocoder. The listener may be called on any
 * thread: status 0 with the name, 1 if the name lookup failed (network), 2 if no location.
 */
public class CityUtil {
	public interface CityListener {
		void onGetCityName(int status, String name);
	}

	public static final int STATUS_OK = 0;
	public static final int STATUS_NET_FAILED = 1;
	public static final int STATUS_GPS_FAILED = 2;
	private static final long FIX_TIMEOUT = 30000;
	/**
	 * Network comes first, so a cached network location is preferred over a GPS one.
	 */
	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	private static CityUtil instance;
	/**
	 * Location callbacks and the timeout both run on the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	private LocationListener pending;
	private Runnable timeout;

	public static synchronized CityUtil getInstance() {
		if (instance == null) {
			instance = new CityUtil();
		}
		return instance;
	}

	/**
	 * Shares its lock with finish and stopGPSmanager, so a new request cannot interleave with a
	 * location or timeout ending the old one.
	 */
	public synchronized void getCityName(final CityListener listener) {
		stopGPSmanager();
		Context ctx = AssistantApplication.appContext;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			listener.onGetCityName(STATUS_GPS_FAILED, null);
			return;
		}
		try {
			for (String p : PROVIDERS) {
				Location last = locationManager.getLastKnownLocation(p);
				if (last != null) {
					// A cached location is used however old it is, and no updates are requested.
					resolve(last, listener);
					return;
				}
			}
			final LocationListener ll = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (finish(this)) {
						resolve(location, listener);
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			boolean requested = false;
			for (String p : PROVIDERS) {
				if (locationManager.isProviderEnabled(p)) {
					// A minTime and minDistance of 0 take updates as they come; the first to
					// arrive ends the request through finish.
					locationManager.requestLocationUpdates(p, 0, 0, ll, Looper.getMainLooper());
					requested = true;
				}
			}
			if (!requested) {
				listener.onGetCityName(STATUS_GPS_FAILED, null);
				return;
			}
			// finish compares against this field, and it cannot run before this synchronized
			// method returns, so an early location still matches.
			pending = ll;
			timeout = new Runnable() {
				public void run() {
					if (finish(ll)) {
						listener.onGetCityName(STATUS_GPS_FAILED, null);
					}
				}
			};
			handler.postDelayed(timeout, FIX_TIMEOUT);
		} catch (SecurityException e) {
			stopGPSmanager();
			listener.onGetCityName(STATUS_GPS_FAILED, null);
		}
	}

	/** True if ll was the pending request, which is then stopped. */
	private synchronized boolean finish(LocationListener ll) {
		// A listener or timeout left from an earlier request no longer matches pending and is
		// ignored.
		if (pending != ll) {
			return false;
		}
		stopGPSmanager();
		return true;
	}

	private void resolve(final Location location, final CityListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String name = null;
				try {
					if (Geocoder.isPresent()) {
						// Locale.CHINA asks for Chinese place names, which the trim of a trailing
						// 市 below expects.
						List<Address> list = new Geocoder(AssistantApplication.appContext, Locale.CHINA)
								.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (list != null && !list.isEmpty()) {
							Address a = list.get(0);
							// Falls back to the administrative area when the address has no
							// locality.
							name = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
						}
					}
				} catch (Exception e) {
					name = null;
				}
				// A name of three characters ending in 市 loses that last character; a
				// one-character name is kept as is.
				if (name != null && name.length() > 1 && name.endsWith("市")) {
					name = name.substring(0, name.length() - 1);
				}
				// Any null name, whether from no Geocoder, no match or an exception, is reported
				// as status 1.
				listener.onGetCityName(name != null ? STATUS_OK : STATUS_NET_FAILED, name);
			}
		}, "CityUtil").start();
	}

	/** Stops a pending location request. */
	public synchronized void stopGPSmanager() {
		if (pending != null && locationManager != null) {
			try {
				// Errors while removing updates are swallowed, so the fields are still cleared.
				locationManager.removeUpdates(pending);
			} catch (Exception e) {
			}
		}
		pending = null;
		if (timeout != null) {
			handler.removeCallbacks(timeout);
			timeout = null;
		}
	}
}
