/*
 * Checks ModuleLauncher's routing: for each section position of the sample config it starts the
 * launcher with section_pos and takes the one intent the launcher starts. That intent's target
 * class and extras are compared with a table. MainActivity is set up first so the config is loaded
 * before the table reads sections from it. Each module found is then opened too, so it is also
 * checked that it starts.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rallalia.mobappcreator.EventModule.EventViewController;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.GraphCalendar.GraphCalendarView;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.ML.CatsViewControllerMS;
import com.rallalia.mobappcreator.ML.ItemsViewController;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerActivity;
import com.rallalia.mobappcreator.PhotoViewModule.PhotoViewController;
import com.rallalia.mobappcreator.PhotoViewModule.SwypePhotoView;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;
import com.rallalia.mobappcreator.VideoPlayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest extends AppTest {

	// What ModuleLauncher starts for these extras (null: nothing).
	private static Intent dispatch(Bundle extras) {
		// Started intents are recorded on the application's shadow, so clearing them first makes
		// getNextStartedActivity return only what this launcher started.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // what modules opened before
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, new Intent().putExtras(extras)).setup().get();
		// The launcher finishes itself once it has started the module.
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	private static Bundle pos(int section_pos) {
		Bundle b = new Bundle();
		b.putInt("section_pos", section_pos);
		return b;
	}

	@Test
	public void everySectionOfTheSampleOpensItsModuleWithTheExtrasItReads() throws Exception {
		nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Each row holds the position, the expected activity class, then name/value pairs of
		// extras; for sections 11 and 12 the expected HTML is read from the loaded config, so the
		// table does not repeat it.
		Object[][] table = {
			// section_pos, module, then extra name/value pairs the module reads
			{0, CategoryViewController.class}, // News shows its categories first
			{1, TableViewController.class},
			{2, TableViewController.class},
			{3, EventViewController.class},
			{4, LinksModule.class},
			{5, PhotoViewController.class},
			{6, SwypePhotoView.class},
			{7, PlaylistActivity.class},
			{8, TabRadioPlayerActivity.class},
			{9, VideoPlayerActivity.class},
			{10, WebViewController.class, "html_url", "https://www.appbuilder.example/welcome.html"},
			{11, WebViewController.class, "html_data", appStateSection(11).getHtmlBody()},
			{12, WebViewController.class, "html_data", appStateSection(12).getHtmlBody()},
			{13, ClickToController.class, "subtype", "call"},
			{14, ClickToController.class, "subtype", "mail"},
			{15, ClickToController.class, "subtype", "sms"},
			{16, CatsViewController.class, "cat_level", 1},
			{17, CatsViewControllerMS.class, "cat_level", 1},
			{18, ItemsViewController.class},
			{19, ShareViewController.class},
			{20, GraphCalendarView.class},
			{21, TwitterVC.class},
			{22, PluginVCActivity.class},
			{23, PhotoComposerActivity.class},
		};
		for (Object[] row : table) {
			int p = (Integer) row[0];
			Intent module = dispatch(pos(p));
			String what = "section " + p;
			assertEquals(what, ((Class<?>) row[1]).getName(), module.getComponent().getClassName());
			// Every module gets its position back as section_pos, along with the section's id from
			// the config.
			assertEquals(what, p, module.getIntExtra("section_pos", -1));
			assertEquals(what, appStateSection(p).getSectionID(), module.getStringExtra("section_id"));
			// k steps over the name/value pairs: for row 10, k = 2 compares the extra "html_url"
			// with row[3].
			for (int k = 2; k < row.length; k += 2)
				assertEquals(what + " " + row[k], row[k + 1], module.getExtras().get((String) row[k]));
			if (p != 8) // the radio screen needs its media service bound, which Robolectric does not do by itself
				open(module);
		}
		// The video section passes its clip as the intent's data rather than as an extra.
		assertEquals("https://video.appbuilder.example/live/clip.mp4", dispatch(pos(9)).getDataString());
		assertNull(dispatch(pos(24))); // empty_space opens nothing
	}

	/**
	 * Sections are read by position from the config the app holds in memory, the same one the
	 * launcher dispatched from.
	 */
	private static JSONSections appStateSection(int p) {
		return Utils.getAppConfig(org.robolectric.RuntimeEnvironment.getApplication()).getWs().getSections().get(p);
	}
}
