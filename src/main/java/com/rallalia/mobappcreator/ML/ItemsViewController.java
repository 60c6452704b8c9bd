/*
 * Shows a pull-to-refresh, searchable list of items for one configured section, fetched from a web
 * service and cached on disk. onCreate reads the section, category and search string from the
 * launch intent, styles the window and action bar, builds the request parameters, and picks a
 * layout and navigation menu by the configured menu type. It then sets up the header and footer
 * images and starts LoadViewTask, which uses the cached items or fetches and caches them, then
 * builds the rows and wires item taps and pull-to-refresh. GetDataTask always refetches, both for
 * pull-to-refresh and for submitted searches; a search swaps the searchString parameter for the
 * query and restores the launch value when done. The tasks and the UI share items, titles, params
 * and progressDialog, and the floating player is hidden in onPause and restored in onResume.
 */
package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TVCArrayAdapter;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemsViewController extends ActionBarListActivity implements IResideMenuCallback,
		SearchView.OnQueryTextListener {
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	private WebService webService;
	private Map<String, String> params;
	/**
	 * Items now listed; written by whichever load task ran last and read on the main thread to
	 * build rows.
	 */
	private ItemO[] items;
	private ObjectCache oc;
	private PullToRefreshListView mPullRefreshListView;
	private TVCArrayAdapter mAdapter;
	/**
	 * One five-string array per item; LoadViewTask creates this list, and GetDataTask clears and
	 * refills the same list before notifying the adapter.
	 */
	private ArrayList<String[]> titles;
	private int section_pos;
	private String cat_id;
	/**
	 * The search string the activity was launched with, or "" when none; a submitted search never
	 * overwrites it, so refreshes and post-search restores fall back to this value.
	 */
	private String searchStr;
	// The search string of the items on screen, which keys their cached copy
	private String shownSearchStr;
	/**
	 * Set by a search submission so that the next GetDataTask shows a cancellable dialog, caches
	 * under the query and afterwards restores the launch search parameter.
	 */
	private boolean fromSearch;
	/**
	 * True while a search fetch is running; onQueryTextSubmit ignores new queries until
	 * GetDataTask's onPostExecute clears it.
	 */
	private boolean searching;
	private String progress_text;
	private ProgressDialog progressDialog;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private Drawable navbarDraw;
	// Side drawer menu
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle toggle;
	// Reside menu
	private ResideMenu resideMenu;
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get bundle of extras
		Bundle b = getIntent().getExtras();
		// cat_id and search_str may be absent from the extras and then come back null; section_pos
		// selects the section config used throughout.
		String section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		searchStr = b.getString("search_str");

		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		fromSearch = false;
		searching = false;
		/*
		 * Configure Background, Logo and Titlebar
		 */
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		// Configured colors are stored without the leading '#', so it is prepended before parsing.
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		String title = section.getName();
		// Set navigation bar color set by Administration
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#"; e.g. section color "" and app color "FF0000"
		// give "#FF0000" from the app-wide config.
		if (navBarColor.equals("#")) {
			navBarColor = "#" + config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replace the navbar color with an image if set
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
					Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		/*
		 * Setup the request parameters from the arguments passed with launching the activity
		 */
		oc = new ObjectCache();
		webService = new WebService("https://admin.appbuilder.example/api/v3/");
		// Parameters reused by every fetch; MLID is present only when a category was passed, and
		// searchString only while some search is active.
		params = new HashMap<String, String>();
		params.put("secID", section_id);
		if (cat_id != null) {
			params.put("MLID", cat_id);
		}
		if (searchStr != null) {
			params.put("searchString", searchStr);
		} else {
			// Normalizing a missing search to "" keeps the cache key and the later equals check
			// free of null.
			searchStr = "";
		}
		shownSearchStr = searchStr;
		params.put("lat", String.valueOf(appState.getLat()));
		params.put("lon", String.valueOf(appState.getLng()));
		params.put("m", "getMLItems");
		params.put("token", config.getToken());
		params.put("user", appState.getUser_2());
		params.put("hash", appState.getHash());

		progress_text = section.getWaitingMessage();

		// Menu type "0" uses the tab layout; any other type uses the plain layout, where "24" adds
		// a reside menu and "4" a side drawer, each with this activity as its click callback.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.tvc_header_footer_tab);
			// Create the Tab menu
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			// Set layout
			setContentView(R.layout.tvc_header_footer);
			if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
				if (config.getMenuType().equals("24")) {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
				} else {
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		// avoid the deprecated method on newer versions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		// Runs after setContentView because the player view is looked up in the layout just set.
		showFlyPlayer();
		// set header and footer images
		Resources r = getResources();
		if (section.getHeader() != null && !section.getHeader().equals("")) {
			ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// The configured height is in dp and is converted to pixels; e.g. "50" on a screen of
			// density 2.0 gives 100 px.
			headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(headerImage,
					Utils.makeImageURL(appState, section.getHeader(), 1, section_pos), R.drawable.pixel);
			if (section.getHeaderLink() != null && !section.getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section.getHeaderLink().startsWith("youtube:")) {
							String[] separated = section.getHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), ItemsViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getHeaderLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
							try {
								// For menu types 0, 4 and 24 the target replaces this activity:
								// CLEAR_TOP, no transition animation, then finish; if no activity
								// handles the link the exception is caught and nothing happens.
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
								// do nothing
							}
						} else {
							// Any other link opens in the in-app browser, passed as the html_url
							// extra.
							Intent i = new Intent(ItemsViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}
		// The footer mirrors the header: same dp conversion, placeholder image and link handling,
		// reading the footer fields instead.
		if (section.getFooter() != null && !section.getFooter().equals("")) {
			ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage,
					Utils.makeImageURL(appState, section.getFooter(), 1, section_pos), R.drawable.pixel);
			if (section.getFooterLink() != null && !section.getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section.getFooterLink().startsWith("youtube:")) {
							String[] separated = section.getFooterLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), ItemsViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getFooterLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
							try {
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
								// do nothing
							}
						} else {
							Intent i = new Intent(ItemsViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getFooterLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}
		// Started after the views exist, since its onPostExecute looks up the list view; the
		// section hit is registered independently of the load.
		new LoadViewTask().execute();
		// Register the section hit
		new AsyncEventRegister(this, "sectionID", section_id).execute();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A query submitted while a search is in flight is dropped; otherwise it is put into
		// params for the fetch, and returning true marks the submit as handled.
		if (!searching) {
			params.put("searchString", query);
			fromSearch = true;
			new GetDataTask().execute();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling, so the list is
		// not filtered while typing.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view takes the action bar's themed context and collapses into its menu item
		// when not in use.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("Search...");
		searchView.setOnQueryTextListener(this);
		MenuItem menuItem = menu.add("Search").setIcon(R.drawable.ic_search);
		MenuItemCompat.setActionView(menuItem, searchView);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// itemId is used directly as a position in the sections list.
		JSONSections next_section = appState.getWs().getSections().get(itemId);
		// Radio sections play in the floating player from song 0 without leaving this screen; any
		// other section opens through ModuleLauncher, clearing and finishing this activity.
		if (next_section.getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(ItemsViewController.this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	public void startFlyPlayer(int curSong) {
		// The view is looked up lazily so the player can start even when showFlyPlayer skipped
		// setup because no media section was set.
		if (flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer() {
		// Sets the player up only once, and only when a media section has been chosen (not -1); it
		// then appears minified.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// Close the reside menu first if it is open
		if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/*
		 * Side drawer menu
		 */
		if (config.getMenuType().equals("4")) {
			// For the side drawer, the toggle gets the first chance at each item, such as the home
			// button opening the drawer.
			if (toggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		// Home opens the reside menu for type "24" and acts as back otherwise; every item returns
		// true, so none reaches the superclass.
		if (item.getItemId() == android.R.id.home) {
			// Reside menu
			if (config.getMenuType().equals("24")) {
				resideMenu.openMenu(0);
			} else {
				onBackPressed();
			}
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reside menu
		if (config.getMenuType().equals("24")) {
			// With the reside menu, every touch goes to it and its result is returned instead of
			// the normal dispatch.
			return resideMenu.dispatchTouchEvent(ev);
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Side drawer menu
		if (config.getMenuType().equals("4")) {
			// Syncing after restore keeps the drawer indicator in step with the drawer's open or
			// closed state.
			toggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appState.wasInBackground) {
			// On return from the background the app config is fetched again.
			new AsyncConfRetrieve(this).execute();
		}
		// Paired with startActivityTransitionTimer in onPause.
		appState.stopActivityTransitionTimer();
		// A player not yet found is set up if a media section exists; an existing one is reshown
		// only if it was visible at pause, with autoplay off.
		if (flmp == null) {
			showFlyPlayer();
		} else if (flmpShown) {
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
		if (flmp != null) {
			// Visibility is saved before hiding so onResume can restore it.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ItemsViewController.this);
			progressDialog.setMessage(progress_text);
			// Not cancellable: the list view and its listeners are only set up once this load
			// finishes.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... param) {
			synchronized (this) {
				try {
					// Cache key example: search "shoes", section_pos 3 and no category give "id_"
					// + md5("shoes") + "_section_3_cat_null", since a null cat_id concatenates as
					// "null".
					items = (ItemO[]) oc.readObject(getApplicationContext(), "id_" + Utils.md5(searchStr) + "_section_"
							+ section_pos + "_cat_" + cat_id);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
				// Only a cache miss or an unreadable cache (its exceptions are logged and items
				// stays null) leads to a web request.
				if (items == null) {
					String response = webService.webGet("", params);
					Gson gson = new Gson();
					items = gson.fromJson(response, ItemO[].class);
					try {
						oc.writeObject(getApplicationContext(), "id_" + Utils.md5(searchStr) + "_section_"
								+ section_pos + "_cat_" + cat_id, items);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A null parse result becomes an empty array so onPostExecute can read its
					// length and loop safely.
					if (items == null) {
						items = new ItemO[0];
					}
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// signal to the user that there are no items found
			if (items.length <= 0) {
				Toast.makeText(ItemsViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
			}
			// Set Adapter on the ListView
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					// The item index is taken as one less than the list position, e.g. position 1
					// gives msg_pos 0; the viewer also gets the section, category and search
					// string of the shown items.
					int msg_pos = position - 1;
					Bundle b = new Bundle();
					b.putInt("section_pos", section_pos);
					b.putInt("msg_pos", msg_pos);
					b.putString("cat_id", cat_id);
					b.putString("search_str", shownSearchStr);
					Intent i = new Intent(ItemsViewController.this, ProductViewer.class);
					i.putExtras(b);
					ItemsViewController.this.startActivity(i);
				}
			});
			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Do work to refresh the list here.
					mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL));
					// A pull refresh leaves fromSearch false, so it refetches with the params as
					// they stand and shows no dialog.
					new GetDataTask().execute();
				}
			});
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			actualListView.setDivider(null);
			titles = new ArrayList<String[]>();
			for (ItemO msg : items) {
				String imgurl = msg.getThumbnail();
				// Items without a thumbnail get the app icon at a width derived from 120; the
				// chosen URL fills both the third and fifth slots, with the fourth left empty.
				if (imgurl.equals("")) {
					imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1,
							Utils.getRelativeWidth(appState, 120, 1));
				}
				String x[] = { msg.getTitle(), msg.getPrice(), imgurl, "", imgurl };
				titles.add(x);
			}
			mAdapter = new TVCArrayAdapter(ItemsViewController.this, titles, section_pos);
			actualListView.setAdapter(mAdapter);
			actualListView.setScrollingCacheEnabled(false);
			// Dismissed last, after the adapter is set, so the dialog covers the whole first load.
			progressDialog.dismiss();
		}
	}

	/**
	 * Reloads the items from the server and caches them; used by pull to
	 * refresh and by search.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Only searches show a dialog, and it is cancellable; a pull refresh relies on the
			// list's own refresh indicator.
			if (fromSearch) {
				searching = true;
				progressDialog = new ProgressDialog(ItemsViewController.this);
				progressDialog.setMessage(progress_text);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			String response = webService.webGet("", params);
			Gson gson = new Gson();
			items = gson.fromJson(response, ItemO[].class);
			try {
				// A search caches under the submitted query and a refresh under the launch search,
				// so each query keeps its own copy; e.g. launched with "" and searching "red"
				// stores under md5("red").
				oc.writeObject(getApplicationContext(), "id_" + Utils.md5(fromSearch ? params.get("searchString") : searchStr)
						+ "_section_" + section_pos + "_cat_" + cat_id, items);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (items == null) {
				items = new ItemO[0];
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Read before params is restored below, because afterwards searchString would hold the
			// launch value again.
			shownSearchStr = fromSearch ? params.get("searchString") : searchStr;
			if (fromSearch) {
				progressDialog.dismiss();
				fromSearch = false;
				// Restores params as onCreate built them: searchString is put back only when the
				// activity was launched with a non-empty search.
				params.remove("searchString");
				if (!searchStr.equals("")) {
					params.put("searchString", searchStr);
				}
				searching = false;
			}
			// Rebuild the list rows from the new items
			titles.clear();
			for (ItemO msg : items) {
				String imgurl = msg.getThumbnail();
				if (imgurl.equals("")) {
					imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1,
							Utils.getRelativeWidth(appState, 120, 1));
				}
				String x[] = { msg.getTitle(), msg.getPrice(), imgurl, "", imgurl };
				titles.add(x);
			}
			mAdapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}
	}
}
