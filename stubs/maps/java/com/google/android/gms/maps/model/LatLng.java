package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (see com.google.android.gms.maps.SupportMapFragment): a point
 * in degrees, latitude held to [-90, 90] and longitude wrapped into [-180, 180).
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}
}
