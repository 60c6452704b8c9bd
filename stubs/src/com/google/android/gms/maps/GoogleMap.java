/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps): only the members this
 * app calls. No map is drawn and no tiles are fetched; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a SupportMapFragment: it keeps its markers, camera and settings. Camera changes take
 * effect at once; as on a real map, the camera listener and animation callbacks are told later, on
 * the main thread, and the listener is also told when the map view gets its size.
 */
public final class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
	private OnCameraChangeListener onCameraChangeListener;
	private int mapWidth, mapHeight;
	private float density = 1f;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The markers added so far, oldest first. */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	// No map is drawn: indoor plans and the location dot have nothing to show on
	public final void setIndoorEnabled(boolean enabled) {
	}

	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public final void moveCamera(CameraUpdate update) {
		applyCamera(update);
	}

	public final void animateCamera(CameraUpdate update) {
		applyCamera(update);
	}

	public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		applyCamera(update);
		if (callback != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			}, durationMs);
		}
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Called by the fragment's view when its size is known or changes. */
	void onMapSized(int width, int height, float density) {
		mapWidth = width;
		mapHeight = height;
		this.density = density;
		notifyCameraChange();
	}

	private void applyCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition, mapWidth, mapHeight, density);
		notifyCameraChange();
	}

	private void notifyCameraChange() {
		final CameraPosition position = cameraPosition;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}
}
