/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps): only the members this
 * app calls. No map is drawn and no tiles are fetched; the map keeps what it is given.
 */
package com.google.android.gms.maps.model;

/** Where the camera looks: the target point and the zoom level. */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		// A null target passes here; Maps throws.
		return new CameraPosition(target, zoom);
	}
}
