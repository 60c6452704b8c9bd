/*
 * Opens detail screens from list sections of the shipped config and checks what they show and what
 * they start: a place's filled template, its share and map intents, and a video's play intent. The
 * detail helper waits for the section's list through FeedListTest.loadedList, taps an item and
 * opens the screen that tap starts.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTest {

	// Taps the row-th item of the section's list and opens the detail it starts.
	static Activity detail(int pos, int row) throws Exception {
		Activity tvc = section(shippedConfig(), pos, null, null);
		ListView list = FeedListTest.loadedList(tvc);
		// Item rows begin at child 1, so the row-th item is child row + 1: detail(1, 1) taps child
		// 2.
		list.performItemClick(list.getChildAt(row + 1), row + 1, 0);
		return open(nextActivity(tvc));
	}

	@Test
	public void placeDetailFillsTheTemplateSharesAndOpensItsMap() throws Exception {
		Activity detail = detail(1, 1);
		List<String> onScreen = texts(detail);
		assertTrue(onScreen.toString(), onScreen.contains("Teatro Colon"));
		assertTrue(onScreen.toString(), onScreen.contains("Cerrito 628"));
		// The HTML given to the WebView must have every placeholder filled: the item's content is
		// in and no __...__ marker is left.
		String html = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>A famous opera house.</p>") && !html.contains("__htmlContent__") && !html.contains("__fontColor__"));

		detail.findViewById(R.id.share_btn).performClick();
		// Share opens a chooser; the ACTION_SEND intent it offers is carried in its EXTRA_INTENT.
		Intent share = shadowOf(detail).getNextStartedActivity();
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Besides the description, the shared text carries a maps link built from the place's
		// latitude and longitude.
		assertTrue(text, text.contains("A famous opera house.") && text.contains("maps.google.com/?q=-34.601111,-58.383056"));

		detail.findViewById(R.id.map_picture).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(MapViewController.class.getName(), map.getComponent().getClassName());
		// The map screen gets its coordinates as string lists, one entry per point; here only the
		// single place.
		assertEquals("-34.601111", map.getStringArrayListExtra("map_data_lat").get(0));
	}

	@Test
	public void videoDetailPlaysItsYouTubeVideo() throws Exception {
		Activity detail = detail(2, 0);
		assertTrue(texts(detail).contains("Welcome video"));
		detail.findViewById(R.id.play_btn).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
		// The video's link reaches the player rewritten to the ytv scheme.
		assertEquals("ytv://dQw4w9WgXcQ", play.getDataString());
	}
}
