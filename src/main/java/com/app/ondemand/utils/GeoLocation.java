/*
 * Keeps one process-wide GeoLocation that, on first use, subscribes to GPS updates at most every
 * five minutes and every meter of movement. On request it hands out the GPS provider's last known
 * fix. The registered listener ignores every callback; its registration is what asks the provider
 * for the fixes that updateLocation later reads.
 */
package com.app.ondemand.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GeoLocation {
	private static GeoLocation sGeoLocation;

	private static String TAG = GeoLocation.class.getSimpleName();

	// Minimum distance (meters) to update the current location
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;

	// Minimum time (milliseconds) between updates
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000 * 60 * 5;

	protected LocationManager locationManager;

	/**
	 * Only the first context supplies the LocationManager and registers the one GPS listener;
	 * later calls reuse both.
	 */
	public static GeoLocation getInstance(Context context) {
		if (sGeoLocation == null) {
			sGeoLocation = new GeoLocation();
			sGeoLocation.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			sGeoLocation.initLocationManager();
		}

		return sGeoLocation;
	}


	private void initLocationManager() {
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				MINIMUM_TIME_BETWEEN_UPDATES,
				MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
				new MyLocationListener()
		);
	}

	/**
	 * Every callback is empty; fixes are read back through getLastKnownLocation instead.
	 */
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	}

	/**
	 * Returns the provider's cached fix without waiting for a new one, so the result is null when
	 * GPS has produced no fix yet.
	 */
	public Location updateLocation() {
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
