package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLngBounds (see com.google.android.gms.maps.SupportMapFragment):
 * only its Builder, which widens a box over the points it is given.
 */
public final class LatLngBounds {
	public static final class Builder {
		private double south = 90, west = 180, north = -90, east = -180;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}
	}
}
