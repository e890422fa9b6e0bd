package com.seldalio.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

/**
 * The address search's GPS: location updates from Android's LocationManager (the GPS and network
 * providers that are on), each fix handed to the listener with its accuracy in metres.
 */
public class MapLocationHelper implements LocationListener {
	public interface LocationChangedListener {
		void onLocationChanged(double latitude, double longitude, int precision, boolean generatedFromMapCenter);
	}

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationChangedListener listener;
	private final LocationManager locationManager;
	private boolean running = false;

	public MapLocationHelper(LocationChangedListener listener) {
		this.listener = listener;
		locationManager = (LocationManager) SeldalioSharedApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts updates from every provider that is on, at SeldalioDefs' update time and distance;
	 * false when none is on or location is not allowed.
	 */
	public boolean init() {
		stop();
		try {
			for (String provider : PROVIDERS) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS,
							SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, this);
					running = true;
				}
			}
		} catch (SecurityException e) {
			LOG.e("BOOKER", "location updates refused " + e.getMessage());
			stop();
		}
		return running;
	}

	public void stop() {
		locationManager.removeUpdates(this);
		running = false;
	}

	/**
	 * Starts the updates again after stop.
	 */
	public void resume() {
		if (!running)
			init();
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void onLocationChanged(Location location) {
		LOG.i("BOOKER", "location fix " + location.getProvider() + " accuracy " + location.getAccuracy());
		listener.onLocationChanged(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy(), false);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
