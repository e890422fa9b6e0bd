package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (see com.google.android.gms.maps.SupportMapFragment).
 */
public final class MarkerOptions {
	private LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	/**
	 * This is the only getter here; Google Maps also reads back the title, snippet, icon and
	 * anchor.
	 */
	public LatLng getPosition() {
		return position;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
