/*
 * Exercises catalogue screens built on MercadoLibre data: category lists, item lists and grids,
 * search, product pages, and what they show when the test server is down. section() reaches each
 * screen by one of three section indexes, and rows() waits until a screen's task has filled its
 * view. tap() clicks a position and returns the intent that click started. count() gives data rows
 * only, while positions passed to tap() on a ListView include its pull-to-refresh header.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rallalia.mobappcreator.ML.BuyWebView;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.ML.CatsViewControllerMS;
import com.rallalia.mobappcreator.ML.ItemsViewController;
import com.rallalia.mobappcreator.ML.ItemsViewControllerMS;
import com.rallalia.mobappcreator.ML.ProductViewer;
import com.rallalia.mobappcreator.ML.ProductViewerMS;
import com.mobappcreator.app_56674_83124.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MercadoLibreTest extends AppTest {
	/**
	 * These are section indexes in the config under test.
	 */
	static final int MELI = 16, SHOP = 17, PRODUCTS = 18;

	// The list or grid of the screen once its task has filled it (or shown its toast).
	@SuppressWarnings("rawtypes")
	static AdapterView rows(Activity a, int id) throws Exception {
		final AdapterView v = (AdapterView) ((PullToRefreshBase) a.findViewById(id)).getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A toast also ends the wait, so a load that fails with a message does not wait
				// forever.
				return v.getAdapter() != null || ShadowToast.getLatestToast() != null;
			}
		});
		v.measure(0, 0);
		// A tall layout gives every row a child view, so texts() can read them all.
		v.layout(0, 0, 480, 4000);
		return v;
	}

	// Rows of data, without the pull-to-refresh header and footer of a list.
	static int count(AdapterView<?> v) {
		if (v instanceof ListView)
			return ((ListView) v).getCount() - ((ListView) v).getHeaderViewsCount() - ((ListView) v).getFooterViewsCount();
		return v.getCount();
	}

	static Intent tap(Activity a, AdapterView<?> v, int position) throws Exception {
		// The click passes no view and id 0, only the position.
		v.performItemClick(null, position, 0);
		return nextActivity(a);
	}

	// With the service down: the screen's "no items found", its progress dialog closed, and a pull-to-refresh that ends.
	@SuppressWarnings("unchecked")
	static AdapterView<?> emptyWhileDown(Activity a, int id) throws Exception {
		final PullToRefreshBase<AdapterView<?>> pull = (PullToRefreshBase<AdapterView<?>>) a.findViewById(id);
		final AdapterView<?> v = pull.getRefreshableView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return v.getAdapter() != null;
			}
		});
		assertEquals(a.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		// Both the "no items found" toast and a closed progress dialog are required.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The refresh listener is only held in a private field, so it is read by reflection and
		// called directly. The wait then checks that refreshing ends even with no service.
		pull.setRefreshing(false);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<AdapterView<?>>) listener.get(pull)).onRefresh(pull);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !pull.isRefreshing();
			}
		});
		return v;
	}

	@Test
	public void categoriesGoOneLevelDeeperUntilCatDeepThenToTheItems() throws Exception {
		Activity top = section(MELI);
		assertEquals(CatsViewController.class, top.getClass());
		AdapterView<?> cats = rows(top, R.id.pull_refresh_list);
		List<String> onScreen = texts(top);
		assertTrue(onScreen.toString(), onScreen.contains("Celulares y Telefonos") && onScreen.contains("Computacion"));
		Intent next = tap(top, cats, 2);
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		Activity second = open(nextActivity(open(next)));
		assertEquals(CatsViewController.class, second.getClass());
		AdapterView<?> sub = rows(second, R.id.pull_refresh_list);
		assertTrue(texts(second).contains("Celulares y Smartphones"));
		Intent items = tap(second, sub, 2);
		assertEquals(ItemsViewController.class.getName(), items.getComponent().getClassName());
		// The second-level row opens items for category MLA1055.
		assertEquals("MLA1055", items.getStringExtra("cat_id"));
		Activity list = open(items);
		assertEquals(2, count(rows(list, R.id.pull_refresh_list)));
		assertTrue(texts(list).toString(), texts(list).contains("$ 2499.99"));
	}

	@Test
	public void shopSearchFromTheActionBarShowsTheMatchingItemsInTheGrid() throws Exception {
		CatsViewControllerMS top = (CatsViewControllerMS) section(SHOP);
		rows(top, R.id.pull_refresh_list);
		// A search from the action bar opens the items grid.
		top.onQueryTextSubmit("pulgadas");
		Intent next = nextActivity(top);
		assertEquals(ItemsViewControllerMS.class.getName(), next.getComponent().getClassName());
		Activity grid = open(next);
		AdapterView<?> items = rows(grid, R.id.pull_refresh_grid);
		assertEquals(2, count(items));
		List<String> onScreen = texts(grid);
		assertTrue(onScreen.toString(), onScreen.contains("Notebook 14 pulgadas") && onScreen.contains("$ 8999.50"));
		Intent product = tap(grid, items, 1);
		assertEquals(ProductViewerMS.class.getName(), product.getComponent().getClassName());
		assertTrue(texts(open(product)).contains("Notebook 14 pulgadas"));
	}

	@Test
	public void shopItemsShowInTheGridUnderTheTabMenuToo() throws Exception {
		CatsViewControllerMS top = (CatsViewControllerMS) MenuFrameTest.startHome(MenuFrameTest.config("0", SHOP, MELI));
		top.onQueryTextSubmit("pulgadas");
		Activity grid = open(nextActivity(top));
		assertEquals(2, count(rows(grid, R.id.pull_refresh_grid)));
	}

	@Test
	public void aSearchInTheShopGridLeavesViewAllItsOwnItems() throws Exception {
		Activity top = section(SHOP);
		// Row 1 of the shop's list opens the grid of all items.
		Intent all = tap(top, rows(top, R.id.pull_refresh_list), 1);
		ItemsViewControllerMS grid = (ItemsViewControllerMS) open(all);
		final AdapterView<?> items = rows(grid, R.id.pull_refresh_grid);
		assertEquals(5, count(items));
		// In the grid, a search narrows the list in place from 5 items to 2.
		grid.onQueryTextSubmit("pulgadas");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(items) == 2;
			}
		});
		assertTrue(texts(open(tap(grid, items, 1))).contains("Notebook 14 pulgadas"));
		// Reopening the same intent shows all 5 items again, so the search did not change that
		// screen's list.
		assertEquals(5, count(rows(open(all), R.id.pull_refresh_grid)));
	}

	@Test
	public void withTheServiceDownTheCategoriesItemsAndShopShowNoItemsFound() throws Exception {
		// The server is restarted in finally so later tests have it.
		server.stop();
		try {
			// Each pair is a section and the id of the view on the screen its first row opens.
			int[][] screens = {{MELI, R.id.pull_refresh_list}, {SHOP, R.id.pull_refresh_grid}};
			for (int[] screen : screens) {
				Activity top = section(screen[0]);
				AdapterView<?> cats = emptyWhileDown(top, R.id.pull_refresh_list);
				// One row is still shown in the category list while the service is down, and the
				// screen it opens has none.
				assertEquals(1, count(cats));
				assertEquals(0, count(emptyWhileDown(open(tap(top, cats, 1)), screen[1])));
			}
		} finally {
			startServer();
		}
	}

	@Test
	public void productShowsPriceConditionAndOpensBuyAndDescription() throws Exception {
		Activity list = section(PRODUCTS);
		AdapterView<?> items = rows(list, R.id.pull_refresh_list);
		assertEquals(5, count(items));
		Intent next = tap(list, items, 2);
		assertEquals(ProductViewer.class.getName(), next.getComponent().getClassName());
		Activity product = open(next);
		List<String> onScreen = texts(product);
		assertTrue(onScreen.toString(), onScreen.contains("Smartphone usado") && onScreen.contains("$ 900.00"));
		// A used item also shows the "used" label.
		assertTrue(onScreen.toString(), onScreen.contains(product.getString(R.string.used_product)));
		final ImageView picture = (ImageView) product.findViewById(R.id.logo);
		// The picture has to load before the buttons are tested.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != null;
			}
		});
		product.findViewById(R.id.buy_button).performClick();
		Intent buy = nextActivity(product);
		assertEquals(BuyWebView.class.getName(), buy.getComponent().getClassName());
		assertEquals("https://www.mercadolibre.com.ar/checkout?item_id=MLA600000002", buy.getStringExtra("html_url"));
		Activity checkout = open(buy);
		// The checkout WebView loads exactly the address it was given.
		assertEquals(buy.getStringExtra("html_url"), shadowOf((WebView) checkout.findViewById(R.id.webview)).getLastLoadedUrl());
		product.findViewById(R.id.desc_button).performClick();
		Intent desc = nextActivity(product);
		assertTrue(desc.getStringExtra("html_url"), desc.getStringExtra("html_url").contains("m=getMLDescription&secID=119&id=2&"));
		// Item 0 starts a chooser, and the share intent inside it carries the item's link as text.
		product.onOptionsItemSelected(new RoboMenuItem(0));
		Intent share = nextActivity(product).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://articulo.mercadolibre.com.ar/descriptions/MLA600000002", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anItemWithoutPicturesStillOpens() throws Exception {
		Activity list = section(PRODUCTS);
		AdapterView<?> items = rows(list, R.id.pull_refresh_list);
		// Position 3 is the item without pictures.
		List<String> onScreen = texts(open(tap(list, items, 3)));
		assertTrue(onScreen.toString(), onScreen.contains("Telefono inalambrico"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void itemsListSearchesAndRefreshes() throws Exception {
		final ItemsViewController list = (ItemsViewController) section(PRODUCTS);
		final AdapterView<?> items = rows(list, R.id.pull_refresh_list);
		// The search narrows this list in place to one item.
		list.onQueryTextSubmit("usado");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(items) == 1;
			}
		});
		assertTrue(texts(list).contains("Smartphone usado"));
		assertTrue(texts(open(tap(list, items, 1))).contains("Smartphone usado"));
		// A freshly opened section still lists all 5 items.
		assertEquals(5, count(rows(section(PRODUCTS), R.id.pull_refresh_list)));
		PullToRefreshBase<ListView> pull = (PullToRefreshBase<ListView>) list.findViewById(R.id.pull_refresh_list);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pull)).onRefresh(pull);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(items) == 5;
			}
		});
	}

	@Test
	public void emptySearchShowsNoItemsFound() throws Exception {
		CatsViewController top = (CatsViewController) section(MELI);
		rows(top, R.id.pull_refresh_list);
		// No item matches "bicicleta", so the items screen shows the "no items found" toast and an
		// empty list.
		top.onQueryTextSubmit("bicicleta");
		Activity list = open(nextActivity(top));
		assertEquals(ItemsViewController.class, list.getClass());
		AdapterView<?> items = rows(list, R.id.pull_refresh_list);
		assertEquals(top.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(items));
	}
}
