package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rallalia.mobappcreator.GCM.GcmBroadcastReceiver;
import com.rallalia.mobappcreator.GCM.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	@Test
	public void aPushMessageShowsANotificationKeptInPrefsWhoseTapOpensTheApp() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Concert tonight at 9")
			.setPackage(app.getPackageName());
		app.sendOrderedBroadcast(push, null);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());

		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		final android.content.SharedPreferences prefs = app.getSharedPreferences("mobappcreator_store", 0);
		waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() > 0;
			}
		});
		assertEquals("Concert tonight at 9", app.getSharedPreferences("mobappcreator_store", 0).getString("pushMessage", ""));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Concert tonight at 9", String.valueOf(n.tickerText));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}

	// menuType 1 grid, 6 list, 4 side menu, 24 reside menu: each runs the update checker, which finds nothing to tell
	@Test
	public void theUpdateCheckRunsFromEachMenuAndFindsNoNewerVersion() throws Exception {
		String conf = server.config().replace("\"updateCheckerEnabled\": \"0\"", "\"updateCheckerEnabled\": \"1\"");
		for (String menuType : new String[]{"1", "6", "4", "24"}) {
			String c = conf.replace("\"menuType\": \"1\"", "\"menuType\": \"" + menuType + "\"");
			server.setConfig(c);
			Context app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("mobappcreator_store", 0).edit().putString("appConfig", c).putBoolean("showSplash", false).commit();
			((MainConfig) app).setWs(null);
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent home = nextActivity(main);
			Activity menu = open(home.getComponent().getClassName().equals(ModuleLauncher.class.getName()) ? nextActivity(open(home)) : home);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			// only a module's loading dialog, no update notice
			assertTrue(menuType, ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
			assertEquals(menuType, Utils.getAppConfig(menu).getWs().getConfig().getMenuType());
		}
	}
}
