package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection (see SupportMapFragment): screen pixels and coordinates
 * on the Web Mercator plane that the real map uses, 256 dp wide at zoom 0 and doubling each zoom
 * level, with the camera target at the centre of the map area. No tilt or bearing.
 */
public class Projection {
	private final CameraPosition camera;
	private final int width, height;
	private final double worldPx;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		worldPx = 256 * density * Math.pow(2, camera.zoom);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(0, 0), fromScreenLocation(width, height));
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(width / 2.0 + x(point.longitude) - x(camera.target.longitude)),
				(int) Math.round(height / 2.0 + y(point.latitude) - y(camera.target.latitude)));
	}

	LatLng fromScreenLocation(double px, double py) {
		double x = x(camera.target.longitude) + px - width / 2.0;
		double y = y(camera.target.latitude) + py - height / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldPx)))), x / worldPx * 360 - 180);
	}

	private double x(double longitude) {
		return (longitude + 180) / 360 * worldPx;
	}

	private double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
	}
}
