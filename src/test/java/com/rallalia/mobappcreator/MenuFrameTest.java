/*
 * Checks the menus that frame section screens: a tab bar with a More list, a side drawer with an
 * optional header image, and a ResideMenu. config() cuts the config under test down to the chosen
 * sections and fixes the row size and layout. startHome() serves and stores that config, starts
 * MainActivity and follows ModuleLauncher to the first section screen. Each test opens its menu
 * through the UI or the home item, picks a row and checks the section_pos extra of the screen
 * reached.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.TabMenu.TabMenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MenuFrameTest extends AppTest {

	// The shipped config with this menu type and only these of its sections, in this order; served and saved as the app's config.
	static JsonObject config(String menuType, int... sections) throws Exception {
		JsonObject ws = JsonParser.parseString(shippedConfig()).getAsJsonObject();
		ws.getAsJsonObject("config").addProperty("menuType", menuType);
		// Row width 200, height 44 and layout 2 are written as strings.
		ws.getAsJsonObject("config").addProperty("menuRowWidth", "200");
		ws.getAsJsonObject("config").addProperty("menuRowHeight", "44");
		ws.getAsJsonObject("config").addProperty("menuRowLayout", "2");
		JsonArray all = ws.getAsJsonArray("sections"), some = new JsonArray();
		// Sections are copied in the given order, so the section_pos values checked later count
		// positions in this new list. An index given twice appears twice.
		for (int i : sections)
			some.add(all.get(i));
		ws.add("sections", some);
		return ws;
	}

	// Starts the app with this config and returns the first screen its launcher opens through ModuleLauncher.
	static Activity startHome(JsonObject ws) throws Exception {
		// The same config is both served and stored, so the copy read at start and any copy
		// fetched from the server agree.
		server.setConfig(ws.toString());
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putString("appConfig", ws.toString()).commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent launcher = nextActivity(main);
		assertEquals(ModuleLauncher.class.getName(), launcher.getComponent().getClassName());
		// The launcher is opened first, then the screen it starts.
		return open(nextActivity(open(launcher)));
	}

	// The labels of the tab bar (Robolectric's TabHost keeps the tab views as its own children).
	static List<String> tabLabels(Activity a) {
		List<String> out = new ArrayList<String>();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView label = (TextView) tabs.getChildAt(i).findViewById(R.id.tabsText);
			// Tab-host children without a tabsText view are skipped.
			if (label != null)
				out.add(label.getText().toString());
		}
		return out;
	}

	@Test
	public void tabMenuShowsFourTabsAndMoreWhichListsTheRest() throws Exception {
		// web, about, copyright, places, call, links
		JsonObject ws = config("0", 10, 11, 12, 1, 13, 4);
		ws.getAsJsonArray("sections").get(1).getAsJsonObject().remove("icon"); // a harmless mistake: the tab keeps its label
		Activity web = startHome(ws);
		assertEquals(WebViewController.class, web.getClass());
		TabHost tabs = (TabHost) web.findViewById(android.R.id.tabhost);
		// Only four sections get tabs, then comes More. Call and links go to the More list.
		assertEquals(Arrays.asList("Web", "About us", "Copyright", "Places", "More"), tabLabels(web));

		tabs.setCurrentTab(1);
		Activity about = follow(web);
		assertEquals(WebViewController.class, about.getClass());
		assertEquals(1, about.getIntent().getIntExtra("section_pos", -1));
		// Switching tabs opens the section's screen and finishes the old one.
		assertTrue(web.isFinishing());

		((TabHost) about.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		Activity more = open(nextActivity(about));
		assertEquals(TabMenuList.class, more.getClass());
		ListView list = (ListView) more.findViewById(android.R.id.list);
		// One looper pass lets the list get its adapter.
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(more).toString(), texts(more).contains("Links"));
		// Row 1 is links, the sixth section, so its position is 5. It opens through the launcher,
		// which is why there are two opens.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity links = open(nextActivity(open(nextActivity(more))));
		assertEquals(5, links.getIntent().getIntExtra("section_pos", -1));
	}

	@Test
	public void sideDrawerOpensFromTheToggleAndARowOpensItsSection() throws Exception {
		Activity web = startHome(config("4", 10, 11, 12));
		DrawerLayout drawer = (DrawerLayout) web.findViewById(R.id.drawer_layout);
		ListView rows = (ListView) web.findViewById(R.id.list_slidermenu);
		assertFalse(drawer.isDrawerOpen(rows));
		web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Each computeScroll call moves the drawer's slide one step. Without these ten 100 ms
		// passes it would not finish opening.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(rows));
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(texts(web).toString(), texts(web).contains("Copyright"));
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Activity copyright = follow(web);
		assertEquals(2, copyright.getIntent().getIntExtra("section_pos", -1));
		assertTrue(web.isFinishing());
	}

	@Test
	public void sideDrawerHeaderShowsItsImageAndATapOpensItsLinkInTheBrowser() throws Exception {
		JsonObject ws = config("4", 10, 11);
		// Pointing imageRender at the test server makes header.png load from there.
		ws.getAsJsonObject("config").addProperty("imageRender", server.url() + "/");
		ws.getAsJsonObject("config").addProperty("menuHeaderImage", "header.png");
		ws.getAsJsonObject("config").addProperty("menuHeaderLink", "https://www.appbuilder.example/welcome.html");
		Activity web = startHome(ws);
		final DrawerLayout drawer = (DrawerLayout) web.findViewById(R.id.drawer_layout);
		web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(web.findViewById(R.id.list_slidermenu)));
		// the header is added to the drawer, in a layout of its own, once header.png has come from imageRender
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawer.getChildAt(0) instanceof LinearLayout
					&& ((ImageView) ((LinearLayout) drawer.getChildAt(0)).getChildAt(0)).getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) ((ImageView) ((LinearLayout) drawer.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap().getWidth() == 320;
			}
		});
		ImageView header = (ImageView) ((LinearLayout) drawer.getChildAt(0)).getChildAt(0);
		// One more looper pass gives the header its laid-out width and height.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(header.getWidth() + "x" + header.getHeight(), header.isShown() && header.getWidth() > 0 && header.getHeight() > 0);
		header.performClick();
		Intent browser = nextActivity(web);
		assertEquals(WebBrowserView.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://www.appbuilder.example/welcome.html", browser.getStringExtra("html_url"));
	}

	@Test
	public void resideMenuOpensFromTheHomeButtonAndARowOpensItsSection() throws Exception {
		JsonObject ws = config("24", 10, 11, 12);
		ws.getAsJsonObject("config").addProperty("menuPositionY", "150"); // the rows start below this point
		Activity web = startHome(ws);
		// The ResideMenu sits as the first child of the window's decor view.
		com.special.ResideMenu.ResideMenu reside = (com.special.ResideMenu.ResideMenu) ((android.view.ViewGroup) web.getWindow().getDecorView()).getChildAt(0);
		assertFalse(reside.isOpened());
		web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ShadowLooper.idleMainLooper();
		assertTrue(reside.isOpened());
		ListView rows = reside.getMenuList();
		assertEquals(3, rows.getAdapter().getCount());
		int top = ((android.widget.FrameLayout.LayoutParams) rows.getLayoutParams()).topMargin;
		// The 150 is converted with the same helper the app uses, and the list's top margin must
		// be no smaller than the result.
		int y = Utils.getRelativeHeight(Utils.getAppConfig(web), 150, 1);
		assertTrue(top + " above " + y, top >= y);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity about = follow(web);
		assertEquals(1, about.getIntent().getIntExtra("section_pos", -1));
		// Picking a row also closes the menu.
		assertFalse(reside.isOpened());
	}
}
