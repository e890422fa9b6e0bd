package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.SupportMapFragment): a marker
 * kept on its map until it is removed.
 */
public final class Marker {
	private final List<Marker> map;
	final MarkerOptions options;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.remove(this);
	}
}
