/*
 * Shows one item of a section. It reads the item's fields from the launching intent's extras and
 * colors the screen from the app and section config. It builds optional map, calendar and share
 * controls, and renders the item's HTML through an asset template in a WebView. The config menu
 * type picks the layout: tabs for "0", a drawer for "4", a reside menu for "24", or no menu. The
 * back, options-menu, touch and post-create callbacks branch on that same type and use the toggle
 * or resideMenu set in onCreate. The floating media player is bound lazily, hidden in onPause and
 * re-shown in onResume if it was visible.
 */
package com.rallalia.mobappcreator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This activity shows the details of a single item of a section
 * 
 */

public class DetailActivity extends ActionBarActivity implements IResideMenuCallback {
	/**
	 * Floating media player view, looked up lazily by showFlyPlayer or startFlyPlayer. It stays
	 * null while no player section is set and no radio item has been picked.
	 */
	private FlyMediaPlayerView flmp;
	/**
	 * Visibility of the player captured at the last onPause; onResume re-shows the player only
	 * when this is true.
	 */
	private boolean flmpShown;
	/**
	 * These formatters are created only for event items. df parses the "yyyy-MM-dd HH:mm:ss" event
	 * date, and the others split the parsed date into the month, day, year and time tiles.
	 */
	private SimpleDateFormat df;
	private SimpleDateFormat month_date;
	private SimpleDateFormat day_date;
	private SimpleDateFormat year_date;
	private SimpleDateFormat time_date;
	MainConfig appState;
	private Drawable backgroundDraw, iconDraw, navbarDraw;
	private String extras, extra_info, title, data, img_url, vidId, eventDate,
			share_map_data;
	/**
	 * is_video and is_event come straight from the extras, while is_map is derived from the first
	 * latitude. Together they decide which buttons and action bar items appear and whether the
	 * share text gets the map suffix.
	 */
	private Boolean is_video, is_event, is_map, showItemDate;
	int section_pos, msg_pos;
	WebView webView;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle toggle;
	// data object to get menutype from
	private JSONConfig config;
	// data object of the current section
	private JSONSections section;
	/**
	 * Extras forwarded to MapViewController by the map button, the map picture and the map action
	 * bar item. It is filled only when is_map is set.
	 */
	Bundle mapBundle;
	/**
	 * Assigned only for menu type "24". onBackPressed, onOptionsItemSelected and
	 * dispatchTouchEvent dereference it only under that type.
	 */
	private ResideMenu resideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All item data arrives through the intent extras. The "map_data_lat" list must be present
		// even for non-map items, because its first element is read below.
		Bundle bundle = this.getIntent().getExtras();
		title = bundle.getString("title");
		img_url = bundle.getString("img_url");
		is_video = bundle.getBoolean("isVideo");
		is_event = bundle.getBoolean("isEvent");
		section_pos = bundle.getInt("section_pos");
		msg_pos = bundle.getInt("msg_pos");
		eventDate = bundle.getString("date");
		data = bundle.getString("html_data");
		extra_info = bundle.getString("extraInfo");
		extras = bundle.getString("extras");

		String guid = bundle.getString("guid");

		is_map = false;
		boolean is_real_map = false;
		showItemDate = true;

		appState = Utils.getAppConfig(this);

		// load section data and main menu config data from appState data object
		section = appState.getWs().getSections()
				.get(section_pos);
		config = appState.getWs().getConfig();

		// find if it is a map message
		if (bundle.getStringArrayList("map_data_lat").get(0) != null
				&& !bundle.getStringArrayList("map_data_lat").get(0)
						.equals("")) {
			is_map = true;
		}

		// check if the section itself is a map section
		if (section.getSubtype().equals("map")) {
			is_real_map = true;
		}

		// check if show itemdate is needed
		if (section.getHideItemDate().equals("1")) {
			showItemDate = false;
		}

