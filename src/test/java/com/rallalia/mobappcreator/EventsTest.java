/*
 * Tests the events screen, the timetable image and the recreated and torn-down cases, laying
 * windows out at a fixed 480x800. The events screen is a two-page ViewPager: page pairs a page
 * index with its list by the page's position, and pages waits until both pages exist. textsIn
 * gathers every nonempty text under a view so a test can see which events a page lists. Some tests
 * first write items into ObjectCache under a section's key so the screen shows those items.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.EventModule.EventViewController;
import com.rallalia.mobappcreator.GraphCalendar.GraphCalendarView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;

import org.developerworks.android.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTest {

	/**
	 * Robolectric measures no windows by itself; laying the decor view out at exactly 480x800
	 * gives the pager its width and places its pages.
	 */
	static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/**
	 * Depth-first walk that adds the text of each TextView in view order; empty texts are skipped.
	 */
	static List<String> textsIn(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textsIn(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	// The list of the pager's page for position: 0 next events, 1 past events.
	static ListView page(final ViewPager pager, int position) throws Exception {
		final ListView[] list = new ListView[1];
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = ((PullToRefreshListView) pager.getChildAt(i).findViewById(R.id.pull_refresh_list)).getRefreshableView();
			// The order of the pager's children doesn't follow page order, so the page is found by
			// its left edge: page n starts at n times the pager's width, so page 1 starts at 480.
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth())
				list[0] = l;
		}
		// A 2000 px tall layout creates every row of the page, so performItemClick and textsIn see
		// them all.
		list[0].measure(0, 0);
		list[0].layout(0, 0, 480, 2000);
		return list[0];
	}

	// The pager once both pages are loaded and laid out.
	static ViewPager pages(final Activity events) throws Exception {
		final ViewPager pager = (ViewPager) events.findViewById(R.id.pager);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout(events);
				// The layout is redone on each poll because the pager adds its page views during
				// layout.
				return pager.getAdapter() != null && pager.getChildCount() == 2;
			}
		});
		return pager;
	}

	@Test
	public void nextAndPastEventsAndAnEventsDetailWithItsCalendarEntry() throws Exception {
		final Activity events = section(shippedConfig(), 3, null, null);
		assertEquals(EventViewController.class, events.getClass());
		final ViewPager pager = (ViewPager) events.findViewById(R.id.pager);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout(events);
				return pager.getAdapter() != null && pager.getChildCount() == 2;
			}
		});
		List<String> next = textsIn(page(pager, 0), new ArrayList<String>());
		List<String> past = textsIn(page(pager, 1), new ArrayList<String>());
		// Upcoming and past events must land only on their own page.
		assertTrue(next.toString(), next.contains("Summer concert") && next.contains("Book fair") && !next.contains("Spring festival"));
		assertTrue(past.toString(), past.contains("Spring festival") && !past.contains("Book fair"));

		ListView list = page(pager, 0);
		// Child 1 is the first upcoming event, "Summer concert".
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = nextActivity(events);
		assertTrue(intent.getBooleanExtra("isEvent", false));
		Activity detail = open(intent);
		List<String> onScreen = texts(detail);
		// The detail splits the event's date into day, year and time, each in its own view.
		assertTrue(onScreen.toString(), onScreen.contains("Summer concert") && onScreen.contains("15") && onScreen.contains("2035")
			&& onScreen.contains("21:00"));
		detail.findViewById(R.id.calendar_btn).performClick();
		Intent cal = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertEquals("Summer concert", cal.getStringExtra("title"));
		// The calendar entry lasts one hour: end minus begin is 3,600,000 ms.
		assertEquals(60 * 60 * 1000L, cal.getLongExtra("endTime", 0) - cal.getLongExtra("beginTime", 0));
	}

	@Test
	public void timetableImageKeepsItsFixedRowAndColumn() throws Exception {
		// imageRender is pointed at the test server so the timetable image is really fetched; the
		// assert fails if the replace matched nothing.
		String config = shippedConfig().replace("\"imageRender\": \"https://img.appbuilder.example/\"",
			"\"imageRender\": \"" + server.url() + "/\"");
		assertTrue(config.contains(server.url()));
		final Activity table = section(config, 20, null, null);
		assertEquals(GraphCalendarView.class, table.getClass());
		final ImageView program = (ImageView) table.findViewById(R.id.program_img);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The day, hour and corner images are compared below only after this bitmap is in
				// place.
				return program.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) program.getDrawable()).getBitmap().getWidth() > 100;
			}
		});
		MainConfig appState = Utils.getAppConfig(table);
		// The fixed row and column sizes come from Utils' relative sizes of 30 and 70: the day
		// strip must be one row high, and the hour and corner images one column wide.
		int rowHeight = Utils.getRelativeHeight(appState, 30), columnWidth = Utils.getRelativeWidth(appState, 70);
		assertEquals(rowHeight, ((BitmapDrawable) ((ImageView) table.findViewById(R.id.day_img)).getDrawable()).getBitmap().getHeight());
		assertEquals(columnWidth, ((BitmapDrawable) ((ImageView) table.findViewById(R.id.hour_img)).getDrawable()).getBitmap().getWidth());
		assertEquals(columnWidth, ((BitmapDrawable) ((ImageView) table.findViewById(R.id.corner_img)).getDrawable()).getBitmap().getWidth());
	}

	// An event whose date doesn't parse, and one without a date, still show; the detail leaves the date out and the
	// calendar entry its time.
	@Test
	public void eventsWithABadOrNoDateStillShowAndGoToTheCalendar() throws Exception {
		ArrayList<Message> cached = new ArrayList<Message>();
		// The first event has a date that doesn't parse and asks for its time; the second has no
		// date and empty extras.
		cached.add(FeedListTest.badlyDated("Street fair"));
		cached.get(0).setExtras("-showTime-");
		cached.add(new Message());
		cached.get(1).setTitle("Book swap");
		cached.get(1).setDescription("");
		cached.get(1).setExtras("");
		// The key names section 3 with a null category, which is how the screen is opened below,
		// so it starts from these two items.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_3_cat_null", cached);
		Activity events = section(shippedConfig(), 3, null, null);
		ViewPager pager = pages(events);
		ListView list = page(pager, 0);
		List<String> next = textsIn(list, new ArrayList<String>());
		assertTrue(next.toString(), next.contains("Street fair") && next.contains("Book swap"));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Activity detail = open(nextActivity(events));
		assertTrue(texts(detail).toString(), texts(detail).contains("Street fair"));
		// The detail hides its whole date block rather than showing a bad date.
		assertEquals(View.GONE, detail.findViewById(R.id.date_container).getVisibility());
		detail.findViewById(R.id.calendar_btn).performClick();
		Intent cal = shadowOf(detail).getNextStartedActivity();
		assertEquals("Street fair", cal.getStringExtra("title"));
		// Without a usable date the calendar intent still carries the title but no beginTime.
		assertFalse(cal.hasExtra("beginTime"));
	}

	// Recreated by the system (e.g. turned), the screen shows the same two pages; left while a page refreshes, it
	// takes the refresh's end quietly.
	@Test
	public void eventsComeBackRecreatedAndCanBeLeftWhileRefreshing() throws Exception {
		// The launcher reads the config from preferences.
		prefs().edit().putString("appConfig", shippedConfig()).commit();
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, new Intent().putExtra("section_pos", 3)).setup().get();
		ActivityController<EventViewController> c = Robolectric.buildActivity(EventViewController.class, nextActivity(launcher)).setup();
		pages(c.get());
		// recreate rebuilds the activity as the system would on rotation; c.get() now returns the
		// new instance, so the pager is looked up again.
		c.recreate();
		Activity events = c.get();
		ViewPager pager = pages(events);
		List<String> next = textsIn(page(pager, 0), new ArrayList<String>());
		List<String> past = textsIn(page(pager, 1), new ArrayList<String>());
		assertTrue(next.toString(), next.contains("Summer concert") && !next.contains("Spring festival"));
		assertTrue(past.toString(), past.contains("Spring festival") && !past.contains("Summer concert"));

		final List<Runnable> background = new ArrayList<Runnable>();
		// From here on AsyncTasks are collected, not run, so the refresh started next is still
		// pending when the screen is torn down.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// The page on screen is the one whose left edge is 0.
		View shown = pager.getChildAt(0).getLeft() == 0 ? pager.getChildAt(0) : pager.getChildAt(1);
		FeedListTest.pullToRefresh((PullToRefreshListView) shown.findViewById(R.id.pull_refresh_list));
		c.pause().stop().destroy();
		// The refresh runs only after destroy; idling the looper delivers its result to the
		// destroyed screen, and the test passes only if that throws nothing.
		background.get(0).run();
		ShadowLooper.idleMainLooper();
	}
}
