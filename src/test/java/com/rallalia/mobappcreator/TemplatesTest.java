/*
 * Tests the template picker, which MainActivity starts only when the static MainConfig.FINAL_APP
 * is false. Each test clears the flag, either directly or through picker(), and the @After method
 * sets it back to true. One test picks the second of two templates and checks both the result's
 * token and the configuration main then loads. Another checks that select does nothing when the
 * templates cannot be fetched. A third checks that the pages come back after the activity is
 * recreated. Each test waits until the pager has an adapter.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.TemplateMenu.TemplatesVC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest extends AppTest {

	@After
	public void publishedApp() {
		// The flag is static and outlives a test, so @After resets it even when the test fails.
		MainConfig.FINAL_APP = true;
	}

	@Test
	public void theViewerPicksATemplateAndLoadsItsConfig() throws Exception {
		MainConfig.FINAL_APP = false;
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent picker = nextActivity(main);
		assertEquals(TemplatesVC.class.getName(), picker.getComponent().getClassName());
		final Activity templates = open(picker);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewPager) templates.findViewById(R.id.pager)).getAdapter() != null;
			}
		});
		ViewPager pager = (ViewPager) templates.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Page index 1 is the second template, whose token is "template-shop".
		pager.setCurrentItem(1);
		templates.findViewById(R.id.select_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
		Intent chosen = shadowOf(templates).getResultIntent();
		assertEquals("template-shop", chosen.getStringExtra("token"));

		// Passing the picker's result back to main, as onActivityResult would, makes main open the
		// home menu with the chosen token's configuration.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, chosen);
		assertEquals(GridMenuActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		assertEquals("template-shop", Utils.getAppConfig(main).getWs().getConfig().getToken());
	}

	// The viewer app's start: the template picker it opens
	private static Intent picker() throws Exception {
		MainConfig.FINAL_APP = false;
		return nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private static void waitForTemplates(final Activity templates) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewPager) templates.findViewById(R.id.pager)).getAdapter() != null;
			}
		});
	}

	@Test
	public void selectDoesNothingWhenTheTemplatesCouldNotBeLoaded() throws Exception {
		Intent picker = picker();
		// The server is changed after picker() runs, so only the picker's own load fails, and it
		// reports this with a toast.
		System.setProperty("mobappcreator.server", "http://127.0.0.1:1"); // the web service can't be reached
		try {
			Activity templates = open(picker);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getLatestToast() != null;
				}
			});
			templates.findViewById(R.id.select_btn).performClick();
			assertFalse(templates.isFinishing());
		} finally {
			// The suite's server address is restored so that later tests reach it again.
			System.setProperty("mobappcreator.server", server.url());
		}
	}

	@Test
	public void theTemplatesShowAgainWhenTheSystemRecreatesTheScreen() throws Exception {
		ActivityController<TemplatesVC> controller = Robolectric.buildActivity(TemplatesVC.class, picker()).setup();
		// The test waits before recreate() so the pages exist; controller.get() then returns the
		// new activity instance.
		waitForTemplates(controller.get());
		controller.recreate(); // e.g. the device is turned: the pages come back through their empty constructor
		waitForTemplates(controller.get());
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		assertNotNull(pager.getChildAt(0));
		pager.setCurrentItem(1);
		controller.get().findViewById(R.id.select_btn).performClick();
		assertEquals("template-shop", shadowOf(controller.get()).getResultIntent().getStringExtra("token"));
	}
}
