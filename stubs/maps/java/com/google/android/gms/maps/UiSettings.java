package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (see SupportMapFragment). The blank map area has no compass,
 * toolbar, zoom controls or location button and knows only drags, so of these switches only scroll
 * gestures change anything.
 */
public class UiSettings {
	boolean scrollGestures = true;

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
