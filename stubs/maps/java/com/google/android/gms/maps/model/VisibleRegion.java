package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion (see com.google.android.gms.maps.SupportMapFragment):
 * the top-left (farLeft) and bottom-right (nearRight) corners of the map area.
 */
public final class VisibleRegion {
	public final LatLng farLeft;
	public final LatLng nearRight;

	public VisibleRegion(LatLng farLeft, LatLng nearRight) {
		this.farLeft = farLeft;
		this.nearRight = nearRight;
	}
}
