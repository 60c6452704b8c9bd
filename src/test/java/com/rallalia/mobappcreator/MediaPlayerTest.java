/*
 * Drives the app's audio under Robolectric: album playlists, the floating player, radio from
 * different menus, calls, unplugged headphones and playback errors. setUp builds one
 * MediaPlayerService and binds it in place of the real one, so every screen talks to the instance
 * the tests inspect. run() passes that service the intents the app starts and advances the main
 * looper, and playback, timers and prepare delays only move forward through it. A create listener
 * records each MediaPlayer the code makes, and player() takes the most recent one as the current
 * player. Durations and prepare delays are registered per address with ShadowMediaPlayer before a
 * player asks for them.
 */
package com.rallalia.mobappcreator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.MediaPlayerSvc.CallReceiver;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest extends AppTest {
	/**
	 * The radio tests expect the player's source to be exactly this address. setUp registers it as
	 * a one-hour stream.
	 */
	static final String RADIO = "https://radio.appbuilder.example/live/radio.wav";

	Application app;
	MediaPlayerService service;
	/**
	 * Shadows of every player created, in creation order. The listener set in setUp fills this
	 * list.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * The real MediaPlayer created last, for tests that need the object itself, such as reading
	 * its buffering listener.
	 */
	MediaPlayer mediaPlayer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the player service, bound and started as the system does for the app
		service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// Connecting this component to the service's binder makes a bindService call from any
		// activity reach this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
				mediaPlayer = player;
			}
		});
		// Duration 3600000 ms (one hour) and a 300 ms delay before prepare completes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RADIO)), new ShadowMediaPlayer.MediaInfo(3600000, 300));
	}

	// Hands the intents the app started to the service, then lets the main looper run for ms.
	void run(long ms) {
		// The loop runs in 50 ms steps, so run(1000) is 20 rounds of delivering intents and
		// idling.
		for (long t = 0; t < ms; t += 50) {
			// Robolectric only records startService calls, so without this loop the app's play and
			// stop commands would never reach the service.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
				service.onStartCommand(i, 0, 1);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	ShadowMediaPlayer player() {
		// With no player created yet, this index is -1 and the call throws.
		return players.get(players.size() - 1);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String song(String file) {
		MainConfig appState = Utils.getAppConfig(app);
		// The address is built from the stored config's user and hash plus the file name, so the
		// player's source can be compared with it.
		return "https://admin.appbuilder.example/api/v3/?m=getFile&user=" + appState.getUser_2() + "&hash=" + appState.getHash() + "&audio=" + file;
	}

	// The album section with its two songs (90 s and 60 s), its list loaded.
	Activity album(String config) throws Exception {
		// Section 7 of the config under test has to be the album.
		Activity playlist = section(config, 7, null, null);
		assertEquals(PlaylistActivity.class, playlist.getClass());
		// 90000 ms is 90 s, shown later as "1:30". The 200 ms prepare delay passes within
		// tapSong's one second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song("song1.wav"))), new ShadowMediaPlayer.MediaInfo(90000, 200));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song("song2.wav"))), new ShadowMediaPlayer.MediaInfo(60000, 200));
		final ListView list = ((PullToRefreshListView) playlist.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// More than two rows means the pull-to-refresh header and both songs are in.
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		// A tall layout gives each row a child view. Later checks use getChildAt.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return playlist;
	}

	// Taps the song's row (the list's first row is its pull-to-refresh header) and lets it start.
	void tapSong(Activity playlist, int song) {
		ListView list = ((PullToRefreshListView) playlist.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Song 0 is at position 1, after the header.
		list.performItemClick(null, song + 1, song + 1);
		run(1000);
	}

	@Test
	public void albumListsItsSongsAndATapPlaysItInTheFloatingPlayer() throws Exception {
		Activity playlist = album(shippedConfig());
		List<String> onScreen = texts(playlist);
		assertTrue(onScreen.toString(), onScreen.contains("First song") && onScreen.contains("Second song"));
		// rows in the configured colour and opacity (rowOpacity 1.00)
		ListView list = ((PullToRefreshListView) playlist.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Child 0 is the header and child 1 is the first song. An alpha of 255 is the configured
		// opacity 1.00 times 255.
		assertEquals(255, list.getChildAt(1).getBackground().getAlpha());
		tapSong(playlist, 1);
		assertEquals(song("song2.wav"), player().getSourceUri().toString());
		assertTrue(player().isReallyPlaying());
		assertEquals("Second song", text(playlist, R.id.songTitle));
		assertEquals("Sample band", text(playlist, R.id.songSubTitle));
	}

	@Test
	public void albumHeaderLinksOpenTheYouTubePlayerOrTheBrowser() throws Exception {
		// The replace matches that exact text, so the header and footer keys are only added if the
		// config contains it.
		String config = shippedConfig().replace("\"subtype\": \"playlist\",",
				"\"subtype\": \"playlist\", \"header\": \"header.png\", \"headerHeight\": \"60\", \"headerLink\": \"youtube:dQw4w9WgXcQ\","
				+ " \"footer\": \"header.png\", \"categoryFooterHeight\": \"60\", \"footerLink\": \"https://www.appbuilder.example/welcome.html\",");
		Activity playlist = album(config);
		playlist.findViewById(R.id.header_img).performClick();
		Intent video = shadowOf(playlist).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("ytv://dQw4w9WgXcQ", video.getDataString());
		playlist.findViewById(R.id.footer_img).performClick();
		Intent page = shadowOf(playlist).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.appbuilder.example/welcome.html", page.getStringExtra("html_url"));
	}

	@Test
	public void floatingPlayerPlaysPausesSkipsSeeksAndNotifies() throws Exception {
		Activity playlist = album(shippedConfig());
		tapSong(playlist, 0);
		FlyMediaPlayerView fly = (FlyMediaPlayerView) playlist.findViewById(R.id.fly_player_view);
		assertEquals("First song", text(playlist, R.id.songTitle));
		// times and seek bar
		run(5000);
		assertEquals("1:30", text(playlist, R.id.songTotalDurationLabel));
		assertEquals("0:05", text(playlist, R.id.songCurrentDurationLabel));
		SeekBar seek = (SeekBar) playlist.findViewById(R.id.songProgressBar);
		// The bar is in percent of the song: about 5 s of 90 s is close to 6.
		assertEquals(6, seek.getProgress());
		// The seek happens on the stop-tracking callback, so both touch callbacks are called after
		// setting the progress. 50 percent of 90 s is 45 s, and one more second of play gives
		// 0:46.
		seek.setProgress(50);
		fly.onStartTrackingTouch(seek);
		fly.onStopTrackingTouch(seek);
		run(1000);
		assertEquals("0:46", text(playlist, R.id.songCurrentDurationLabel));
		// the notification, back to the app
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(579);
		assertEquals("Now Playing: \"First song\"", shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// pause and play
		playlist.findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		playlist.findViewById(R.id.btnPlay).performClick();
		assertTrue(player().isReallyPlaying());
		// next, previous (wrapping round)
		playlist.findViewById(R.id.btnNext).performClick();
		run(1000);
		assertEquals("Second song", text(playlist, R.id.songTitle));
		assertEquals(song("song2.wav"), player().getSourceUri().toString());
		assertTrue(player().isReallyPlaying());
		playlist.findViewById(R.id.btnNext).performClick();
		// From the second song, next wraps to the first and previous goes back to the second.
		playlist.findViewById(R.id.btnPrevious).performClick();
		run(1000);
		assertEquals("Second song", text(playlist, R.id.songTitle));
		// at its end the next song plays
		run(61000);
		assertEquals(song("song1.wav"), player().getSourceUri().toString());
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void callPausesAndResumesThePlayerAndUnpluggedHeadphonesStopIt() throws Exception {
		Activity playlist = album(shippedConfig());
		tapSong(playlist, 0);
		// The permission is granted before the receiver runs. The receiver is then given a
		// phone-state broadcast before the call state changes on the shadow TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// 100 ms lets the player react to the ringing state.
		run(100);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(100);
		assertTrue(player().isReallyPlaying());

		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ShadowLooper.idleMainLooper();
		// The stop request is only recorded, so onDestroy is called by hand. State END means the
		// player was released.
		Intent stop = shadowOf(app).getNextStoppedService();
		assertEquals(MediaPlayerService.class.getName(), stop.getComponent().getClassName());
		service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
		assertFalse(service.isPlaying());
	}

	@Test
	public void radioFromTheGridMenuPlaysInTheFloatingPlayer() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity MainActivity starts is the home menu.
		Activity menu = open(nextActivity(main));
		assertEquals(GridMenuActivity.class, menu.getClass());
		clickMenuItem(menu, "Radio");
		run(1000);
		assertEquals(RADIO, player().getSourceUri().toString());
		assertTrue(player().isReallyPlaying());
		assertEquals("Radio", text(menu, R.id.songTitle));
		assertEquals("Sample radio, live", text(menu, R.id.songSubTitle));
		// The progress bar is hidden for a live radio, which has no fixed end.
		assertEquals(View.GONE, menu.findViewById(R.id.songProgressBar).getVisibility());
		// The radio plays in the menu's own floating player, so no new screen is started.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void radioInTheTabMenuOpensItsScreenAndAStreamThatFailsSaysWhy() throws Exception {
		// menuType 0 selects the tab menu.
		String config = shippedConfig().replace("\"menuType\": \"1\"", "\"menuType\": \"0\"");
		// A negative prepare delay means prepare never completes on its own, so the player stays
		// PREPARING until an error is injected.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RADIO)), new ShadowMediaPlayer.MediaInfo(-1, -1));
		Activity radio = section(config, 8, null, null);
		assertEquals(TabRadioPlayerActivity.class, radio.getClass());
		run(1000);
		assertEquals("Radio", text(radio, R.id.songTitle));
		assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
		// MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004, which gives the toast text
		// "Unknown (1) -1004".
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		run(100);
		assertEquals("Media Player Error: Unknown (1) -1004", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.btnPlay).getVisibility());
		assertFalse(service.isPlaying());
		// a stream address that can't be opened says so too, with no notification left buffering
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(RADIO)), new IOException("unreachable"));
		radio.findViewById(R.id.btnPlay).performClick();
		run(100);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Media Player Error: Unknown (1) -1004", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.btnPlay).getVisibility());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(579));
	}

	@Test
	public void aPausedStreamOutlastsItsBufferingAndGoesWithTheService() throws Exception {
		Activity menu = open(nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get()));
		clickMenuItem(menu, "Radio");
		run(1000);
		// This pauses the stream that has just started.
		menu.findViewById(R.id.btnPlay).performClick();
		// the stream keeps buffering while paused
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
		for (int k = 0; buffering != null && k < 200; k++)
			buffering.onBufferingUpdate(mediaPlayer, 100);
		run(100);
		// 200 buffering updates at 100 percent must not resume the paused stream.
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
	}

	@Test
	public void thePlayerOpenWhenTheUserLeavesTheAlbumIsOpenOnReturn() throws Exception {
		Activity playlist = album(shippedConfig());
		tapSong(playlist, 0);
		playlist.findViewById(R.id.btnPlay).performClick();
		leaveAndReturn(playlist);
		run(1000);
		assertEquals(View.VISIBLE, playlist.findViewById(R.id.player).getVisibility());
		assertEquals("First song", text(playlist, R.id.songTitle));
		// still paused as the user left it, and the play button works again
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		playlist.findViewById(R.id.btnPlay).performClick();
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void theRadioOpenWhenTheUserLeavesTheListMenuIsOpenOnReturn() throws Exception {
		// menuType 6 selects the list menu. The splash is turned off so MainActivity goes straight
		// to the menu.
		prefs().edit().putString("appConfig", shippedConfig().replace("\"menuType\": \"1\"", "\"menuType\": \"6\""))
				.putBoolean("showSplash", false).commit();
		Activity menu = open(nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertEquals(ListMenu.class, menu.getClass());
		// Row 8 is the radio.
		shadowOf(((ListMenu) menu).getListView()).performItemClick(8);
		run(1000);
		leaveAndReturn(menu);
		run(1000);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.player).getVisibility());
		assertEquals("Radio", text(menu, R.id.songTitle));
		assertTrue(player().isReallyPlaying());
		// One player means returning to the menu reuses the playing stream instead of creating
		// another player.
		assertEquals(1, players.size());
	}

	@Test
	public void aRadioWithoutItsStreamAddressSaysSo() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		// The radio section loses its URL key, so there is no address to play.
		ws.getAsJsonArray("sections").get(8).getAsJsonObject().remove("URL");
		prefs().edit().putString("appConfig", ws.toString()).commit();
		Activity menu = open(nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get()));
		clickMenuItem(menu, "Radio");
		run(1000);
		// It fails with the same toast as a stream that cannot be played.
		assertEquals("Media Player Error: Unknown (1) -1004", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnPlay).getVisibility());
	}

	@Test
	public void aSongTappedWhileThePlayerIsOpenPlaysWhenItOpensAgain() throws Exception {
		Activity playlist = album(shippedConfig());
		tapSong(playlist, 0);
		// The second tap comes while the first song is playing.
		tapSong(playlist, 1);
		// the first song plays on to its end; then the player opens with the song tapped
		run(91000);
		// The player icon reopens the player.
		playlist.findViewById(R.id.player_icon).performClick();
		run(1000);
		assertEquals("Second song", text(playlist, R.id.songTitle));
		assertEquals(song("song2.wav"), player().getSourceUri().toString());
		assertTrue(player().isReallyPlaying());
	}

	// The user goes to another screen and comes back to this one.
	static void leaveAndReturn(Activity a) {
		// A bare Instrumentation calls onPause and then onResume on this activity directly, with
		// no other screen in between.
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(a);
		system.callActivityOnResume(a);
	}

	// Taps the home menu's entry with this label.
	static void clickMenuItem(Activity menu, String label) {
		ViewPager pages = (ViewPager) menu.findViewById(R.id.gridpager);
		TextView t = find(menu.getWindow().getDecorView(), label);
		// Pages are turned one at a time until the label appears. The label must be on some page,
		// or t stays null and the climb below fails.
		for (int k = 0; t == null && k < pages.getAdapter().getCount(); k++) {
			pages.setCurrentItem(k, false);
			ShadowLooper.idleMainLooper();
			t = find(menu.getWindow().getDecorView(), label);
		}
		View row = t;
		// Climbing stops at the direct child of the AdapterView, because that item view is the one
		// whose position the grid can report.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> grid = (AdapterView<?>) row.getParent();
		int pos = grid.getPositionForView(row);
		grid.performItemClick(row, pos, pos);
	}

	static TextView find(View v, String label) {
		// Searches depth first and returns the first view whose whole text equals the label, in
		// child order.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				TextView t = find(((ViewGroup) v).getChildAt(k), label);
				if (t != null)
					return t;
			}
		return null;
	}
}
