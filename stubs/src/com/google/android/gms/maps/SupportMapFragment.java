/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps): only the members this
 * app calls. No map is drawn and no tiles are fetched; the map keeps what it is given.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A support-library fragment holding a GoogleMap; its view is a plain View that reports its size to the map. */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final GoogleMap map = getMap();
		return new View(inflater.getContext()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				map.onMapSized(w, h, getResources().getDisplayMetrics().density);
			}
		};
	}

	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
