/*
 * Checks that the places section's map shows one marker per listed place and moves its camera to
 * cover them all. The test loads the places list, picks the first options-menu item to reach
 * MapViewController, gives the window a fixed size and drains the main looper. It then reads the
 * markers and the camera position from the map fragment.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.Maps.MapViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

	@Test
	public void placesMapHasAMarkerPerItemAndFitsThemAll() throws Exception {
		Activity places = section(shippedConfig(), 1, null, null);
		FeedListTest.loadedList(places);
		places.onOptionsItemSelected(new RoboMenuItem(0));
		Intent intent = nextActivity(places);
		assertEquals(MapViewController.class.getName(), intent.getComponent().getClassName());

		MapViewController map = (MapViewController) open(intent);
		View root = map.getWindow().getDecorView();
		// The camera can only be fitted to the markers once the map has a size, so the window is
		// measured and laid out as a 480 by 800 screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Several looper passes let callbacks that post further work run to the end.
		for (int k = 0; k < 5; k++)
			ShadowLooper.idleMainLooper();
		GoogleMap gm = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// A TreeSet sorts the "title / snippet" strings, so the check does not depend on the order
		// the markers were added in.
		Set<String> titles = new TreeSet<String>();
		for (Marker m : gm.getMarkers())
			titles.add(m.getTitle() + " / " + m.getSnippet());
		assertEquals("[Caminito / Caminito, La Boca, Obelisco / Av. 9 de Julio s/n, Teatro Colon / Cerrito 628]", titles.toString());
		LatLng target = gm.getCameraPosition().target;
		// The target must fall in a small latitude and longitude box around the places, and a zoom
		// above 10 shows the camera moved in close rather than staying wide.
		assertTrue(target.toString(), target.latitude < -34.601 && target.latitude > -34.64 && target.longitude > -58.384 && target.longitude < -58.362);
		assertTrue("zoom " + gm.getCameraPosition().zoom, gm.getCameraPosition().zoom > 10);
	}
}
