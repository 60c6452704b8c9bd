/*
 * Checks the push path from broadcast to notification. An ordered broadcast with the receive
 * action and a "message" extra reaches the app's receiver, and the receiver starts
 * GcmIntentService. Robolectric only records started services, so the test runs that service
 * itself and then waits for a notification. It then checks three things: the message stored in the
 * "mobappcreator_store" preferences, the notification's ticker text, and the activity a tap opens.
 */
package com.rallalia.mobappcreator;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	@Test
	public void aPushMessageShowsANotificationKeptInPrefsWhoseTapOpensTheApp() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Concert tonight at 9")
			.setPackage(app.getPackageName());
		app.sendOrderedBroadcast(push, null);
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// started service is looked up.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());

		// startCommand(0, 1) gives the recorded intent to the service with flags 0 and start id 1.
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() > 0;
			}
		});
		assertEquals("Concert tonight at 9", app.getSharedPreferences("mobappcreator_store", 0).getString("pushMessage", ""));
		// The lookup uses notification id 0, so the service must post under that id for this check
		// to find it.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Concert tonight at 9", String.valueOf(n.tickerText));
		// getSavedIntent reads the intent wrapped in the PendingIntent, which is the one a tap
		// would fire.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}
}
