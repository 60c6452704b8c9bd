/*
 * Tests list screens built on PullToRefreshListView: paging through the news, the offline cache
 * and pull to refresh, header and footer links, an empty feed, link rows, and items with bad or no
 * dates. loadedList waits until the adapter holds more than two entries and lays the list out tall
 * enough to create every row. pullToRefresh fires the library's private refresh listener as a
 * pull-and-release would. Cached items are written into ObjectCache under
 * "section_<pos>_cat_<cat>" before a section opens; a null category makes "null" and an empty one
 * nothing.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import org.developerworks.android.Message;
import org.robolectric.shadows.ShadowToast;
import com.mobappcreator.app_56674_83124.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest extends AppTest {

	// The shipped config, as the app keeps it after its first start.
	// The rows the list shows once its feed has loaded.
	static ListView loadedList(Activity a) throws Exception {
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter counts two entries besides the items, as the later counts 7 + 2 and
				// 3 + 2 show, so more than two means at least one item arrived.
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		list.measure(0, 0);
		// 4000 px tall creates every row, so texts and performItemClick reach them all.
		list.layout(0, 0, 480, 4000);
		return list;
	}

	// What the list does when the user pulls it down and lets go: it calls its refresh listener.
	@SuppressWarnings("unchecked")
	static <T extends View> void pullToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<T> ptr) throws Exception {
		// mOnRefreshListener is private in PullToRefreshBase, so it is read by reflection;
		// setRefreshing(false) first puts the view into its refreshing state without scrolling, as
		// after a release.
		java.lang.reflect.Field f = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		ptr.setRefreshing(false);
		((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<T>) f.get(ptr)).onRefresh(ptr);
	}

	@Test
	public void newsListShowsRowsPagesOnAndOpensTheDetail() throws Exception {
		Activity tvc = section(shippedConfig(), 0, "", "");
		assertEquals(TableViewController.class, tvc.getClass());
		final ListView list = loadedList(tvc);
		List<String> onScreen = texts(tvc);
		assertTrue(onScreen.toString(), onScreen.contains("City opens a new park"));
		// This story only comes with the second page, so it must not show before the list pages
		// on.
		assertTrue(onScreen.toString(), !onScreen.contains("Markets close higher"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				list.layout(0, 0, 480, 4000);
				// The layout is redone on each poll so rows are created for the page that arrives;
				// 7 items plus the 2 extra entries.
				return list.getAdapter().getCount() >= 7 + 2;
			}
		});
		assertTrue(texts(tvc).toString(), texts(tvc).contains("Markets close higher"));

		// Child 2 is the second item.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent detail = nextActivity(tvc);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Library hours extended", detail.getStringExtra("title"));
	}

	@Test
	public void offlineItShowsTheCachedCopyAndPullToRefreshReloadsAndRewritesIt() throws Exception {
		Message stale = new Message();
		stale.setTitle("Old video");
		stale.setDescription("");
		stale.setDate("2015-01-01 10:00:00");
		ArrayList<Message> cached = new ArrayList<Message>();
		cached.add(stale);
		Context ctx = RuntimeEnvironment.getApplication();
		// The key matches section 2 opened with a null category, so the screen starts from this
		// one-item copy.
		new ObjectCache().writeObject(ctx, "section_2_cat_null", cached);
		String online = System.getProperty("mobappcreator.server");
		// Points the app at a local port with nothing on it, so the fetch fails and the cached
		// copy shows; finally restores the address so the refresh below and later tests go online.
		System.setProperty("mobappcreator.server", "http://127.0.0.1:9");
		Activity videos;
		try {
			final Activity v = section(shippedConfig(), 2, null, null);
			videos = v;
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ((PullToRefreshListView) v.findViewById(R.id.pull_refresh_list)).getRefreshableView().getCount() > 2;
				}
			});
			assertTrue(texts(videos).toString(), texts(videos).contains("Old video"));
		} finally {
			System.setProperty("mobappcreator.server", online);
		}

		final PullToRefreshListView ptr = (PullToRefreshListView) videos.findViewById(R.id.pull_refresh_list);
		// Now online, the refresh fetches the section's three videos, which replace the cached
		// one.
		pullToRefresh(ptr);
		final ListView list = ptr.getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 3 items plus the 2 extra entries, and the spinner gone, mean the refresh ended.
				return list.getAdapter().getCount() == 3 + 2 && !ptr.isRefreshing();
			}
		});
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> onScreen = texts(videos);
		assertTrue(onScreen.toString(), onScreen.contains("Welcome video") && !onScreen.contains("Old video"));
		// the third video has no image: its row shows none
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.logo).getVisibility());
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.logo).getVisibility());
		@SuppressWarnings("unchecked")
		List<Message> rewritten = (List<Message>) new ObjectCache().readObject(ctx, "section_2_cat_null");
		assertEquals(3, rewritten.size());
		assertEquals("Welcome video", rewritten.get(0).getTitle());
	}

	@Test
	public void headerAndFooterImagesFollowTheirLinks() throws Exception {
		// A footer is added by text replacement after headerLink, reusing the header image; the
		// assert fails if the replace matched nothing.
		String config = shippedConfig().replace("\"headerLink\": \"mobileapp://opensection?sectionID=111\"",
			"\"headerLink\": \"mobileapp://opensection?sectionID=111\", \"footer\": \"header.png\", \"footerHeight\": \"40\", \"footerLink\": \"youtube:dQw4w9WgXcQ\"");
		assertTrue(config.contains("footerLink"));
		Activity news = section(config, 0, "", "");
		loadedList(news);
		news.findViewById(R.id.header_img).performClick();
		Intent header = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, header.getAction());
		// The header link is opened as an ACTION_VIEW intent with its URI unchanged.
		assertEquals("mobileapp://opensection?sectionID=111", header.getDataString());
		news.findViewById(R.id.footer_img).performClick();
		Intent footer = shadowOf(news).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), footer.getComponent().getClassName());
		// A youtube: link goes to the player, rewritten to the ytv scheme.
		assertEquals("ytv://dQw4w9WgXcQ", footer.getDataString());
	}

	@Test
	public void aFeedWithNoItemsSaysSo() throws Exception {
		// With the section id swapped for 999 the feed yields no items, and the screen reports
		// that with a toast.
		Activity videos = section(shippedConfig().replace("\"sectionID\": \"103\"", "\"sectionID\": \"999\""), 2, null, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(videos.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachLinkRowActs() throws Exception {
		Activity links = section(shippedConfig(), 4, null, null);
		assertEquals(com.rallalia.mobappcreator.Links.LinksModule.class, links.getClass());
		ListView list = loadedList(links);
		assertTrue(texts(links).contains("Call the office"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent call = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Row 1 dials straight away with ACTION_CALL rather than opening the dialer.
		assertEquals("tel:541150000000", call.getDataString());
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent sms = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:541150000001"), sms.getData());
		assertEquals("Hello from Sample App", sms.getStringExtra("sms_body"));
		list.performItemClick(list.getChildAt(3), 3, 0);
		// Mail goes through a chooser; the mail intent is carried in its EXTRA_INTENT.
		Intent mail = shadowOf(links).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@sampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		list.performItemClick(list.getChildAt(4), 4, 0);
		Intent web = shadowOf(links).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.appbuilder.example/welcome.html", web.getStringExtra("html_url"));
	}

	// A date that doesn't parse (here cached) or none at all (an outside feed without dates) leaves the time out:
	// the item still shows, opens (also alone, straight into its detail) and refreshes.
	@Test
	public void itemsWithABadOrNoDateStillShowOpenAndRefresh() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		JsonObject news = ws.getAsJsonArray("sections").get(0).getAsJsonObject();
		// Section 0 becomes an outside-feed section that opens an item's detail by itself when it
		// is the only one.
		news.addProperty("disableOpenDetailsAutomatically", "0");
		news.addProperty("useURLFeed", "1");
		news.addProperty("urlExternalFeed", "https://feeds.example/api/v3/?m=getCategories&secID=101");
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayList<Message> cached = new ArrayList<Message>();
		cached.add(badlyDated("Street fair"));
		// The key has an empty category, as the section is opened with "" below.
		new ObjectCache().writeObject(ctx, "section_0_cat_", cached);
		// With one cached item the section goes straight to its detail instead of showing the
		// list.
		Intent alone = nextActivity(section(ws.toString(), 0, "", ""));
		assertEquals(DetailActivity.class.getName(), alone.getComponent().getClassName());
		assertEquals("Street fair", alone.getStringExtra("title"));

		// A second cached item keeps the list on screen.
		cached.add(badlyDated("Book swap"));
		new ObjectCache().writeObject(ctx, "section_0_cat_", cached);
		final Activity tvc = section(ws.toString(), 0, "", "");
		final ListView list = loadedList(tvc);
		assertTrue(texts(tvc).toString(), texts(tvc).contains("Book swap"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("Street fair", nextActivity(tvc).getStringExtra("title"));

		final PullToRefreshListView ptr = (PullToRefreshListView) tvc.findViewById(R.id.pull_refresh_list);
		pullToRefresh(ptr);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				list.layout(0, 0, 480, 4000);
				// After the refresh the outside feed's entries are shown and the cached items are
				// gone.
				return texts(tvc).contains("Local") && texts(tvc).contains("World") && !texts(tvc).contains("Book swap");
			}
		});
	}


	@Test
	public void smsAndMailLinksWithoutTheirLaterPartsStillSend() throws Exception {
		ArrayList<Message> cached = new ArrayList<Message>();
		// An sms link with no body, a mailto with no subject, and a mailto whose part after &
		// becomes the subject.
		for (String link : new String[] {"sms:541150000001", "mailto:info@sampleapp.example", "mailto:info@sampleapp.example&Hello"}) {
			Message m = new Message();
			m.setTitle(link);
			m.setDescription(link);
			cached.add(m);
		}
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_4_cat_null", cached);
		Activity links = section(shippedConfig(), 4, null, null);
		ListView list = loadedList(links);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent sms = shadowOf(links).getNextStartedActivity();
		assertEquals(Uri.parse("sms:541150000001"), sms.getData());
		// An sms link without a body sends no sms_body extra at all.
		assertEquals(null, sms.getStringExtra("sms_body"));
		for (int row = 2; row <= 3; row++) {
			list.performItemClick(list.getChildAt(row), row, 0);
			Intent mail = shadowOf(links).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("info@sampleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			// Only the link with a part after & gets a subject.
			assertEquals(row == 3 ? "Hello" : null, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}
	/**
	 * A Message whose date doesn't parse; EventsTest uses it too.
	 */
	static Message badlyDated(String title) {
		Message m = new Message();
		m.setTitle(title);
		m.setDescription("");
		m.setDate("next Sunday");
		return m;
	}
}
