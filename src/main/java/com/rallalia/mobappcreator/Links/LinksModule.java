/*
 * Shows one section's feed of link items as a pull-to-refresh list inside the app's chosen
 * navigation shell (tabs, a drawer or a reside menu), and turns a tapped item into an SMS, email,
 * call or in-app browser action. onCreate styles the screen from the shared app config and starts
 * LoadViewTask, which takes the item list from an on-disk cache keyed by section position and
 * category or else downloads it, then calls drawActivity on the UI thread to build the list. The
 * messages list and the titles row list are kept in step by drawActivity, LoadNextPage (appends a
 * page when the user scrolls to the end) and GetDataTask (replaces everything on pull-to-refresh).
 * The config's menu type string decides which navigation fields get set, so later handlers test it
 * before using them.
 */
package com.rallalia.mobappcreator.Links;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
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

public class LinksModule extends ActionBarListActivity implements IResideMenuCallback {
	private MainConfig appState;
	private List<Message> messages;
	/**
	 * One String[] per row, built from the message at the same index as {title, plain-text
	 * description, media URL}; this three-element layout is built in drawActivity, LoadNextPage
	 * and GetDataTask and must stay identical in all three.
	 */
	private ArrayList<String[]> titles;
	private ObjectCache oc;
	private ProgressDialog progressDialog;
	/**
	 * Set while a next-page request is running, so the scroll listener, which fires many times,
	 * starts only one LoadNextPage at a time; LoadNextPage clears it when the page arrives.
	 */
	private Boolean loading;
	private String feedURL;
	private ListView mDrawerList;
	private String cat_id;
	private DrawerLayout mDrawerLayout;
	/**
	 * The "load more" row, attached under the list only while a next page is loading.
	 */
	private LinearLayout footerView;
	private ActionBarDrawerToggle toggle;
	private ResideMenu resideMenu;

	private JSONConfig config;
	private JSONSections section;

	private PullToRefreshListView mPullRefreshListView;
	private LinkArrayAdapter mAdapter;

	private Drawable navbarDraw;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private FlyMediaPlayerView flmp;
	/**
	 * Player visibility recorded in onPause so onResume can bring the player back.
	 */
	private boolean flmpShown;
	private String progress_text;
	private int section_pos;

	/**
	 * Reads section_id, section_pos and cat_id from the launching intent's extras; section_pos
	 * indexes the app's section list and, with cat_id, forms the cache key the loading tasks use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");

		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);

		// Set icon for actionbar
		getSupportActionBar().setLogo(iconDraw);

		// Set title and color for actionbar
		String navBarColor = "#" + section.getNavigationBarColor();

		// Override navbar color with section's if section's is set or use default
		// navbar color
		if (navBarColor.equals("#")) {
			// An empty section color leaves just "#", so the app-wide color is used instead; e.g.
			// section "" and config "3366CC" give "#3366CC".
			navBarColor = "#" + config.getNavigationBarColor();
		}

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		String title = section.getName();
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set navigation bar image
		if (!config.getAppNavBarAndroidImage().equals("")) {
			// A non-empty nav bar image replaces the color background set just above.
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		oc = new ObjectCache();
		// Starts false so the first scroll to the end can request page two.
		loading = false;

		int thumbWidth = Utils.getRelativeWidth(appState, 30, 1);

		// The query carries section, category, location, token, user and hash plus display and
		// thumbnail widths; LoadNextPage appends &more=1&count=N to this same URL.
		String params = "?m=getFeed&secID=" + section_id + "&lat=" + appState.getLat() + "&lng=" + appState.getLng() + "&catID=" + cat_id
				+ "&token=" + config.getToken() + "&user=" + appState.getUser_2() + "&hash=" + appState.getHash() + "&imageWidth="
				+ appState.getDisplayWidth() + "&thumbWidth=" + thumbWidth;

		feedURL = "https://admin.appbuilder.example/api/v3/" + params;

		progress_text = section.getWaitingMessage();

		// Menu type "0" uses the tab layout; any other type uses the header/footer layout, and
		// only types "4" (drawer with ActionBarDrawerToggle) and "24" (reside menu) set toggle or
		// resideMenu, which stay null for every other type.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.tvc_header_footer_tab);
			TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);

			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		}
		else {
			setContentView(R.layout.tvc_header_footer);

			if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {

				if (config.getMenuType().equals("24")) {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);

					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);

				}
				else {
					mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
					mDrawerList = (ListView)findViewById(R.id.list_slidermenu);

					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);

					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					// Kept for onOptionsItemSelected and onPostCreate, which use it only for type
					// "4".
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}

		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);

		// setBackground exists from API 16; older devices need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		}
		else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}

		showFlyPlayer();

		// LoadViewTask creates the progress dialog and ends in drawActivity, which dismisses it,
		// so drawActivity runs only after messages has been filled.
		new LoadViewTask().execute();

		// Starts an AsyncEventRegister task keyed "sectionID" for this section; item taps do the
		// same with "itemID".
		AsyncEventRegister aer = new AsyncEventRegister(this, "sectionID", section_id);
		aer.execute();
	}

	/**
	 * Runs on the UI thread once messages is loaded: sets up the optional header and footer
	 * banners, the list's click, refresh and scroll listeners, then fills the adapter and closes
	 * the progress dialog. An empty list only shows a toast; the rest of the screen is still
	 * built, so pull-to-refresh stays available.
	 */
	private void drawActivity() {
		if (messages.size() <= 0) {
			Toast.makeText(this, R.string.no_items_found, Toast.LENGTH_LONG).show();
		}

		Resources r = getResources();

		if (section.getHeader() != null && !section.getHeader().equals("")) {
			ImageView headerImage = (ImageView)this.findViewById(R.id.header_img);
			// The height comes from the section as a dp string converted to pixels, e.g. "50" at
			// density 2.0 gives 100 px; the pixel drawable is shown until the image arrives.
			headerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, section.getHeader(), 1, section_pos), R.drawable.pixel);

