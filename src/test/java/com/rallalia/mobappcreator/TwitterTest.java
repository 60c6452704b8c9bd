/*
 * Tests the Twitter module screens against the suite's server, and in one test against an
 * HttpServer the test starts itself. section gives the module screen for a section. tweets waits
 * for the list, and clickSpan fires a link in a tweet's text. The tests read laid-out rows, tap
 * tweets and follow the intents they start. They cover the timeline of the section's search,
 * mention and link spans, an empty search, and a tweet whose date does not parse.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;

import com.rallalia.mobappcreator.Twitter.ClickableTextView;
import com.rallalia.mobappcreator.Twitter.TweetVC;
import com.rallalia.mobappcreator.Twitter.TwitterVC;
import com.mobappcreator.app_56674_83124.R;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends AppTest {
	/**
	 * Passed to section() and also used as the index into the shipped JSON's "sections" array.
	 */
	static final int TWITTER = 21;

	// The module screen of the section, opened from the home menu's launcher as a tap does.
	static ListView tweets(final Activity twitter) throws Exception {
		final ListView lv = (ListView) twitter.findViewById(R.id.twitter_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A toast also ends the wait, so the empty-search case finishes with a null
				// adapter instead of waiting for one.
				return lv.getAdapter() != null || ShadowToast.getLatestToast() != null;
			}
		});
		return lv;
	}

	@Test
	public void timelineShowsTheSectionsSearch() throws Exception {
		Activity twitter = section(TWITTER);
		assertEquals(TwitterVC.class, twitter.getClass());
		ListView lv = tweets(twitter);
		assertEquals(2, lv.getAdapter().getCount());
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 2000);
		List<String> onScreen = texts(twitter);
		assertTrue(onScreen.toString(), onScreen.contains("@sampleapp"));
		assertTrue(onScreen.toString(), onScreen.contains("Ana Example"));
		assertTrue(onScreen.toString(), onScreen.contains("Welcome to #sampleapp! http://t.co/abc123"));
		String age = ((android.widget.TextView) lv.getChildAt(0).findViewById(R.id.past_time)).getText().toString();
		assertTrue(age, age.trim().length() > 0);
	}

	// The spans of the tweet's text, by the string they cover.
	static void clickSpan(ClickableTextView text, String covered) {
		// The text must be a Spanned; a plain String here would throw ClassCastException.
		Spanned s = (Spanned) text.getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(covered)) {
				span.onClick(text);
				return;
			}
		// If no span covers exactly that text, the test fails.
		throw new AssertionError("no link " + covered + " in " + s);
	}

	@Test
	public void tweetLinksOpenTheBrowserAndTagsAndNamesTheTimeline() throws Exception {
		Activity twitter = section(TWITTER);
		// Position 1 is the second tweet, the one by "@ana_example".
		tweets(twitter).performItemClick(null, 1, 0);
		Intent next = nextActivity(twitter);
		assertEquals(TweetVC.class.getName(), next.getComponent().getClassName());
		Activity tweet = open(next);
		List<String> onScreen = texts(tweet);
		assertTrue(onScreen.toString(), onScreen.contains("@ana_example") && onScreen.contains("Ana Example"));
		ClickableTextView text = (ClickableTextView) ((android.view.ViewGroup) tweet.findViewById(R.id.tweet_message)).getChildAt(0);
		assertEquals("New photos in #sampleapp, ask @sampleapp for more", text.getText().toString());
		clickSpan(text, "@sampleapp");
		Intent timeline = nextActivity(tweet);
		assertEquals(TwitterVC.class.getName(), timeline.getComponent().getClassName());
		// The mention span opens a new timeline with the handle as its query, and that timeline
		// again lists 2 tweets.
		assertEquals("@sampleapp", timeline.getStringExtra("twitter_query"));
		assertEquals(2, tweets(open(timeline)).getAdapter().getCount());

		tweets(twitter).performItemClick(null, 0, 0);
		tweet = open(nextActivity(twitter));
		text = (ClickableTextView) ((android.view.ViewGroup) tweet.findViewById(R.id.tweet_message)).getChildAt(0);
		// The link span opens the in-app WebBrowserView with the URL in the "html_url" extra.
		clickSpan(text, "http://t.co/abc123");
		Intent web = nextActivity(tweet);
		assertEquals(WebBrowserView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://t.co/abc123", web.getStringExtra("html_url"));
	}

	@Test
	public void noTweetsShowsNoItemsFound() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		// The section's search is changed in a fresh copy of the shipped JSON, so the shared
		// configuration is untouched.
		ws.getAsJsonArray("sections").get(TWITTER).getAsJsonObject().addProperty("twitter_search", "#nothing");
		Activity none = section(ws.toString(), TWITTER, null, null);
		assertEquals(TwitterVC.class, none.getClass());
		ListView lv = tweets(none);
		// With no tweets the adapter stays null, and only the no_items_found toast shows.
		assertEquals(null, lv.getAdapter());
		assertEquals(none.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
	}

	// A tweet whose date doesn't parse still shows, without its age (the search answered by a server of the test's own).
	@Test
	public void aTweetWithADateThatDoesNotParseShowsWithoutItsAge() throws Exception {
		final byte[] answer = ("{\"statuses\": [{\"created_at\": \"just now\", \"text\": \"Hello\", \"user\": {\"name\": \"Ana Example\", "
			+ "\"screen_name\": \"ana_example\", \"profile_image_url\": \"avatar.png\"}}]}").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Every path gets the same one-tweet answer, with status 200 and the exact byte length.
		other.createContext("/", ex -> {
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		other.start();
		// The current server address is kept so the finally block can restore it for later tests.
		String online = System.getProperty("mobappcreator.server");
		System.setProperty("mobappcreator.server", "http://127.0.0.1:" + other.getAddress().getPort());
		try {
			Activity twitter = section(WebPageTest.shippedJson().toString(), TWITTER, null, null);
			ListView lv = tweets(twitter);
			lv.measure(0, 0);
			lv.layout(0, 0, 480, 2000);
			assertTrue(texts(twitter).toString(), texts(twitter).contains("Hello") && texts(twitter).contains("Ana Example"));
			// The unparsable "just now" date leaves the row's age text empty while the tweet
			// itself still shows.
			assertEquals("", ((android.widget.TextView) lv.getChildAt(0).findViewById(R.id.past_time)).getText().toString());
		} finally {
			System.setProperty("mobappcreator.server", online);
			other.stop(0);
		}
	}
}