		// get background drawable for the main view
		backgroundDraw = Utils.loadBackgroundFromFile(
				this.getApplicationContext(), appState, section_pos);

		// get icon drawable for actionbar
		iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(),
				appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));

		// set icon for actionbar
		getSupportActionBar().setLogo(iconDraw);
		
		
		// Menu type "0" uses the tab layout. Every other value uses details_view, which gets a
		// drawer for "4", a reside menu for "24", and no menu otherwise.
		if (config.getMenuType().equals("0")){
			//setup tabs menu
			setContentView(R.layout.details_view_tab);
			
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			
			tbm.setupViews(section_pos);
		
		}else{
			//setup null and side menu types
			setContentView(R.layout.details_view);

			if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {

				if (config.getMenuType().equals("24")) {
					// set custom icon
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					// init custom side menu
					
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();				
					resideMenu.attachToActivity(this);				
					rsm.setupMenu(Utils.getMenuItems(appState));
					
					rsm.setMenuClickCallback(this);
	
				} else {
					// get side menu views
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					// init side menu
					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout,	mDrawerList, section_pos);				
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);					
					// Kept for onOptionsItemSelected and onPostCreate, which touch it only under
					// menu type "4".
					toggle = sm.getActionBarDrawerToggle();
				}
			} 

		}

		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);

		// setBackground exists only from Jelly Bean on; older releases use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		
		// Binds the minified player only if a player section is already active.
		showFlyPlayer();
		
		TextView tv = (TextView) findViewById(R.id.title);
		TextView extraTv = (TextView) findViewById(R.id.extra_info);

		LinearLayout img_footer = (LinearLayout) findViewById(R.id.img_footer);
		LinearLayout webview_back = (LinearLayout) findViewById(R.id.webview_back);
		LinearLayout date_container = (LinearLayout) findViewById(R.id.date_container);
		RelativeLayout map_container = (RelativeLayout) findViewById(R.id.map_container);
		LinearLayout share_btn = (LinearLayout) findViewById(R.id.share_btn);
		LinearLayout map_btn = (LinearLayout) findViewById(R.id.map_btn);
		LinearLayout cal_btn = (LinearLayout) findViewById(R.id.calendar_btn);

		//Calculate color bar and text drawing Opacities and colores
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#", so the app-wide nav bar color is used instead.
		if (navBarColor.equals("#"))
			navBarColor = "#" + config.getNavigationBarColor();

		// Colors are built as "#AARRGGBB". Adding 256 before toHexString forces three hex digits,
		// and substring(1) keeps the last two as the alpha byte. For example, row opacity "0.5"
		// gives 127, then 383, then "17f", so alpha is "7f". Opacity "1" gives 255, then "1ff", so
		// alpha is "ff". The fixed 191 and 204 give "bf" and "cc". Config colors are therefore
		// expected as six hex digits with no "#".
		int intPart = (int) (Float.valueOf(config.getRowOpacity()) * 255);
		String alphaOverlay = "#" + Integer.toHexString(256 + 191).substring(1);
		String titleTextColorOverlay = alphaOverlay + config.getTitleFontColor();
		// The plain title color is opaque, while the overlay variant above carries the "bf" alpha
		// prefix.
		String titleTextColor = "#" + config.getTitleFontColor();
		String backColorOverlay = "#" + Integer.toHexString(intPart + 256).substring(1) + config.getRowOddColor();
		String overlayBackColor = "#" + Integer.toHexString(256 + 204).substring(1) + config.getOverlayBackground();
		String overlayTextColorOverlayExtra = "#" + Integer.toHexString(256 + 191).substring(1) + config.getOverlayText();
		String overlayTextColorOverlay = "#" + config.getOverlayText();

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(R.string.detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A configured nav bar image replaces the color drawable set just above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(this
					.getApplicationContext(), appState, Utils.makeImageURL(
					appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));

		getWindow().setBackgroundDrawable(bgDrawColor);

		// This translucent row color is reused below for the map, calendar and share buttons and
		// the date tiles.
		webview_back.setBackgroundColor(Color.parseColor(backColorOverlay));

		if (is_map) {
			ImageView map_pic = (ImageView) findViewById(R.id.map_picture);
			LinearLayout map_img_footer = (LinearLayout) findViewById(R.id.map_img_footer);

			// Static map image sized to the display width by 130 pixels at zoom 16, with one red
			// marker at the first latitude/longitude pair.
			String map_img_url = "http://maps.googleapis.com/maps/api/staticmap?"
					+ "zoom="
					+ 16
					+ "&size="
					+ appState.getDisplayWidth()
					+ "x"
					+ 130
					+ "&maptype=roadmap&markers=color:red%7C"
					+ "label:.%7C"
					+ bundle.getStringArrayList("map_data_lat").get(0)
					+ ","
					+ bundle.getStringArrayList("map_data_lng")
							.get(0) + "&sensor=false";

			UrlImageViewHelper.setUrlDrawable(map_pic, map_img_url,
					R.drawable.photo_placeholder);
			TextView gmapTv = (TextView) findViewById(R.id.map_address);
			gmapTv.setText(bundle.getStringArrayList("map_data_address")
					.get(0));
			gmapTv.setTextColor(Color.parseColor(titleTextColorOverlay));

			map_img_footer.setBackgroundColor(Color.parseColor(backColorOverlay));

			ImageView iconitoView = (ImageView) findViewById(R.id.map_iconito);
			Drawable mDrawable = ContextCompat.getDrawable(this,
					R.drawable.ic_map);
			ColorFilter cfOverlay = new PorterDuffColorFilter(
					Color.parseColor(titleTextColorOverlay),
					PorterDuff.Mode.MULTIPLY);
			// mutate() gives this drawable its own state, so the tint does not spread to other
			// users of the same resource.
			mDrawable.mutate().setColorFilter(cfOverlay);
			iconitoView.setImageDrawable(mDrawable);

			// createShareIntent appends this to the shared text when is_map is set. Html.fromHtml
			// later turns the <br/> tags into line breaks.
			share_map_data = "<br/>"
					+ bundle.getStringArrayList("map_data_address")
							.get(0)
					+ "<br/><br/>"
					+ "http://maps.google.com/?q="
					+ bundle.getStringArrayList("map_data_lat").get(0)
					+ ","
					+ bundle.getStringArrayList("map_data_lng").get(0)
					+ "<br/>";

			// Only the map lists, the title and both positions are forwarded to the map screen.
			mapBundle = new Bundle();
			mapBundle
					.putStringArrayList("map_data_address", bundle
							.getStringArrayList("map_data_address"));
			mapBundle.putStringArrayList("map_data_lat", bundle
					.getStringArrayList("map_data_lat"));
			mapBundle.putStringArrayList("map_data_lng", bundle
					.getStringArrayList("map_data_lng"));
			mapBundle.putStringArrayList("map_data_title", bundle
					.getStringArrayList("map_data_title"));
			mapBundle.putString("title", title);
			mapBundle.putInt("section_pos", section_pos);
			mapBundle.putInt("msg_pos", msg_pos);

			map_btn.setBackgroundColor(Color.parseColor(backColorOverlay));

			map_btn.setClickable(true);
			map_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent mapIntent = new Intent(DetailActivity.this,
							MapViewController.class);
					mapIntent.putExtras(mapBundle);
					startActivity(mapIntent);

				}
			});
			map_pic.setClickable(true);
			map_pic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent mapIntent = new Intent(DetailActivity.this,
							MapViewController.class);
					mapIntent.putExtras(mapBundle);
					startActivity(mapIntent);
				}
			});

			TextView map_textTv = (TextView) findViewById(R.id.map_text);
			map_textTv.setTextColor(Color.parseColor(titleTextColorOverlay));

			TextView map_arrowTv = (TextView) findViewById(R.id.map_arrow);
			map_arrowTv.setTextColor(Color.parseColor(titleTextColorOverlay));

			ImageView map_iconitoView = (ImageView) findViewById(R.id.map_btn_iconito);
			Drawable map_mDrawable = ContextCompat.getDrawable(this,
					R.drawable.ic_map);
			map_mDrawable.mutate().setColorFilter(cfOverlay);
			map_iconitoView.setImageDrawable(map_mDrawable);

		} else {
			// Non-map items hide both the inline map and the map button.
			map_container.setVisibility(View.GONE);
			map_btn.setVisibility(View.GONE);
		}
		if (is_event) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// date format for month day and year (numerical representation)
			month_date = new SimpleDateFormat("MMMMMMMMM");
			day_date = new SimpleDateFormat("dd");
			year_date = new SimpleDateFormat("yyyy");
			
			Date pubDate = null;
			// A parse failure or a null date is swallowed and leaves pubDate null. The date tiles
			// are then hidden, but the calendar button stays.
			try {
				pubDate = df.parse(eventDate);
			} catch (ParseException | NullPointerException e) {

			}
			if (pubDate != null) {
				Date myDate = new Date(pubDate.getTime());
				String month_name = month_date.format(myDate);
				String year_name = year_date.format(myDate);
				String day_name = day_date.format(myDate);

				TextView yearTv = (TextView) findViewById(R.id.year);
				TextView monthTv = (TextView) findViewById(R.id.month);
				TextView dayTv = (TextView) findViewById(R.id.day);
				TextView hourTv = (TextView) findViewById(R.id.hour);

				monthTv.setBackgroundColor(Color.parseColor(backColorOverlay));
				yearTv.setBackgroundColor(Color.parseColor(backColorOverlay));
				dayTv.setBackgroundColor(Color.parseColor(backColorOverlay));
				yearTv.setText(year_name);
				monthTv.setText(month_name.toUpperCase());
				dayTv.setText(day_name);
			
				yearTv.setTextColor(Color.parseColor(titleTextColor));
				monthTv.setTextColor(Color.parseColor(titleTextColor));
				dayTv.setTextColor(Color.parseColor(titleTextColor));

			
				// The time tile appears only when the extras string contains "-showTime-". It uses
				// the 24-hour "HH:mm" form, so 6:30 pm shows as "18:30".
				if (extras.contains("-showTime-")) {
					time_date = new SimpleDateFormat("HH:mm");
					String clock_name = time_date.format(myDate);
					hourTv.setText(clock_name);
					hourTv.setBackgroundColor(Color.parseColor(backColorOverlay));
					hourTv.setTextColor(Color.parseColor(titleTextColor));

				} else {
					hourTv.setVisibility(View.GONE);
				}
			} else {
				date_container.setVisibility(View.GONE);
			}

			cal_btn.setBackgroundColor(Color.parseColor(backColorOverlay));

			TextView cal_textTv = (TextView) findViewById(R.id.calendar_text);
			cal_textTv.setTextColor(Color.parseColor(titleTextColorOverlay));

			TextView cal_arrowTv = (TextView) findViewById(R.id.calendar_arrow);
			cal_arrowTv.setTextColor(Color.parseColor(titleTextColorOverlay));

			ImageView cal_iconitoView = (ImageView) findViewById(R.id.calendar_iconito);
			Drawable mDrawable = ContextCompat.getDrawable(this,
					R.drawable.ic_calendar_mini);
			ColorFilter cfOverlay = new PorterDuffColorFilter(
					Color.parseColor(titleTextColorOverlay),
					PorterDuff.Mode.MULTIPLY);
			mDrawable.mutate().setColorFilter(cfOverlay);
			cal_iconitoView.setImageDrawable(mDrawable);

			cal_btn.setClickable(true);
			// Both the calendar button and the date tiles open the calendar editor through
			// startCalendar.
			cal_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startCalendar();
				}
			});

			date_container.setClickable(true);
			date_container.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					startCalendar();
				}
			});

		} else {
			date_container.setVisibility(View.GONE);
			cal_btn.setVisibility(View.GONE);
		}

		share_btn.setBackgroundColor(Color.parseColor(backColorOverlay));

		TextView share_textTv = (TextView) findViewById(R.id.share_text);
		share_textTv.setTextColor(Color.parseColor(titleTextColorOverlay));

		TextView share_arrowTv = (TextView) findViewById(R.id.share_arrow);
		share_arrowTv.setTextColor(Color.parseColor(titleTextColorOverlay));

		ImageView share_iconitoView = (ImageView) findViewById(R.id.share_iconito);
		Drawable share_mDrawable = ContextCompat.getDrawable(this,
				R.drawable.ic_share);
		ColorFilter share_cfOverlay = new PorterDuffColorFilter(
				Color.parseColor(titleTextColorOverlay),
				PorterDuff.Mode.MULTIPLY);
		share_mDrawable.mutate().setColorFilter(share_cfOverlay);
		share_iconitoView.setImageDrawable(share_mDrawable);

		share_btn.setClickable(true);
		share_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(createShareIntent(title, data));
			}

		});

		// Section flag "1" hides only the on-screen share button; onCreateOptionsMenu still adds
		// the share action item.
		if (section.getHideShare().equals("1")) {
			share_btn.setVisibility(View.GONE);
		}

		img_footer.setBackgroundColor(Color.parseColor(overlayBackColor));

		tv.setText(title);
		tv.setTextColor(Color.parseColor(overlayTextColorOverlay));

		// With the item date hidden, the extra-info line is cleared, and the title badge below is
		// hidden as well.
		if (showItemDate) {
			extraTv.setText(extra_info);
			extraTv.setTextColor(Color.parseColor(overlayTextColorOverlayExtra));
		} else {
			extraTv.setText(null);
		}

		ImageView iv = (ImageView) findViewById(R.id.picture);

		// A missing or empty URL hides the picture instead of leaving the placeholder on screen.
		if (img_url != null && !img_url.equals("")) {
			UrlImageViewHelper.setUrlDrawable(iv, img_url,
					R.drawable.photo_placeholder);
		} else {
			iv.setVisibility(View.GONE);
		}

		ImageView iconitoView = (ImageView) findViewById(R.id.iconito);
		Drawable mDrawable;
		
		if (is_real_map) {
			mDrawable = ContextCompat.getDrawable(this, R.drawable.ic_map);
		} else {
			mDrawable = ContextCompat.getDrawable(this, R.drawable.ic_clock);
		}

		ColorFilter cfOverlay = new PorterDuffColorFilter(
				Color.parseColor(overlayTextColorOverlayExtra),
				PorterDuff.Mode.MULTIPLY);
		mDrawable.mutate().setColorFilter(cfOverlay);

		// Event items show date tiles instead, so the badge is hidden for them too.
		if (is_event || !showItemDate) {
			iconitoView.setVisibility(View.GONE);
		} else {
			iconitoView.setImageDrawable(mDrawable);
		}
		
		if (is_video) {
			vidId = bundle.getString("videoId");
			Button btnPlay = (Button) findViewById(R.id.play_btn);
			btnPlay.setVisibility(View.VISIBLE);
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					//Open the video in the youtube player activity
					String url = "ytv://" + vidId;
					Intent lVideoIntent = new Intent(null,Uri.parse(url), DetailActivity.this,	OpenYouTubePlayerActivity.class);
					startActivity(lVideoIntent);

				}
			});

			//remove iframe from webcontent
			data = data.replaceAll("<iframe.+?>.*?</iframe>", "");
		}

		byte[] buffer = null;

		//Read the html module from assets folder
		InputStream is;

		try {
			is = getAssets().open("htmlBody.txt");

			int size = is.available();

			buffer = new byte[size];

			is.read(buffer);

			is.close();
		} catch (IOException ex) {

		}

		String str = new String(buffer);

		//set the font, size, colors, etc, to HTML
		str = str.replace("__fontName__", config.getDescriptionFont());
		str = str.replace("__fontSize__", config.getDescriptionFontSize());
		str = str.replace("__fontColor__", config.getDescriptionFontColor());
		str = str.replace("__linkColor__", config.getLinkFontColor());
		
		// The body gets the opaque row color when row opacity is "1", before Honeycomb, or on
		// releases 4.1.2 and 4.2.2. Otherwise it is transparent, so the translucent webview_back
		// shows through.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			if (config.getRowOpacity().equals("1")) {
				str = str.replace("__bodyColor__", config.getRowOddColor());
			} else {
				if (android.os.Build.VERSION.RELEASE.equals("4.1.2") || android.os.Build.VERSION.RELEASE.equals("4.2.2")) {
					// these releases get an opaque body color instead of transparent
					str = str.replace("__bodyColor__",config.getRowOddColor());
				} else {
					str = str.replace("__bodyColor__", "transparent");
				}
			}
		
		} else {
			str = str.replace("__bodyColor__", config.getRowOddColor());
		}
		
		str = str.replace("__borderColor__", config.getBorderColor());

		// The item content goes in last, so placeholder-like text inside the item HTML is not
		// replaced by the styling steps above.
		str = str.replace("__htmlContent__", data);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// With a null base URL, relative links in the content have no base to resolve against.
		webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			webView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// Jelly Bean and later get black at alpha 1 rather than fully transparent.
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		} 

		// open clicked links in an external viewer
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
		});

		// After iframe removal a video item's body can become empty, and an empty body hides the
		// WebView entirely.
		if (data.equals(""))
			webView.setVisibility(View.GONE);
			
		// Started last, after all views are built, with the key "itemID" and the item's guid from
		// the extras.
		AsyncEventRegister async = new AsyncEventRegister(this, "itemID", guid);
		async.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.add(0, 0, 0, R.string.share).setIcon(R.drawable.ic_action_share);

		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if (is_map) {
			menuItem = menu.add(0, 1, 1, R.string.map).setIcon(R.drawable.ic_maps);

			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		if (is_event) {
			menuItem = menu.add(0, 2, 2, R.string.event).setIcon(R.drawable.ic_calendar);

			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	/**
	 * Receives a position in the section list from the tab, drawer or reside menu. A "RadioVC"
	 * section records itself as the player section and plays from song 0 without leaving this
	 * screen. Any other section reopens ModuleLauncher with CLEAR_TOP and no transition, then
	 * finishes this screen.
	 */
	public void onSideNavigationItemClick(int itemId) {
		
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
			appState.setMpSection(itemId);
			
			startFlyPlayer(0);
			
		}else{
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			this.finish();
		}

	}
	
	/**
	 * Binds the view if needed, then forces playback from the given song index and toggles the
	 * player on.
	 */
	public void startFlyPlayer(int curSong){
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		
		flmp.initPlayer();
			 
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	/**
	 * Binds the player and shows it minified only when a player section is set and the view is not
	 * yet bound. Repeated calls from onCreate and onResume therefore initialise it once.
	 */
	public void showFlyPlayer(){

		if ( (appState.getMpSection() != -1) && (flmp == null) )  {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}


	}

	@Override
	public void onBackPressed() {
		// Under menu type "24", back first closes an open reside menu; in every other case it does
		// the normal back.
		if (config.getMenuType().equals("24") && resideMenu.isOpened()){
			resideMenu.closeMenu();
		}else{
			super.onBackPressed();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// toggle nav drawer on sidemenu menutypes
		if (!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == android.R.id.home){
				if (config.getMenuType().equals("24")){
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
				}else{
					onBackPressed();	
				}				
			}else if (item.getItemId() == 0){
				startActivity(createShareIntent(title, data));
			}else if (item.getItemId() == 1){
				Intent mapIntent = new Intent(this, MapViewController.class);
				mapIntent.putExtras(mapBundle);
				startActivity(mapIntent);				
			}else if (item.getItemId() == 2){
				startCalendar();
			}
		}
		return true;
	}

	private void startCalendar() {
		
		// Re-parses eventDate on each call. An unparsable or missing date opens the editor with
		// only the title. Otherwise the event starts at the parsed time and ends one hour later,
		// so 18:30 becomes 18:30 to 19:30.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date pubDate = null;
		try {
			pubDate = df.parse(eventDate);
		} catch (ParseException | NullPointerException e) {

		}
		Calendar cal = Calendar.getInstance();
		if (pubDate != null)
			cal.setTime(pubDate);
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		if (pubDate != null) {
			intent.putExtra("beginTime", cal.getTimeInMillis());
			intent.putExtra("endTime", cal.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
		}
		intent.putExtra("title", title);
		startActivity(intent);
	}

	//Deal with the webView History
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key first walks the WebView's history and falls through to the default only
		// when there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Intent createShareIntent(String title, String html_data) {

		// The main target is an email intent with type message/rfc822. Its text is the item HTML
		// reduced to plain text by Html.fromHtml, plus the map suffix for map items.
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);

		if (is_map) {
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(html_data + share_map_data).toString());
		} else {
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(html_data).toString());
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TITLE, title);
		emailIntent.setType("message/rfc822");

		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Intent openInChooser = Intent.createChooser(emailIntent, "");
		// The text/plain send handlers are scanned. A package whose name contains "android.email"
		// becomes the email intent's package. The handlers matching the listed substrings are
		// wrapped as LabeledIntents with an explicit component and the same plain text. Those
		// containing "android.gm" also get a subject, a title and the rfc822 type.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// repackage the matching share targets as LabeledIntents
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.contains("android.email")) {
				emailIntent.setPackage(packageName);
			} else if (packageName.contains("twitter")
					|| packageName.contains("facebook")
					|| packageName.contains("mms")
					|| packageName.contains("android.gm")
					|| packageName.contains("whatsapp")
					|| packageName.contains("skype")) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				if (is_map) {
					intent.putExtra(Intent.EXTRA_TEXT,
							Html.fromHtml(html_data + share_map_data)
									.toString());
				} else {
					intent.putExtra(Intent.EXTRA_TEXT,
							Html.fromHtml(html_data).toString());
				}

				if (packageName.contains("android.gm")) {
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TITLE, title);
					intent.setType("message/rfc822");
				}

				intentList.add(new LabeledIntent(intent, packageName, ri
						.loadLabel(pm), ri.icon));
			}
		}

		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

		// EXTRA_INITIAL_INTENTS adds the labeled targets to the chooser alongside the handlers of
		// the email intent; the chooser title is empty.
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		return openInChooser;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Under menu type "24", every touch event goes through resideMenu instead of the default
		// dispatch.
		if (config.getMenuType().equals("24")){
			return resideMenu.dispatchTouchEvent(ev);	
		}else{
			return super.dispatchTouchEvent(ev);	
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the drawer toggle state on sidemenu menu type
		if (config.getMenuType().equals("4"))
			toggle.syncState();
	}


	@Override
	protected void onResume() {
		super.onResume();

		//if the app changed it's state from background to foreground refresh config
		if (appState.wasInBackground) {
			AsyncConfRetrieve asyncConfRetrieve = new AsyncConfRetrieve(this);
			asyncConfRetrieve.execute();
		}

		// Paired with startActivityTransitionTimer in onPause: pause starts the timer and the next
		// resume stops it.
		appState.stopActivityTransitionTimer();
		
		//init flyPlayer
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
			// The visibility is recorded before hiding, so onResume can restore the previous
			// state.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

}
