package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate (see SupportMapFragment): a new target, and a new zoom
 * unless it is NaN (the zoom is kept).
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition camera, float minZoom, float maxZoom) {
		float z = Float.isNaN(zoom) ? camera.zoom : Math.max(minZoom, Math.min(maxZoom, zoom));
		return new CameraPosition(target, z);
	}
}
