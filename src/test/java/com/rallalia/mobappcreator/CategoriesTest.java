/*
 * Drives the category screens of the first section: the plain list, the banner style and the
 * cover-flow style, each style chosen by rewriting the shipped config text. Each test taps a row,
 * follows the intent it starts to the next screen and checks the texts shown, down to the item
 * list. The last test swaps AsyncTask's executor so the loading work is held back. That lets it
 * close the cover flow while its waiting dialog is up, and only then run that work.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.Coverflow.CoverflowActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTest {

	// Lets ModuleLauncher open what the category screen asked it for.
	@Test
	public void categoryListOpensSubcategoriesThenTheirItems() throws Exception {
		// The shipped config turns on the category page for section 0, so its first screen must be
		// the category controller rather than the item list.
		Activity cats = section(shippedConfig(), 0, null, null);
		assertEquals(CategoryViewController.class, cats.getClass());
		ListView list = FeedListTest.loadedList(cats);
		List<String> onScreen = texts(cats);
		// The top level shows a "view all" row and the top-level categories only; "Sports" sits
		// one level down, so seeing it here would mean the levels were mixed.
		assertTrue(onScreen.toString(), onScreen.contains(cats.getString(R.string.view_all)) && onScreen.contains("Local")
			&& onScreen.contains("World") && !onScreen.contains("Sports"));
		// Row 3 is a category with children: the screen it leads to is again a category list,
		// holding "Sports".
		list.performItemClick(list.getChildAt(3), 3, 0);

		Activity sub = follow(cats);
		assertEquals(CategoryViewController.class, sub.getClass());
		ListView subList = FeedListTest.loadedList(sub);
		assertTrue(texts(sub).toString(), texts(sub).contains("Sports") && !texts(sub).contains("Local"));
		// Row 2 of the subcategory list is a leaf, so following it lands on the item list filtered
		// to that category, with the park story left out.
		subList.performItemClick(subList.getChildAt(2), 2, 0);

		Activity items = follow(sub);
		assertEquals(TableViewController.class, items.getClass());
		FeedListTest.loadedList(items);
		onScreen = texts(items);
		assertTrue(onScreen.toString(), onScreen.contains("Local team wins the cup") && onScreen.contains("Marathon breaks a record")
			&& !onScreen.contains("City opens a new park"));
	}

	@Test
	public void bannerRowsShowTheCategoryImagesAndOpenTheCategory() throws Exception {
		// The style is slipped in by text replacement right after showCategoryPage; the next
		// assert fails if the replace matched nothing, instead of letting the test run on the
		// default style.
		String config = shippedConfig().replace("\"showCategoryPage\": \"1\"", "\"showCategoryPage\": \"1\", \"categoryStyle\": \"2\"");
		assertTrue(config.contains("\"categoryStyle\": \"2\""));
		Activity cats = section(config, 0, null, null);
		ListView list = FeedListTest.loadedList(cats);
		// With style 2 each row shows its image background and hides the border.
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.border).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.bg).getVisibility());
		list.performItemClick(list.getChildAt(3), 3, 0);
		// A banner row does not open the next screen itself: it hands the category id and whether
		// it has deeper levels ("1") to the launcher intent checked here.
		Intent toLauncher = nextActivity(cats);
		assertEquals("2", toLauncher.getStringExtra("cat_id"));
		assertEquals("1", toLauncher.getStringExtra("has_more_cats"));
	}

	@Test
	public void coverFlowOpensACategorysItems() throws Exception {
		String config = shippedConfig().replace("\"showCategoryPage\": \"1\"", "\"showCategoryPage\": \"1\", \"categoryStyle\": \"1\"");
		final Activity cover = section(config, 0, null, null);
		assertEquals(CoverflowActivity.class, cover.getClass());
		final FancyCoverFlow flow = (FancyCoverFlow) cover.findViewById(R.id.fancyCoverFlow);
		// The cover flow fills its adapter asynchronously; the wait ends once both top-level
		// categories are in it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return flow.getAdapter() != null && flow.getAdapter().getCount() == 2;
			}
		});
		// Robolectric lays nothing out by itself; measuring and laying out at 480x400 creates the
		// child views that texts and performItemClick need.
		flow.measure(0, 0);
		flow.layout(0, 0, 480, 400);
		assertTrue(texts(cover).toString(), texts(cover).contains("Local"));
		flow.performItemClick(flow.getChildAt(0), 0, 0);

		Activity items = follow(cover);
		assertEquals(TableViewController.class, items.getClass());
		FeedListTest.loadedList(items);
		List<String> onScreen = texts(items);
		assertTrue(onScreen.toString(), onScreen.contains("City opens a new park") && !onScreen.contains("Summit ends with a deal"));
	}

	@Test
	public void leavingTheCoverFlowWhileItLoadsClosesItsWaitingDialog() throws Exception {
		String config = shippedConfig().replace("\"showCategoryPage\": \"1\"", "\"showCategoryPage\": \"1\", \"categoryStyle\": \"1\"");
		// The launcher reads the config from preferences, so it is stored there before the
		// launcher is built.
		prefs().edit().putString("appConfig", config).commit();
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, new Intent().putExtra("section_pos", 0)).setup().get();
		final List<Runnable> background = new ArrayList<Runnable>();
		// From here on AsyncTasks are only collected, not run, so the cover flow stays in its
		// loading state with the progress dialog showing.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Intent intent = nextActivity(launcher);
		assertEquals(CoverflowActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<CoverflowActivity> cover = Robolectric.buildActivity(CoverflowActivity.class, intent).setup();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		// Tearing the activity down must dismiss the dialog it opened.
		cover.pause().stop().destroy();
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		// The held tasks run on a copy of the list, since running them may add more; idling the
		// looper then delivers their results to the destroyed activity, and the test passes only
		// if that throws nothing.
		for (Runnable task : new ArrayList<Runnable>(background))
			task.run();
		ShadowLooper.idleMainLooper();
	}
}
