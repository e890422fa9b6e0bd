package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps, play-services-maps).
 * The served Maps package is AndroidX-only and cannot sit in this app's support-v4
 * FragmentManager, and a map renderer is not rebuilt here: this is a plain stand-in of the members
 * the app calls. The fragment shows a blank map area (no tiles) whose camera is a GoogleMap;
 * dragging a finger over the area pans the camera, a tap is a map click.
 */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	/**
	 * Hands the map to the callback on the main thread.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.area = new MapArea(inflater.getContext());
		return map.area;
	}

	private class MapArea extends View {
		private float lastX, lastY;
		private boolean dragging;

		MapArea(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!map.uiSettings.scrollGestures)
						break;
					if (!dragging)
						map.startMove(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
					dragging = true;
					map.moveTo(new CameraPosition(map.getProjection().fromScreenLocation(
							getWidth() / 2.0 + lastX - event.getX(), getHeight() / 2.0 + lastY - event.getY()),
							map.getCameraPosition().zoom));
					break;
				case MotionEvent.ACTION_UP:
					if (dragging)
						map.endMove();
					else
						map.click(event.getX(), event.getY());
					break;
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
