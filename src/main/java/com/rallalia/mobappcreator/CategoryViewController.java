/*
 * Shows one category level of a section as a pull-to-refresh list of feed items, styled with the
 * section's colours, header and footer images and the app's menu style. onCreate reads
 * section_pos, section_id and cat_id from the launching intent, builds the feed URL and the
 * layout, then starts LoadViewTask. That task fills messages from the object cache or the network,
 * and its onPostExecute turns messages into the titles rows behind mAdapter. GetDataTask reloads
 * the same feed on a pull and rebuilds titles in place. Tapping a row opens ModuleLauncher for the
 * chosen child category.
 */
package com.rallalia.mobappcreator;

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
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

/**
 * Implements IResideMenuCallback so that both side-menu kinds set up in onCreate report taps to
 * onSideNavigationItemClick through setMenuClickCallback(this).
 */
public class CategoryViewController extends ActionBarListActivity implements
		IResideMenuCallback {

	// for pull to refresh
	private CVCArrayAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Rows handed to mAdapter, each a two-element array of title and thumbnail; when View All is
	 * shown it is the first row and has an empty thumbnail.
	 */
	private ArrayList<String[]> titles;
	private ProgressDialog progressDialog;
	/**
	 * Feed items of the current category, written by both tasks and read by the item click
	 * listener, which indexes into it by list position.
	 */
	private List<Message> messages;
	private String feedURL;
	private ObjectCache oc;
	private String cat_id;
	private String section_id;
	/**
	 * Index into appState's sections list; it picks the section settings, the background, the
	 * cache key and the menu entry to highlight.
	 */
	private int section_pos;
	private JSONSections section;
	private Drawable navbarDraw;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private String progress_text;
	private MainConfig appState;
	private JSONConfig config;
	private String viewAllTitle;
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the fly player was visible at the last onPause, so onResume can show it again.
	 */
	private boolean flmpShown;
	/**
	 * Only set when the menu type is "24"; every use below first checks for that type.
	 */
	private ResideMenu resideMenu;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Only set when the menu type is "4"; onOptionsItemSelected and onPostCreate check that type
	 * before using it.
	 */
	private ActionBarDrawerToggle toggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = getResources();
		viewAllTitle = r.getString(R.string.view_all);
		// The launching intent must carry section_id, section_pos and cat_id; section_pos must be
		// a valid index into the sections list.
		final Bundle b = getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
				appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));

		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos, 1);

		final Drawable bgDrawColor = new ColorDrawable(
				Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);

		// Caching system for offline access
		oc = new ObjectCache();

		// Sends fixed zero coordinates with the section and category ids and the stored hash,
		// token and user; the same feedURL is reused unchanged by both tasks, so a refresh always
		// asks for this category.
		final String params = "?m=getCategories&secID=" + section_id
				+ "&lat=0.000000&lng=0.000000&catID=" + cat_id + "&hash="
				+ appState.getHash() + "&token=" + config.getToken() + "&user="
				+ appState.getUser_2();
		feedURL = "https://admin.builder-service.example/api/v3/" + params;

		progress_text = section.getWaitingMessage();
		final String title = section.getName();

		// An empty section colour leaves just "#", so the app-wide colour is used instead; e.g.
		// section "" and config "1A2B3C" gives "#1A2B3C".
		String navBarColor = "#" + section.getNavigationBarColor();
		if (navBarColor.equals("#")) {
			navBarColor = "#" + config.getNavigationBarColor();
		}

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A configured nav bar image replaces the colour set just above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),
					appState,
					Utils.makeImageURL(appState,
							config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		// Set the layout depending on the menu type

		if (config.getMenuType().equals("0")) {
			// Tab Menu
			setContentView(R.layout.tvc_header_footer_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			final TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			// everything else
			setContentView(R.layout.tvc_header_footer);
			// Menu type "0" uses the tab layout; "4" adds a drawer menu and "24" a reside menu on
			// the plain layout; any other type gets no side menu.
			if (config.getMenuType().equals("4")
					|| config.getMenuType().equals("24")) {
				// Side Menu
				if (config.getMenuType().equals("24")) {
					// New Side Menu
					getSupportActionBar().setHomeAsUpIndicator(
							R.drawable.sidemenu_icon);
					final InitResideMenu rsm = new InitResideMenu(this,
							section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);

					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
				} else {
					// Drawer side menu
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

					final InitSideMenu sm = new InitSideMenu(this,
							mDrawerLayout, mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}

		// Must run after setContentView, because showFlyPlayer looks up the player view in the
		// layout.
		showFlyPlayer();

		final RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		// setBackground only exists from API 16, so older devices fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}

		if (section.getCategoryHeader() != null
				&& !section.getCategoryHeader().equals("")) {
			final ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// The configured height is in dp and is converted to pixels for this screen; e.g.
			// "120" on a screen with density 2.0 gives 240 px.
			headerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float
							.parseFloat(section.getCategoryHeaderHeight()), r
							.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(
					headerImage,
					Utils.makeImageURL(appState,
							section.getCategoryHeader(), 1, section_pos),
					R.drawable.pixel);

			if (section.getCategoryHeaderLink() != null
					&& !section.getCategoryHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section.getCategoryHeaderLink().startsWith(
								"youtube:")) {
							final String[] separated = section
									.getCategoryHeaderLink().split(":");
							final String url = "ytv://" + separated[1];
							final Intent lVideoIntent = new Intent(null,
									Uri.parse(url), CategoryViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getCategoryHeaderLink().startsWith(
								"mobileapp://")) {

							final Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(section.getCategoryHeaderLink()));
							// For tab and side-menu apps the target replaces this screen: it
							// clears the activities above it, skips the transition animation and
							// finishes this one; other menu types just stack the new screen. A
							// link no app can open is ignored.
							try {
								if (config.getMenuType().equals("0")
										|| config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (final ActivityNotFoundException e) {
							}
						} else {
							// Any other link is opened as a page in WebBrowserView.
							final Intent i = new Intent(
									CategoryViewController.this,
									WebBrowserView.class);
							final Bundle bundle = new Bundle();
							bundle.putString("html_url",
									section.getCategoryHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}
		// The footer follows the same rules as the header, with a different placeholder image
		// while loading.
		if (section.getCategoryFooter() != null
				&& !section.getCategoryFooter().equals("")) {
			final ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float
							.parseFloat(section.getCategoryFooterHeight()), r
							.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(
					footerImage,
					Utils.makeImageURL(appState,
							section.getCategoryFooter(), 1, section_pos),
					R.drawable.photo_placeholder);

			if (section.getCategoryFooterLink() != null
					&& !section.getCategoryFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section.getCategoryFooterLink().startsWith(
								"youtube:")) {
							final String[] separated = section
									.getCategoryFooterLink().split(":");
							final String url = "ytv://" + separated[1];
							final Intent lVideoIntent = new Intent(null,
									Uri.parse(url), CategoryViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getCategoryFooterLink().startsWith(
								"mobileapp://")) {

							final Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(section.getCategoryFooterLink()));
							try {
								if (config.getMenuType().equals("0")
										|| config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (final ActivityNotFoundException e) {
							}
						} else {
							final Intent i = new Intent(
									CategoryViewController.this,
									WebBrowserView.class);
							final Bundle bundle = new Bundle();
							bundle.putString("html_url",
									section.getCategoryFooterLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}
		// The list is filled only after the feed loads; until then the progress dialog is shown.
		new LoadViewTask().execute();
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A radio section plays in the fly player from its first song and keeps this screen; any
		// other section replaces this screen through ModuleLauncher.
		if (appState.getWs().getSections().get(itemId).getType()
				.equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			final Intent intent = new Intent(CategoryViewController.this,
					ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Looks the player view up on first use, then starts it playing from song index curSong.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	/**
	 * Only acts when a radio section has been chosen (mpSection other than -1) and the player has
	 * not been looked up yet; it then shows the player minified.
	 */
	public void showFlyPlayer() {
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// With the reside menu open, back only closes the menu.
		if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle handle the home button first. The method always returns true; for
		// other menu types home acts as back, except type "24", where it opens the reside menu.
		if (config.getMenuType().equals("4"))
			if (toggle.onOptionsItemSelected(item))
				return true;
		if (item.getItemId() == android.R.id.home) {
			if (config.getMenuType().equals("24")) {
				resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
			} else {
				onBackPressed();
			}
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// For menu type "24" all touches go through the reside menu so it can handle swipe
		// gestures.
		return config.getMenuType().equals("24") ? resideMenu
				.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer state once the activity has been restored.
		if (config.getMenuType().equals("4"))
			toggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checks if we need to refresh config from web service
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
		if (flmp == null)
			showFlyPlayer();
		else if (flmpShown) {
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
		if (flmp != null) {
			// Records visibility before hiding, so onResume shows the player again only if it was
			// visible, without starting playback.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// before a long running process
			progressDialog = new ProgressDialog(CategoryViewController.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		/**
		 * Reads and writes messages while holding the lock of this task object.
		 */
		protected Void doInBackground(final Void... args) {
			// runs in background

			synchronized (this) {
				// The cache key combines section and category, e.g. section_pos 2 and cat_id "15"
				// give "cat_section_2_cat_id_15"; GetDataTask writes under the same key. A failed
				// read leaves messages null and falls through to the network.
				try {
					// lets try load views from cache
					messages = (List<Message>) oc.readObject(
							getApplicationContext(), "cat_section_"
									+ section_pos + "_cat_id_" + cat_id);
				} catch (final IOException e) {
				} catch (final ClassNotFoundException e) {
				}
				// The cache is written only after a network load, so a cached list is reused until
				// a pull-to-refresh replaces it.
				if (messages == null) {
					// ok we don't have any cached data, so lets load messages
					// from url (this is our feed) and write cache as well
					messages = Utils.loadFeed(feedURL);
					try {
						oc.writeObject(getApplicationContext(),
								"cat_section_" + section_pos + "_cat_id_"
										+ cat_id, messages);
					} catch (final IOException e) {
					}
				}
			}
			return null;
		}

		protected void onPostExecute(final Void args) {
			// runs on ui thread
			// our feed should have loaded at this point, so lets check

			if (messages.size() <= 0) {
				// An empty feed still builds the list; it then holds only the View All row, if
				// that is shown.
				Toast.makeText(CategoryViewController.this,
						R.string.no_items_found, Toast.LENGTH_LONG).show();
			}

			// lets set listeners and define what to do when user clicks on
			// things
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

			// List positions are one higher than the titles index. With View All shown, positions
			// 0 and 1 keep the View All title and an empty id, and position 3 maps to
			// messages.get(1); without it, position 3 maps to messages.get(2).
			mPullRefreshListView.getRefreshableView()
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView parent,
								final View view, final int position, long id) {
							// here you have to decide what to do when user
							// clicks on a particular item
							// position (eg. 1st item or 2nd item) is the index
							// of our item, so we can use this position
							// to find out if it's a "view_all" item or a
							// article.
							String titel = "";
							String cid = "";
							String has_more_cats = "";

							if (section.getHideViewAll().equals("0")) {
								titel = viewAllTitle;
								if (position > 1) {
									titel = messages.get(position - 2)
											.getTitle();
									cid = messages.get(position - 2).getGuid();
									if (messages.get(position - 2).getLink() != null) {
										has_more_cats = messages
												.get(position - 2).getLink();
									}
								}
							} else {
								titel = messages.get(position - 1).getTitle();
								cid = messages.get(position - 1).getGuid();
								if (messages.get(position - 1).getLink() != null) {
									has_more_cats = messages.get(position - 1)
											.getLink();
								}
							}

							final Bundle b = new Bundle();
							b.putString("title", titel);
							b.putString("cat_id", cid);
							b.putString("has_more_cats", has_more_cats);
							b.putInt("section_pos", section_pos);
							b.putString("section_id", section_id);
							final Intent i = new Intent(
									CategoryViewController.this,
									ModuleLauncher.class);
							i.putExtras(b);
							startActivity(i);
						}
					});

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Shows the refresh time as an abbreviated date and time in the list header.
					final String label = DateUtils
							.formatDateTime(getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					mPullRefreshListView.setLastUpdatedLabel(label);

					// Do work to refresh the list here.
					new GetDataTask().execute();
				}
			});

			final ListView actualListView = mPullRefreshListView
					.getRefreshableView();

			actualListView.setDivider(null);
			// lets append items to our titles array
			titles = new ArrayList<String[]>();
			// Builds titles in the same order the click listener assumes: the optional View All
			// row first, then one row per message.
			if (section.getHideViewAll().equals("0")) {
				// first one will say "View All" and have a link to previous
				// feed
				final String[] f = { viewAllTitle, "" };
				titles.add(f);
			}
			// and now we loop through each message
			for (final Message msg : messages) {
				String[] s = new String[] { msg.getTitle(), msg.getMediaThumb() };
				// and lastly we append all this to our list
				titles.add(s);
			}

			// instead of simple adapter, we use array adapter
			mAdapter = new CVCArrayAdapter(CategoryViewController.this, titles,
					false, section.getCategoryCellRowHeight(),
					section.getCategoryStyle());
			actualListView.setAdapter(mAdapter);
			// Passes false and the section's row height and style to the adapter.
			actualListView.setScrollingCacheEnabled(false);
			// Dismisses the dialog once the list is on screen.
			progressDialog.dismiss();
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<Message> new_messages;

		/**
		 * Always reloads from the network and overwrites the cache entry that LoadViewTask reads.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Reload the feed and refresh the cache; the list takes it on the UI thread
			new_messages = Utils.loadFeed(feedURL);
			try {
				oc.writeObject(getApplicationContext(), "cat_section_"
						+ section_pos + "_cat_id_" + cat_id, new_messages);
			} catch (final IOException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// titles is refilled in place rather than replaced, because the adapter was given this
			// same list object; notifyDataSetChanged then redraws it.
			messages = new_messages;
			titles.clear();

			if (section.getHideViewAll().equals("0")) {
				// first one will say "View All" and have a link to previous
				// feed
				final String[] f = { viewAllTitle, "" };
				titles.add(f);
			}
			// and now we loop through each message
			for (final Message msg : messages) {
				String[] s = new String[] { msg.getTitle(), msg.getMediaThumb() };
				// and lastly we append all this to our list
				titles.add(s);
			}

			// onRefreshComplete must follow, or the pull header stays in its refreshing state.
			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// close the waiting dialog with its screen, even while the feed is still loading
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
