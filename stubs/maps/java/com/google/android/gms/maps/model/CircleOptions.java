package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CircleOptions (see com.google.android.gms.maps.SupportMapFragment).
 */
public final class CircleOptions {
	LatLng center;
	double radius;
	/**
	 * Defaults to 0 here, while Google Maps defaults to opaque black.
	 */
	int strokeColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}
}
