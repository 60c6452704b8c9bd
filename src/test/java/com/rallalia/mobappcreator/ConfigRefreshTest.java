/*
 * Checks the config refresh that runs when the app starts or comes back from the background.
 * MainActivity's start queues AsyncTasks that fetch the config from the test server. A changed
 * config is stored with its files and the app restarts, ending with System.exit(0). A
 * SecurityManager set before each test turns that exit into a SecurityException, which restartOf
 * expects and unwraps. finishTasks drains the serial AsyncTask executor and the main looper so
 * results arrive. The server's config is saved before each test and put back after, because tests
 * replace it.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest extends AppTest {
	/**
	 * The server's config as the test found it, restored in exitAgain so later tests start from
	 * the same one.
	 */
	private String shipped;

	// AsyncConfRetrieve ends the process with System.exit(0) after restarting: here exit throws instead
	@Before
	public void noExit() {
		shipped = server.config();
		// Both checkPermission overrides are left empty so that exit is the only operation this
		// manager refuses.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
	}

	@After
	public void exitAgain() {
		// Removing the manager lets exit work again for the rest of the run.
		System.setSecurityManager(null);
		server.setConfig(shipped);
	}

	// Waits for the AsyncTasks started so far (they run one after the other) and their onPostExecute
	private static void finishTasks() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A marker queued on SERIAL_EXECUTOR runs only after every task queued before it, so the
		// latch releasing means those tasks are done; idling the main looper then runs their
		// onPostExecute.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
	}

	// Runs the tasks expecting the refresh to end in System.exit(0); returns the restart it started
	private static Intent restartOf(Activity activity) throws Exception {
		try {
			finishTasks();
			// Getting here means nothing tried to exit, so no restart happened.
			fail("no restart");
		} catch (RuntimeException e) {
			Throwable t = e;
			// The SecurityException thrown by checkExit arrives wrapped in one or more
			// RuntimeExceptions, so the cause chain is walked down to it.
			while (!(t instanceof SecurityException))
				t = t.getCause();
			assertEquals("exit 0", t.getMessage());
		}
		// Before exiting, the refresh finishes the current activity and starts the restart intent,
		// which is handed back for the caller to check.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Builds a config the app takes as changed: a different lastUpdate, plus a new name for the
	 * first section so the restarted screens can show the new config was applied.
	 */
	private static String changed(String name) throws Exception {
		JSONObject ws = new JSONObject(server.config());
		ws.getJSONObject("config").put("lastUpdate", "1433170000");
		ws.getJSONArray("sections").getJSONObject(0).put("name", name);
		return ws.toString();
	}

	@Test
	public void aChangedConfigIsDownloadedStoredAndRestartsTheApp() throws Exception {
		server.setConfig(changed("Headlines"));
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent restart = restartOf(main);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The downloaded config replaces the stored one, and the splash is switched off for the
		// restart.
		assertEquals(server.config(), prefs().getString("appConfig", ""));
		assertFalse(prefs().getBoolean("showSplash", true));
		File store = RuntimeEnvironment.getApplication().getDir(Utils.STORE_DIR, Context.MODE_PRIVATE);
		// The section image is in the store under its final name, and no tmp_ copy of it is left
		// behind.
		assertTrue(new File(store, "news.png").isFile());
		assertFalse(new File(store, "tmp_news.png").exists());
		assertTrue(new File(store, "123" + Utils.PLUGIN_DIR_SUFFIX).isDirectory());

		// Robolectric keeps one process, so the in-memory config would survive; clearing it makes
		// the restarted screens read the stored config, as a new process would.
		Utils.getAppConfig(main).setWs(null); // the process ended: the new one reads the stored config
		Activity home = open(nextActivity(open(restart)));
		assertTrue(texts(home).toString(), texts(home).contains("Headlines"));
	}

	// Runs the tasks of a start whose refresh stores nothing: the app stays on its splash
	private static void noRestart() throws Exception {
		// Only create runs, so the screen stays on its splash while the refresh tasks finish.
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		finishTasks();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anUnchangedConfigOneWithAMessageOrOneWithAMissingFileIsNotStoredNorRestartsTheApp() throws Exception {
		noRestart();
		assertEquals(shipped, prefs().getString("appConfig", ""));

		// This config carries a message and a new lastUpdate; it must still not be stored.
		server.setConfig("{\"config\":{\"message\":\"This app is not published\",\"lastUpdate\":\"1433170000\"}}");
		noRestart();
		assertEquals(shipped, prefs().getString("appConfig", ""));

		JSONObject ws = new JSONObject(shipped);
		ws.getJSONObject("config").put("lastUpdate", "1433170000");
		// One file the refresh cannot fetch keeps the whole config from being stored, so none of
		// it, the new icon included, reaches preferences.
		ws.getJSONArray("sections").getJSONObject(0).put("icon", "missing.png"); // the server has no such file
		server.setConfig(ws.toString());
		noRestart();
		assertFalse(prefs().getString("appConfig", "").contains("missing.png"));
	}

	@Test
	public void comingBackFromTheBackgroundRefreshesTheConfig() throws Exception {
		// A stored config with showSplash off makes MainActivity skip its splash and start the
		// home screen, which the test then opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit()
				.putString("appConfig", shipped).putBoolean("showSplash", false).commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		finishTasks();
		Intent home = nextActivity(main);
		ActivityController<? extends Activity> menu = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(home.getComponent().getClassName()), home).setup();
		MainConfig appState = Utils.getAppConfig(main);
		menu.pause();
		// wasInBackground is only set some time after a pause, so switching between two screens
		// does not count; sleeping 2.5 s lets that time pass.
		Thread.sleep(2500); // longer than a switch between two screens
		assertTrue(appState.wasInBackground);

		server.setConfig(changed("Headlines"));
		// Resuming clears the flag and refreshes the config; with the server's config now changed,
		// the refresh must restart into MainActivity.
		menu.resume();
		assertFalse(appState.wasInBackground);
		assertEquals(MainActivity.class.getName(), restartOf(menu.get()).getComponent().getClassName());
	}
}
