package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.HelperClasses.MobAppSchemeLauncher;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.PhotoViewModule.PhotoViewController;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinksOutTest extends AppTest {

	// Starts the app (this menu type) on a web section whose header links here, and taps the header.
	private static Intent tapHeaderLink(String menuType, String link) throws Exception {
		// Uses MenuFrameTest's config builder and launcher, then edits the first section, the web
		// section the home shows.
		JsonObject ws = MenuFrameTest.config(menuType, 10, 11);
		JsonObject web = ws.getAsJsonArray("sections").get(0).getAsJsonObject();
		web.addProperty("header", "header.png");
		web.addProperty("headerHeight", "60");
		web.addProperty("headerLink", link);
		Activity home = MenuFrameTest.startHome(ws);
		home.findViewById(R.id.header_img).performClick();
		// Returns the intent the header click started, not the activity.
		return nextActivity(home);
	}

	private static Activity startApp() throws Exception {
		// The path is relative, so the tests must run from the module directory; the shipped asset
		// config replaces whatever config an earlier test served.
		server.setConfig(new String(Files.readAllBytes(new File("src/main/assets/appConfig.json").toPath()), StandardCharsets.UTF_8));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		nextActivity(main);
		return main;
	}

	private static void install(String uri, String packageName) {
		// Registers a handler for ACTION_VIEW on exactly this URI, so the package manager resolves
		// that intent to packageName.View while other URIs stay unresolved.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".View";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void headerLinkOpensThePageInTheInAppBrowser() throws Exception {
		Intent browser = tapHeaderLink("4", "https://www.appbuilder.example/welcome.html");
		assertEquals(WebBrowserView.class.getName(), browser.getComponent().getClassName());
		Activity page = open(browser);
		WebView wv = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The page's WebView is the first child of the content view, and it must have loaded the
		// header link itself.
		assertEquals("https://www.appbuilder.example/welcome.html", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void youTubeLinkGoesToTheYouTubeAppElseTheWatchPageElseNowhere() throws Exception {
		Intent player = tapHeaderLink("4", "youtube:dQw4w9WgXcQ");
		assertEquals(OpenYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("ytv://dQw4w9WgXcQ", player.getDataString());
		// From here on, starting an intent that no activity resolves fails, so each step below
		// depends on the handlers install has added so far.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Activity nothing = open(player);
		assertNull(shadowOf(nothing).getNextStartedActivity());
		assertTrue(nothing.isFinishing());

		// Handlers add up: with only a browser for the watch URL the player opens that page, and
		// once vnd.youtube also resolves it is chosen while the browser is still registered.
		install("https://www.youtube.com/watch?v=dQw4w9WgXcQ", "a.browser");
		assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(open(player)).getNextStartedActivity().getDataString());
		install("vnd.youtube:dQw4w9WgXcQ", "a.youtube");
		assertEquals("vnd.youtube:dQw4w9WgXcQ", shadowOf(open(player)).getNextStartedActivity().getDataString());
	}

	@Test
	public void deepLinksOpenASectionAContentOrAPage() throws Exception {
		// Deep links are sent as ACTION_VIEW with FLAG_ACTIVITY_CLEAR_TOP and resolved through the
		// manifest, so the test sets the component from the resolved handler before opening it.
		Intent view = tapHeaderLink("4", "mobileapp://opensection?sectionID=112");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(MobAppSchemeLauncher.class.getName(), handler.activityInfo.name);
		// Three hops: MobAppSchemeLauncher, the activity it starts, then the one that starts,
		// ending at WebViewController for section 112 at position 1.
		Activity about = open(nextActivity(open(nextActivity(open(view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name))))));
		assertEquals(WebViewController.class, about.getClass());
		assertEquals(1, about.getIntent().getIntExtra("section_pos", -1));

		// The other links go straight to the scheme launcher: opencontent passes its id to
		// ContentLauncher as a string extra, and navigate.push passes its page parameter to
		// WebBrowserView as html_url.
		Intent content = nextActivity(open(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://opencontent?contentID=41")).setClass(about, MobAppSchemeLauncher.class)));
		assertEquals(ContentLauncher.class.getName(), content.getComponent().getClassName());
		assertEquals("41", content.getStringExtra("contentID"));
		Intent page = nextActivity(open(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://navigate.push?page=https://www.appbuilder.example/welcome.html")).setClass(about, MobAppSchemeLauncher.class)));
		assertEquals(WebBrowserView.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.appbuilder.example/welcome.html", page.getStringExtra("html_url"));
	}

	@Test
	public void contentByIdOpensInItsModuleAndIsCached() throws Exception {
		startApp();
		// Each row holds a content id, the activity its module must open and the section_pos it
		// must carry; each module is opened in turn with its content.
		Object[][] table = {
			{"11", DetailActivity.class, 1}, // a place
			{"41", LinksModule.class, 4},
			{"51", PhotoViewController.class, 5},
			{"71", PlaylistActivity.class, 7},
		};
		for (Object[] row : table) {
			Intent module = content((String) row[0]);
			assertEquals(row[0].toString(), ((Class<?>) row[1]).getName(), module.getComponent().getClassName());
			assertEquals(row[0].toString(), row[2], module.getIntExtra("section_pos", -1));
			open(module);
		}
		// Fetching id 11 above stored it under content_ plus the id, so the second launch starts
		// the detail during setup without any polling.
		assertNotNull(new ObjectCache().readObject(RuntimeEnvironment.getApplication(), "content_11"));
		// cached: the item opens at once, without asking the server
		Activity again = Robolectric.buildActivity(ContentLauncher.class, new Intent().putExtra("contentID", "11")).setup().get();
		Intent detail = shadowOf(again).getNextStartedActivity();
		assertEquals("Obelisco", detail.getStringExtra("title"));
		assertTrue(detail.getBooleanExtra("isMap", false));
	}

	@Test
	public void contentWithADateThatDoesNotParseStillOpensItsDetail() throws Exception {
		startApp();
		JsonObject content = JsonParser.parseString("{\"item\": {\"id\": \"91\", \"sectionID\": \"101\", \"title\": \"Street fair\", "
			+ "\"description\": \"\", \"date\": \"next Sunday\"}}").getAsJsonObject();
		content.add("section", WebPageTest.shippedJson().getAsJsonArray("sections").get(0));
		// Writing the item to the cache under content_91 means ContentLauncher opens it without
		// asking the server; its section is the shipped config's first section, and its date
		// cannot be parsed.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "content_91", new Gson().fromJson(content, JSONContent.class));
		Intent detail = content("91");
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(texts(open(detail)).contains("Street fair"));
	}

	@Test
	public void unknownContentIdShowsCouldNotObtainData() throws Exception {
		startApp();
		// For an unknown id the launcher must finish, show could_not_obtain_data and start
		// nothing.
		final Activity launcher = Robolectric.buildActivity(ContentLauncher.class, new Intent().putExtra("contentID", "999")).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return launcher.isFinishing();
			}
		});
		assertEquals(launcher.getString(R.string.could_not_obtain_data), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void callMailAndSmsSectionsSendTheirIntentAndTabsReturnToTheFirstSection() throws Exception {
		// Menu type 0 with the call, mail and SMS sections; switching to tab 1 starts the chain
		// that ends at the activity placing the call.
		Activity web = MenuFrameTest.startHome(MenuFrameTest.config("0", 10, 13, 14, 15));
		((android.widget.TabHost) web.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Activity click = open(nextActivity(open(nextActivity(web))));
		Intent call = shadowOf(click).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:541150000000", call.getDataString());
		// Returning from the call, even cancelled, sends the app back to section 0 through
		// ModuleLauncher and finishes the call activity.
		shadowOf(click).receiveResult(call, Activity.RESULT_CANCELED, null);
		Intent back = shadowOf(click).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("section_pos", -1));
		assertTrue(click.isFinishing());

		// launch opens positions 2 and 3 directly; mail is wrapped in a chooser, so its real
		// intent is EXTRA_INTENT, while SMS is started as is with the text in sms_body.
		Intent chooser = shadowOf(open(nextActivity(launch(2)))).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@sampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi, I am writing from Sample App.", mail.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = shadowOf(open(nextActivity(launch(3)))).getNextStartedActivity();
		assertEquals("sms:541150000001", sms.getDataString());
		assertEquals("Hi from Sample App", sms.getStringExtra("sms_body"));
	}

	// What ContentLauncher opens for this id, once its request has come back.
	private static Intent content(String contentID) throws Exception {
		Activity launcher = Robolectric.buildActivity(ContentLauncher.class, new Intent().putExtra("contentID", contentID)).setup().get();
		// Cached content is started during setup, so the intent may already be here.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// Otherwise polls at most 20 times, sleeping 500 ms and then running up to a second of
		// main-looper tasks so the answer can be delivered; it stops once an intent is started or
		// the launcher finishes, and returns null if neither happens.
		for (int i = 0; i < 20 && next == null && !launcher.isFinishing(); i++) {
			Thread.sleep(500);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			next = shadowOf(launcher).getNextStartedActivity();
		}
		return next;
	}

	/**
	 * Opens ModuleLauncher straight at a section position, without the menu.
	 */
	private static Activity launch(int section_pos) {
		return Robolectric.buildActivity(ModuleLauncher.class, new Intent().putExtra("section_pos", section_pos)).setup().get();
	}
}
