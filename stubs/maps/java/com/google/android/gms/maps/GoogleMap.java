package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (see SupportMapFragment): the camera over the blank map
 * area, its listeners, and the markers and circles added to it, which are kept but not drawn.
 * A move made in code (moveCamera, animateCamera, which jumps) or a drag on the map area tells
 * the listeners it started, with REASON_DEVELOPER_ANIMATION or REASON_GESTURE, and moved at once;
 * idle follows on the main thread, as on the real map, and a move started before that idle
 * cancels the earlier one.
 */
public class GoogleMap {
	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraMoveCanceledListener {
		void onCameraMoveCanceled();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	View area;
	final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Circle> circles = new ArrayList<Circle>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraMoveStartedListener moveStartedListener;
	private OnCameraMoveListener moveListener;
	private OnCameraMoveCanceledListener moveCanceledListener;
	private OnCameraIdleListener idleListener;
	private OnMapClickListener mapClickListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean moving = false;
	private final Runnable idle = new Runnable() {
		@Override
		public void run() {
			moving = false;
			if (idleListener != null)
				idleListener.onCameraIdle();
		}
	};

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		moveTo(update.applyTo(camera, MIN_ZOOM, MAX_ZOOM));
		endMove();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, area == null ? 0 : area.getWidth(), area == null ? 0 : area.getHeight(),
				area == null ? 1 : area.getResources().getDisplayMetrics().density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(circles, options);
		circles.add(circle);
		return circle;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		moveStartedListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		moveListener = listener;
	}

	public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
		moveCanceledListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		idleListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	void startMove(int reason) {
		if (moving) {
			handler.removeCallbacks(idle);
			if (moveCanceledListener != null)
				moveCanceledListener.onCameraMoveCanceled();
		}
		moving = true;
		if (moveStartedListener != null)
			moveStartedListener.onCameraMoveStarted(reason);
	}

	void moveTo(CameraPosition position) {
		camera = position;
		if (moveListener != null)
			moveListener.onCameraMove();
	}

	void endMove() {
		handler.removeCallbacks(idle);
		handler.post(idle);
	}

	void click(float x, float y) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(getProjection().fromScreenLocation(x, y));
	}
}
