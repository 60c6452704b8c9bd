package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallalia.mobappcreator.standin.WebServiceStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the web-service stand-in on a free loopback port, with the app's one setting
 * (system property mobappcreator.server) pointed at it, and ways to follow the app from screen to screen.
 */
public abstract class AppTest {
	protected static WebServiceStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not clash.
		server = WebServiceStandIn.start(0);
		System.setProperty("mobappcreator.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Cleared so later test classes do not reach a stopped server.
		System.clearProperty("mobappcreator.server");
	}

	// Runs the main looper, letting background tasks answer, until the condition holds (10 s at most).
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Background tasks post their results to the main looper, so it must be idled before
			// each check.
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			// Fails only after the condition was checked once more past the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives background threads time to answer before the next round.
			Thread.sleep(20);
		}
	}

	// Waits for the next activity that the given one starts, and returns its intent.
	protected static Intent nextActivity(final Activity activity) throws Exception {
		// A one-slot array carries the intent out of the anonymous class, which can only read
		// final locals.
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Advances the clock 3 s too, so delayed starts (timers posted with a delay) fire.
				ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	// Starts the activity the intent names, as the system would.
	@SuppressWarnings("unchecked")
	protected static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, as a real start would.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	// The config the app ships, which the stand-in serves too.
	protected static String shippedConfig() throws Exception {
		// The path is relative, so tests must run from the module directory.
		return new String(Files.readAllBytes(Paths.get("src/main/assets/appConfig.json")), StandardCharsets.UTF_8);
	}

	// The app's own prefs: saved config, splash flag and the rest.
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	}

	// Starts the app, then opens the section as a menu tap does (ModuleLauncher with section_pos).
	protected static Activity section(int pos) throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens the first screen MainActivity starts, so the app state holds the loaded config.
		open(nextActivity(main));
		Activity launcher = open(new Intent(main, ModuleLauncher.class).putExtra("section_pos", pos));
		return open(nextActivity(launcher));
	}

	// Opens the section's module as a menu tap does: ModuleLauncher with section_pos (and the category extras, if any).
	protected static Activity section(String config, int pos, String catId, String hasMoreCats) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// commit, not apply: ModuleLauncher must read this config as soon as it is built.
		prefs().edit().putString("appConfig", config).commit();
		Intent i = new Intent(ctx, ModuleLauncher.class).putExtra("section_pos", pos);
		if (catId != null)
			i.putExtra("cat_id", catId).putExtra("has_more_cats", hasMoreCats);
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, i).setup().get();
		return open(nextActivity(launcher));
	}

	// Opens the module screen a screen asked for through ModuleLauncher.
	protected static Activity follow(Activity from) throws Exception {
		Intent next = nextActivity(from);
		// Every step from one module to the next has to go through ModuleLauncher.
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		return open(nextActivity(open(next)));
	}

	// The texts of the visible TextViews on the activity's screen.
	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// An invisible view hides its whole subtree, even children that are themselves visible.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out, so blank labels do not show in the list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
