/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps): only the members this
 * app calls. No map is drawn and no tiles are fetched; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** Width of the whole world, in density-independent pixels, at zoom 0. */
	private static final double WORLD_SIZE_DP = 256.0;
	private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
				return CameraPosition.fromLatLngZoom(latLng, current.zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
				return CameraPosition.fromLatLngZoom(current.target, clampZoom(zoom));
			}
		};
	}

	/** Centres the bounds and takes the largest zoom that shows them inside the map less {@code padding} pixels on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
				double south = mercatorY(bounds.southwest.latitude);
				double north = mercatorY(bounds.northeast.latitude);
				double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				if (lngSpan < 0) {
					lngSpan += 360.0;
				}
				LatLng target = new LatLng(latitudeOf((south + north) / 2.0), bounds.getCenter().longitude);
				int width = mapWidth - 2 * padding;
				int height = mapHeight - 2 * padding;
				if (width <= 0 || height <= 0) {
					return CameraPosition.fromLatLngZoom(target, current.zoom);
				}
				double worldSize = WORLD_SIZE_DP * density;
				double zoom = MAX_ZOOM;
				if (lngSpan > 0) {
					zoom = Math.min(zoom, log2(width / (worldSize * lngSpan / 360.0)));
				}
				if (south - north > 0) {
					zoom = Math.min(zoom, log2(height / (worldSize * (south - north))));
				}
				return CameraPosition.fromLatLngZoom(target, clampZoom((float) zoom));
			}
		};
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Web Mercator y of a latitude, 0 at the north edge of the world and 1 at the south edge. */
	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0;
	}

	private static double latitudeOf(double mercatorY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
