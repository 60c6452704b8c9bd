/*
 * Robolectric tests of the photo grid and swipe viewer sections, opened from the shipped config
 * through AppTest's section helper. pager waits for the viewer's ViewPager to get an adapter and
 * gives it a fixed 480x800 layout, and shown uses that layout to find the page now on screen. The
 * tests cover opening the viewer from a grid tap at the tapped position, paging and zooming in the
 * swipe section, the toast and finish on an empty feed, and the point during a pull-to-refresh at
 * which the refreshed feed replaces the cached one.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.HelperClasses.HackyViewPager;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.PhotoViewModule.PhotoViewController;
import com.rallalia.mobappcreator.PhotoViewModule.SwypePhotoView;

import org.developerworks.android.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppTest {

	static ViewPager pager(final Activity a) throws Exception {
		final ViewGroup box = (ViewGroup) a.findViewById(R.id.swype_container);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the container's last child is checked, and the wait holds until that child
				// is a ViewPager with an adapter set.
				View v = box.getChildAt(box.getChildCount() - 1);
				return v instanceof ViewPager && ((ViewPager) v).getAdapter() != null;
			}
		});
		ViewPager p = (ViewPager) box.getChildAt(box.getChildCount() - 1);
		// An exact 480x800 measure and layout give the pages their left offsets and the pager its
		// scroll, which shown depends on.
		p.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		p.layout(0, 0, 480, 800);
		return p;
	}

	// The page the pager shows now.
	static PhotoView shown(ViewPager p) {
		// Returns the first child whose left edge equals the pager's scroll offset; child order
		// need not match adapter order.
		for (int k = 0; k < p.getChildCount(); k++)
			if (p.getChildAt(k).getLeft() == p.getScrollX())
				return (PhotoView) p.getChildAt(k);
		// Null when no page lines up with the scroll, for example before a layout or in the middle
		// of a scroll.
		return null;
	}

	@Test
	public void gridShowsTheFeedsThumbnailsAndATapOpensTheSwipeViewerAtThatPhoto() throws Exception {
		Activity grid = section(shippedConfig(), 5, null, null);
		assertEquals(PhotoViewController.class, grid.getClass());
		final GridView g = ((PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter() != null;
			}
		});
		// The section's feed gives three thumbnails.
		assertEquals(3, g.getAdapter().getCount());
		// No view is passed; position 1 is the second photo.
		g.performItemClick(null, 1, 1);
		Intent swipe = nextActivity(grid);
		assertEquals(SwypePhotoView.class.getName(), swipe.getComponent().getClassName());
		// The tapped grid position goes to the viewer as "photo_pos".
		assertEquals(1, swipe.getIntExtra("photo_pos", -1));

		Activity viewer = open(swipe);
		ViewPager p = pager(viewer);
		assertEquals(1, p.getCurrentItem());
		PhotoView photo = shown(p);
		// A tap in the middle of the photo has to make the photo's text appear among the viewer's
		// texts.
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		assertTrue(texts(viewer).toString(), texts(viewer).contains("Purple"));
	}

	@Test
	public void swipeSectionOpensTheViewerDirectlyAndPagesThroughItsPhotos() throws Exception {
		Activity viewer = section(shippedConfig(), 6, null, null);
		assertEquals(SwypePhotoView.class, viewer.getClass());
		ViewPager p = pager(viewer);
		assertTrue(p instanceof HackyViewPager);
		assertEquals(2, p.getAdapter().getCount());
		assertEquals(0, p.getCurrentItem());
		// Jumps to the second page without animation; the layout below moves it to the scroll
		// position so shown can find it.
		p.setCurrentItem(1, false);
		p.layout(0, 0, 480, 800);
		final PhotoView photo = shown(p);
		// the photo comes from the web service's getFile (160x120)
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 160;
			}
		});
		// The zoom is set directly and read back to check that the view keeps a scale of 2.
		photo.setScale(2f);
		assertEquals(2f, photo.getScale(), 0.01f);
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		assertTrue(texts(viewer).toString(), texts(viewer).contains("Brown"));
	}

	@Test
	public void anEmptyPhotoFeedSaysSoAndTheSwipeViewerCloses() throws Exception {
		// Changing the section ID makes the feed request a section for which no photos come back.
		String empty = shippedConfig().replace("\"sectionID\": \"107\"", "\"sectionID\": \"999\"");
		Activity viewer = section(empty, 6, null, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(viewer.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		// The swipe viewer closes itself once it finds nothing to show.
		assertTrue(viewer.isFinishing());
	}

	// The refreshed feed (3 photos) replaces the cached one (30) only once the grid is told: a frame of the grid,
	// scrolled to its end, that the load ends in the middle of still finds the 30.
	@Test
	public void pullToRefreshSwapsThePhotosWhenTheGridIsTold() throws Exception {
		// Thirty old messages, ten times the three the refreshed feed will bring.
		ArrayList<Message> cached = new ArrayList<Message>();
		for (int k = 0; k < 30; k++)
			cached.add(FeedListTest.badlyDated("Old photo " + k));
		// The cache key is built from section 5 and a null category, matching the section(…, 5,
		// null, null) call below.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "section_5_cat_null", cached);
		Activity grid = section(shippedConfig(), 5, null, null);
		PullToRefreshGridView ptr = (PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid);
		final GridView g = ptr.getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter() != null;
			}
		});
		// Only 160 px tall, so most of the 30 items lie off screen and the grid has to scroll to
		// reach the end.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 480, 160);

		final List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask background work is collected instead of run, so the test decides when the
		// refresh load executes.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		FeedListTest.pullToRefresh(ptr);
		// Scrolls to the last of the 30 cached items.
		g.setSelection(29);
		// A new frame begins with the measure pass; the load runs between it and the layout below.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		// Runs the refresh load's background step in the middle of that frame.
		background.get(0).run();
		g.layout(0, 0, 480, 160);
		// The frame still lays out the 30 cached items, so item 29 remains visible.
		assertEquals(29, g.getLastVisiblePosition());
		// Running main-looper work delivers the load result to the grid, and only then does the
		// count change to 3.
		ShadowLooper.idleMainLooper();
		assertEquals(3, g.getAdapter().getCount());
	}
}
