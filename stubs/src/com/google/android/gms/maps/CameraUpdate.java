/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps): only the members this
 * app calls. No map is drawn and no tiles are fetched; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, made by CameraUpdateFactory and applied by GoogleMap. */
public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera position this update leads to from {@code current} on a map of the given size in pixels. */
	abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density);
}
