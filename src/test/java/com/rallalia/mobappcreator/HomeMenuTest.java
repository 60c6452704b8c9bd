/*
 * Drives the home menu through MainActivity with a saved config and checks what the menu shows and
 * what its taps start. config edits fields of the test server's shipped config, home saves that
 * config and follows the launcher to the menu screen, grid and find locate a page's GridView, and
 * tap clicks a cell and lets posted work run. Each test calls home itself, so a test's config is
 * only what it writes to the shared preferences before launching.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.mobappcreator.app_56674_83124.R;
import com.viewpagerindicator.CirclePageIndicator;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest extends AppTest {

	// The shipped config with these config fields changed (name, value, name, value...; a value may be JSON)
	static String config(Object... fields) throws Exception {
		// Parses a fresh copy on each call, so edits never reach server.config() or another call.
		// Fields are read in pairs, fields[i] as key and fields[i + 1] as value, so an odd count
		// throws ArrayIndexOutOfBoundsException on the last key. A JSONObject value is stored as a
		// nested object, not as a string.
		JSONObject ws = new JSONObject(server.config());
		for (int i = 0; i < fields.length; i += 2)
			ws.getJSONObject("config").put((String) fields[i], fields[i + 1]);
		return ws.toString();
	}

	// The home screen the launcher opens for this saved config (restart without splash)
	static Activity home(String config) throws Exception {
		// commit writes synchronously, so the saved config is in place when MainActivity is built
		// below; showSplash false lets the launcher go straight on to the menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit()
				.putString("appConfig", config).putBoolean("showSplash", false).commit();
		// Drops the parsed config held in memory, so the app reads the appConfig just saved
		// instead of one left by an earlier test.
		Utils.getAppConfig(RuntimeEnvironment.getApplication()).setWs(null); // as in a new process
		// Returns the screen opened from the intent MainActivity starts, not MainActivity itself.
		return open(nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	// The grid of a menu page, shown (MenuFragment gives page p's grid the id p * 10)
	static GridView grid(Activity menu, int page) {
		((ViewPager) menu.findViewById(R.id.gridpager)).setCurrentItem(page, false);
		// Without smooth scrolling the pager switches at once, and idling the main looper lets
		// that page lay out its grid before the search.
		ShadowLooper.idleMainLooper();
		// Page 0's grid has id 0 and page 8's has id 80; the result is null if that grid has not
		// been created.
		return find(menu.getWindow().getDecorView(), GridView.class, page * 10);
	}

	/**
	 * Depth-first search from v: v is checked before its children, and the first match in child
	 * order wins. A view with the right id but the wrong type is passed over and its children are
	 * still searched; null means nothing matched.
	 */
	static <T extends View> T find(View v, Class<T> type, int id) {
		if (type.isInstance(v) && v.getId() == id)
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, id);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The clicked view is null and the position also serves as the row id; idling afterwards runs
	 * what the click posted, so a started activity is recorded before the caller reads it.
	 */
	static void tap(GridView grid, int position) {
		grid.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gridMenuTypesGiveTheirColumnsRowsAndPages() throws Exception {
		// menu type, columns, rows; the sample has 25 menu sections
		int[][] types = {{1, 3, 1}, {2, 3, 2}, {3, 3, 3}, {5, 3, 4}, {8, 2, 1}, {9, 2, 2}, {10, 2, 3}, {11, 2, 4},
				{12, 4, 1}, {13, 4, 2}, {14, 4, 3}, {15, 4, 4}, {16, 5, 1}, {17, 5, 2}, {18, 5, 3}, {19, 5, 4},
				{20, 1, 1}, {21, 1, 2}, {22, 1, 3}, {23, 1, 4}};
		// Each row is {menu type, columns, rows}; page 0 must hold columns × rows cells, and the
		// page count is the ceiling of 25 over that. Type 5 gives 3 × 4 = 12 cells and (25 + 11) /
		// 12 = 3 pages; type 20 gives one cell and 25 pages.
		for (int[] t : types) {
			Activity menu = home(config("menuType", String.valueOf(t[0])));
			assertTrue(menu instanceof GridMenuActivity);
			GridView page = grid(menu, 0);
			assertEquals("columns of type " + t[0], t[1], page.getNumColumns());
			assertEquals("cells of type " + t[0], t[1] * t[2], page.getAdapter().getCount());
			ViewPager pager = (ViewPager) menu.findViewById(R.id.gridpager);
			assertEquals("pages of type " + t[0], (25 + t[1] * t[2] - 1) / (t[1] * t[2]), pager.getAdapter().getCount());
			menu.finish();
		}
	}

	@Test
	public void swipingTheIndicatorShowsTheNextPageAndATapOpensItsSection() throws Exception {
		// Moving the indicator to item 1 must move the pager as well; that page's first cell is
		// Events, whose item holds its title at index 0, and tapping it starts ModuleLauncher at
		// section_pos 3.
		Activity menu = home(server.config());
		CirclePageIndicator indicator = (CirclePageIndicator) menu.findViewById(R.id.indicator);
		indicator.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewPager) menu.findViewById(R.id.gridpager)).getCurrentItem());
		GridView page = grid(menu, 1);
		assertEquals("Events", ((String[]) page.getAdapter().getItem(0))[0]);
		tap(page, 0);
		Intent section = shadowOf(menu).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), section.getComponent().getClassName());
		assertEquals(3, section.getIntExtra("section_pos", -1));
	}

	@Test
	public void openingASectionRegistersTheVisit() throws Exception {
		Activity menu = home(server.config());
		// Taps cell 1 of the first page, then opens the ModuleLauncher it started and the activity
		// that one starts.
		tap(grid(menu, 0), 1);
		open(nextActivity(open(shadowOf(menu).getNextStartedActivity()))); // ModuleLauncher, then Places
		// The visit reaches the test server asynchronously, so this polls the recorded events
		// until one has sectionID 102.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (java.util.Map<String, String> hit : server.events())
					if ("102".equals(hit.get("sectionID")))
						return true;
				return false;
			}
		});
	}

	@Test
	public void swipeGalleryLinkOpensItsSection() throws Exception {
		Activity menu = home(server.config());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.infinite_viewpager).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.slide).getVisibility());
		// the empty_space cell (section 24, last page) fires the link of the gallery image shown
		tap(grid(menu, 8), 0);
		Intent link = shadowOf(menu).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), link.getComponent().getClassName());
		assertEquals(2, link.getIntExtra("section_pos", -1)); // mobileapp://opensection?sectionID=103
	}

	@Test
	public void slideshowGalleryFlipsAndItsSecondLinkOpensContent() throws Exception {
		// Only the style of the shipped gallery changes, so its images and links stay the same.
		JSONObject gallery = new JSONObject(server.config()).getJSONObject("config").getJSONObject("homeGallery");
		Activity menu = home(config("menuType", "12", "homeGallery", gallery.put("style", "slideshow")));
		ViewFlipper slide = (ViewFlipper) menu.findViewById(R.id.slide);
		assertEquals(View.VISIBLE, slide.getVisibility());
		assertEquals(2, slide.getChildCount());
		assertTrue(slide.isFlipping());
		// Moving to the second image makes the empty cell fire that image's link, which opens
		// content instead of a section.
		slide.showNext();
		tap(grid(menu, 6), 0); // section 24 with 4 per page
		Intent link = shadowOf(menu).getNextStartedActivity();
		assertEquals(ContentLauncher.class.getName(), link.getComponent().getClassName());
		assertEquals("1", link.getStringExtra("contentID")); // mobileapp://opencontent?contentID=1
	}

	@Test
	public void withoutGalleryImagesTheEmptySpaceDoesNothing() throws Exception {
		// Both image lists are empty, so the empty cell has no link to fire and nothing is
		// started.
		Activity menu = home(config("homeGallery", new JSONObject("{\"style\":\"swipe\",\"images\":[],\"imagesiPhone5\":[]}")));
		tap(grid(menu, 8), 0);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void headerAndFooterImagesShow() throws Exception {
		String withImages = config("menuHeaderImage", "header.png", "menuHeaderImagePositionX", "0",
				"menuHeaderImagePositionY", "0", "menuFooterImage", "background.png", "menuFooterType", "scroll");
		// the footer comes from the app's files, downloaded with a new config
		MainConfig appState = Utils.getAppConfig(RuntimeEnvironment.getApplication());
		// Gson maps the edited config onto WSResponse for the download helpers; && skips the
		// rename when the download fails, and either failure stops the test before the menu opens.
		WSResponse ws = new com.google.gson.Gson().fromJson(withImages, WSResponse.class);
		assertTrue(Utils.downloadAppFiles(RuntimeEnvironment.getApplication(), appState, ws)
				&& Utils.renameDownloadedFiles(RuntimeEnvironment.getApplication(), appState, ws));
		final Activity menu = home(withImages);
		assertNotNull(((ImageView) menu.findViewById(R.id.footer_img)).getDrawable());
		// Waits for a header drawable wider than one pixel, so a one-pixel drawable does not count
		// as the loaded image.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ImageView header = (ImageView) menu.findViewById(R.id.menu_header_img);
				return header.getDrawable() != null && header.getDrawable().getIntrinsicWidth() > 1;
			}
		});
	}

	@Test
	public void listMenuShowsAnimatedRowsAndATapOpensTheSection() throws Exception {
		// Type 6 opens a ListMenu instead of the grid, with animated rows and the row layout and
		// size fields set.
		Activity menu = home(config("menuType", "6", "menuRowAnimated", "1", "menuRowLayout", "1",
				"menuRowWidth", "300", "menuRowHeight", "44"));
		assertTrue(menu instanceof ListMenu);
		ListView list = ((ListMenu) menu).getListView();
		ShadowLooper.idleMainLooper();
		assertTrue(texts(menu).toString(), texts(menu).contains("News"));
		// Row 1 must start ModuleLauncher at section position 1.
		shadowOf(list).performItemClick(1);
		Intent section = shadowOf(menu).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), section.getComponent().getClassName());
		assertEquals(1, section.getIntExtra("section_pos", -1));
	}
}
