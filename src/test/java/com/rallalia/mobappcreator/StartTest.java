/*
 * Checks the published app's first start. Right after setup the main activity has started nothing,
 * because the splash shows first. The next screen it starts is the grid home menu, whose visible
 * texts include the shipped configuration's News and Places entries.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheShippedConfigsHomeMenu() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity()); // the splash shows first
		Intent home = nextActivity(main);
		assertEquals(GridMenuActivity.class.getName(), home.getComponent().getClassName());
		Activity menu = open(home);
		List<String> onScreen = texts(menu);
		// The whole list of texts is the failure message, so a failing run shows everything that
		// was on screen.
		assertTrue(onScreen.toString(), onScreen.contains("News"));
		assertTrue(onScreen.toString(), onScreen.contains("Places"));
	}
}
