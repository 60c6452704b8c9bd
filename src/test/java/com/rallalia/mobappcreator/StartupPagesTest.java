package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupPagesTest extends AppTest {

	@Test
	public void startupPageShowsBeforeHomeUntilItIsClosed() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		// deepCopy keeps the sectionID change below off sections[22] itself; without it the same
		// object would sit in both arrays.
		JsonObject welcome = ws.getAsJsonArray("sections").get(22).getAsJsonObject().deepCopy();
		welcome.addProperty("sectionID", "200");
		welcome.addProperty("startup_hash", "h1");
		ws.getAsJsonArray("sections_startup").add(welcome);
		// The config is given both to the server and to the saved store, so the start sees the
		// startup page whether it reads its saved config or fetches a new one.
		server.setConfig(ws.toString());
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putString("appConfig", ws.toString()).commit();
		PluginTest.downloadFiles(ws);

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent startup = nextActivity(main);
		assertEquals(PluginVCActivity.class.getName(), startup.getComponent().getClassName());
		assertTrue(startup.getBooleanExtra("startup_section", false));
		Activity page = open(startup);
		WebView wv = WebPageTest.webView(page);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mobileapp://closestartupmodule");
		assertTrue(page.isFinishing());
		// The hash saved under startup_section_<sectionID> is what makes the next start skip the
		// page.
		assertEquals("h1", ctx.getSharedPreferences("startup_section_200", Context.MODE_PRIVATE).getString("hash", ""));
		// Main starts the home screen only once the closed page's result is delivered to it.
		shadowOf(main).receiveResult(startup, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(GridMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the next start goes straight to the home screen
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(GridMenuActivity.class.getName(), nextActivity(again).getComponent().getClassName());
	}
}
