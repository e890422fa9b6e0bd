package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Circle (see com.google.android.gms.maps.SupportMapFragment): a circle
 * kept on its map until it is removed.
 */
public final class Circle {
	private final List<Circle> map;
	final CircleOptions options;

	public Circle(List<Circle> map, CircleOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.remove(this);
	}
}