			if (section.getHeaderLink() != null && !section.getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (section.getHeaderLink().startsWith("youtube:")) {
							String[] separated = section.getHeaderLink().split(":");

							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), LinksModule.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						}
						else if (section.getHeaderLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
							try {
								// For these three menu types the target screen replaces this one:
								// CLEAR_TOP, no transition animation, then finish; if no activity
								// handles the URI, the tap does nothing.
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								}
								else {
									startActivity(intent);
								}
							}
							catch (ActivityNotFoundException anf) {

							}
						}
						else {
							// Any other link opens in the in-app browser through the html_url
							// extra.
							Intent i = new Intent(LinksModule.this, WebBrowserView.class);

							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getHeaderLink());
							i.putExtras(bundle);

							startActivity(i);
						}
					}
				});
			}
		}

		// The footer banner follows the same rules as the header: dp height, placeholder image and
		// the same three link forms.
		if (section.getFooter() != null && !section.getFooter().equals("")) {
			ImageView footerImage = (ImageView)this.findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, section.getFooter(), 1, section_pos), R.drawable.pixel);

			if (section.getFooterLink() != null && !section.getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (section.getFooterLink().startsWith("youtube:")) {
							String[] separated = section.getFooterLink().split(":");

							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), LinksModule.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						}
						else if (section.getFooterLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
							try {
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4")
										|| config.getMenuType().equals("24")) {
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								}
								else {
									startActivity(intent);
								}
							}
							catch (ActivityNotFoundException anf) {

							}
						}
						else {
							Intent i = new Intent(LinksModule.this, WebBrowserView.class);

							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getFooterLink());
							i.putExtras(bundle);

							startActivity(i);
						}
					}
				});
			}
		}

		// Inflated once here and reused by the scroll listener and LoadNextPage, which add and
		// remove it.
		footerView = (LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_load_more, null,
				false);

		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);

		mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The code treats the list's first row as a non-data row, so the tapped item is at
				// position - 1; messages and titles share that index.
				String data = messages.get(position - 1).getDescription();

				String guid = messages.get(position - 1).getGuid();
				AsyncEventRegister aer = new AsyncEventRegister(LinksModule.this, "itemID", guid);
				aer.execute();

				Intent i;
				Bundle b = new Bundle();
				// The description serves as an action string, and each pattern must match the
				// whole of it; since . does not match line breaks, a multi-line description falls
				// into no branch and the tap only registers the item event.
				String sms_pattern = "^sms:(.*)";
				String mailto_pattern = "^mailto:(.*)";
				String tel_pattern = "^tel:(.*)";
				String web_pattern = "^web:(.*)";

				if (data.matches(sms_pattern)) {
					// The text after the prefix is split on &: "sms:5551234&Hi" sends to 5551234
					// with body "Hi"; without a second part no body is added.
					String[] data_parts = data.replaceAll(sms_pattern, "$1").split("&");

					i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + data_parts[0]));
					if (data_parts.length > 1)
						i.putExtra("sms_body", data_parts[1]);
					// Request code 1 routes the return through onActivityResult.
					startActivityForResult(i, 1);
				}
				else if (data.matches(mailto_pattern)) {
					String[] data_parts = data.replaceAll(mailto_pattern, "$1").split("&");

					i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { data_parts[0] });
					if (data_parts.length > 1)
						i.putExtra(Intent.EXTRA_SUBJECT, data_parts[1]);
					if (data_parts.length > 2)
						i.putExtra(Intent.EXTRA_TEXT, data_parts[2]);
					startActivityForResult(Intent.createChooser(i, ""), 1);
				}
				else if (data.matches(tel_pattern)) {
					// The whole "tel:..." string is used as the URI, so ACTION_CALL dials it
					// directly.
					i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse(data));
					startActivityForResult(i, 1);
				}
				else if (data.matches(web_pattern)) {
					String type_data = data.replaceAll(web_pattern, "$1");

					i = new Intent(LinksModule.this, WebBrowserView.class);
					b.putString("html_url", type_data);
					i.putExtras(b);

					startActivity(i);
				}
			}
		});

		// Pull-to-refresh stamps the current date and time as the last-updated label and reloads
		// page one through GetDataTask, which skips the cache read.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				mPullRefreshListView.setLastUpdatedLabel(label);

				new GetDataTask().execute();
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();

		// Disable dividers
		actualListView.setDivider(null);

		titles = new ArrayList<String[]>();

		for (Message msg : messages) {
			String img_url = msg.getMediaContent();
			String[] f = { msg.getTitle(),
					Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url };
			titles.add(f);
		}

		mAdapter = new LinkArrayAdapter(this, titles);

		actualListView.setAdapter(mAdapter);

		actualListView.setScrollingCacheEnabled(false);
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean lastItem = false;
				boolean isMultiple = false;

				// Fires on every scroll; lastItem is true once the last adapter row is on screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					lastItem = true;
				}

				// The adapter count minus 2 is taken as the number of data rows, and a next page
				// is requested only when that is an exact multiple of maxRows, so a page shorter
				// than maxRows stops further requests; e.g. maxRows 10 and 20 items give (22 - 2)
				// % 10 = 0.
				if (((mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 2) % Integer.parseInt(section.getMaxRows()) == 0)) {
					isMultiple = true;
				}

				if (!loading && lastItem && isMultiple) {
					loading = true;
					mPullRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
					// With the footer row added the count has three extra rows, so count - 3 is
					// the number of items loaded so far; with 20 items the offset sent is 20.
					new LoadNextPage().execute("" + (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 3));
				}
			}
		});

		progressDialog.dismiss();
	}

	/**
	 * Called after the SMS, email or call started by an item tap; for menu types "0" and "4" it
	 * opens ModuleLauncher at section 0 whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (config.getMenuType().equals("0") || config.getMenuType().equals("4")) {
				Intent intent = new Intent(this, ModuleLauncher.class);
				Bundle b = new Bundle();
				b.putInt("section_pos", 0);

				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	/**
	 * Menu click callback. A section of type "RadioVC" is played in the floating player on this
	 * screen from song 0; any other section replaces this activity with ModuleLauncher at that
	 * position, clearing the stack above it and skipping the animation.
	 */
	@Override
	public void onSideNavigationItemClick(int itemId) {
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}
		else {
			Intent intent = new Intent(LinksModule.this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Looks up the player view on first use, then re-initialises it and forces playback from song
	 * curSong.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null) {
			flmp = (FlyMediaPlayerView)this.findViewById(R.id.fly_player_view);
		}

		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	/**
	 * Shows the minimised player only when the app has a player section (mpSection not -1) and the
	 * view has not been set up yet, so repeated calls do nothing.
	 */
	public void showFlyPlayer() {
		if (appState.getMpSection() != -1) {
			if (flmp == null) {
				flmp = (FlyMediaPlayerView)this.findViewById(R.id.fly_player_view);
				flmp.initPlayer();
				flmp.showMinifiedPlayer();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// resideMenu is set only for menu type "24", and the && keeps it untouched otherwise; an
		// open reside menu is closed instead of leaving the screen.
		if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
			resideMenu.closeMenu();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In type "4" the drawer toggle handles its own home taps first.
		if (config.getMenuType().equals("4")) {
			if (toggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		// Home opens the reside menu in type "24" and acts as back otherwise; every item is
		// reported as handled.
		if (item.getItemId() == android.R.id.home) {
			if (config.getMenuType().equals("24")) {
				resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
			}
			else {
				onBackPressed();
			}
		}

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In type "24" every touch event is handed to the reside menu instead of the default
		// dispatch.
		return (config.getMenuType().equals("24")) ? resideMenu.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState aligns the drawer indicator with the drawer's restored open or closed state
		// once creation has finished.
		if (config.getMenuType().equals("4")) {
			toggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Pairs with startActivityTransitionTimer in onPause; when appState reports the app was in
		// the background, the config is fetched again.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}

		appState.stopActivityTransitionTimer();

		// A player not yet set up gets the normal first-show check; one that was visible at pause
		// is shown again without auto-playing.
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
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

	/**
	 * Loads the first page: shows the cancellable waiting dialog with the section's waiting
	 * message, reads the cached list or downloads and caches it in the background, then calls
	 * drawActivity.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LinksModule.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);

			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				try {
					// A missing or unreadable cache file is ignored and leaves messages null,
					// which falls through to the network load.
					messages = (List<Message>)oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
				}
				catch (IOException e) {
				}
				catch (ClassNotFoundException e) {

				}

				if (messages == null) {
					messages = Utils.loadFeed(feedURL);

					try {
						// Writing the download back under the same key lets the next visit skip
						// the network until a pull-to-refresh rewrites it.
						oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
					}
					catch (IOException e) {
					}
				}

				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			drawActivity();
		}

	}

	/**
	 * Fetches the next page with the count passed in as offset and appends it to messages and
	 * titles; appended pages are not written to the cache.
	 */
	private class LoadNextPage extends AsyncTask<String, Void, String> {
		private List<Message> new_messages;

		@Override
		protected String doInBackground(String... params) {
			String newFeedURL = feedURL + "&more=1&count=" + params[0];

			new_messages = Utils.loadFeed(newFeedURL);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty page only removes the loading row and clears loading; the item count stays
			// a multiple of maxRows, so reaching the end again asks once more.
			if (new_messages.size() <= 0) {
				mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
				loading = false;
			}
			else {
				for (Message msg : new_messages) {
					messages.add(msg);
					String img_url = msg.getMediaContent();
					String[] f = { msg.getTitle(),
							Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url };

					titles.add(f);
				}

				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

				mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
				loading = false;
			}
		}
	}

	/**
	 * Pull-to-refresh reload: downloads page one again and overwrites the cache with it, then
	 * replaces messages and rebuilds titles in place rather than creating a new list before
	 * notifying the adapter.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<Message> new_messages;

		@Override
		protected Void doInBackground(Void... params) {
			new_messages = Utils.loadFeed(feedURL);

			try {
				oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, new_messages);
			}
			catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			messages = new_messages;
			titles.clear();

			for (Message msg : messages) {
				String img_url = msg.getMediaContent();
				String[] f = { msg.getTitle(),
						Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url };

				titles.add(f);
			}

			mAdapter.notifyDataSetChanged();
			// Ends the pull-to-refresh spinner started by the gesture.
			mPullRefreshListView.onRefreshComplete();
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
