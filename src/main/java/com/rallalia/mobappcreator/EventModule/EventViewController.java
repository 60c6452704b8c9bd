/*
 * Shows a section's event feed as two pages, next and past events, in a ViewPager with a title
 * indicator. onCreate reads the section from the intent extras, builds the feed URL, styles the
 * action bar, picks a layout and menu from the app's menu type, and then starts LoadViewTask. The
 * task takes the messages from the object cache or, if none are cached, loads the feed and caches
 * it, and then builds the EventFragmentAdapter on the UI thread. The menu type also decides how
 * back, home, touch and drawer-sync events are handled. The flying media player's visibility is
 * saved in onPause and restored in onResume.
 */
package com.rallalia.mobappcreator.EventModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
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
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

/**
 * Both the drawer menu and the reside menu report item taps through onSideNavigationItemClick.
 */
public class EventViewController extends ActionBarActivity implements IResideMenuCallback {

	MainConfig appState;
	private JSONConfig config;
	private JSONSections section;

	private List<Message> messages;
	private ObjectCache oc;
	private ProgressDialog progressDialog;

	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private Drawable navbarDraw;

	TitlePageIndicator mIndicator;
	ViewPager mPager;
	EventFragmentAdapter tabpageAdapter;
	private String[] tab_titles;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle toggle;
	private ResideMenu resideMenu;

	private String cat_id;

	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	String feedURL;
	String progress_text;
	int section_pos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The array order sets page order, so index 0 is next events and index 1 is past events,
		// and its length of 2 becomes the adapter's page count.
		tab_titles = new String[] {
				getResources().getString(R.string.next_events),
				getResources().getString(R.string.past_events)
		};

		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		// section_pos indexes the shared sections list and also keys this screen's background and
		// cache entry.
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
				appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		
		oc = new ObjectCache();
		String params = "?m=getFeed&secID=" + section_id +
				"&lat=0.000000&lng=0.000000&catID=" + cat_id + 
				"&token=" + config.getToken() + "&user=" +
				appState.getUser_2() + "&hash=" + appState.getHash();

		// Only the exact value "1" selects the section's external feed; any other value uses the
		// builder API with the query built above.
		if (section.getUseURLFeed().equals("1")) {
			feedURL = section.getUrlExternalFeed();
		} else {
			feedURL = "https://admin.builder.example/api/v3/" + params;
		}
		
		progress_text = section.getWaitingMessage();
		
		// update UI with section properties
		String title = section.getName();
		String navBarColor = section.getNavigationBarColor();
		// An empty section colour falls back to the app-wide colour, and the resulting navBarColor
		// is reused later for the page indicator.
		if(navBarColor.equals("")){
			navBarColor = config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The navbar image is applied after the colour, so when one is configured it replaces the
		// colour background.
		if(!config.getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),
				appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		// Menu type "0" uses the tab layout, "24" adds the reside menu and "4" adds the drawer.
		// Any other value gets event_view with no side menu.
		if(config.getMenuType().equals("0")){
			setContentView(R.layout.event_view_tab);
			
			TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);	
		} else {
			setContentView(R.layout.event_view);

			// side menu
			if(config.getMenuType().equals("4") || config.getMenuType().equals("24")){
				if(config.getMenuType().equals("24")){
					// Reside Menu
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
				} else {
					// Drawer Menu
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					
					InitSideMenu sm = new InitSideMenu(EventViewController.this, mDrawerLayout,mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					// toggle is only assigned for type "4", which is why onPostCreate and
					// onOptionsItemSelected check for "4" before touching it.
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}
		
		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		// View.setBackground only exists from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    main_view.setBackground(backgroundDraw);
		}else{
		    main_view.setBackgroundDrawable(backgroundDraw);
		}
		
		// This must follow setContentView, because the player view is looked up in the inflated
		// layout.
		showFlyPlayer();
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
		mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		mIndicator.setFooterColor(Color.parseColor("#"+navBarColor));
		// Putting two hex characters in front of the six-digit colour gives an eight-digit
		// #AARRGGBB string, so the indicator shares the bar's hue with its own alpha.
		mIndicator.setBackgroundColor(Color.parseColor("#"+Integer.toHexString(447).substring(1)+navBarColor));

		// The task is started after mPager and mIndicator are found, because onPostExecute wires
		// them to the adapter.
		new LoadViewTask().execute();
		
		new AsyncEventRegister(this,"sectionID",section_id).execute();
		
	}
	
	/**
	 * Reloads the feed through Utils.loadFeed and overwrites the same cache key that LoadViewTask
	 * reads, so a later load gets the fresh list.
	 */
	public void refreshMessages(){
		messages =  Utils.loadFeed(feedURL);

		try {
			oc.writeObject(getApplicationContext(), "section_" + section_pos +
					"_cat_" + cat_id, messages);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void refreshAdapter(){
		// An empty list leaves the pages as they are. This call needs tabpageAdapter, which is
		// only created in LoadViewTask.onPostExecute.
		if(messages.size()>0){
			tabpageAdapter.setData(tab_titles, messages);
			tabpageAdapter.setCount(tab_titles.length);
			tabpageAdapter.notifyDataSetChanged();
			mIndicator.notifyDataSetChanged();
			mPager.invalidate();
		}	
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {

		// itemId indexes the sections list. A radio section plays from song 0 in this screen's
		// player; any other section is launched through ModuleLauncher with CLEAR_TOP and no
		// transition, and this screen finishes.
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent i = new Intent(this, ModuleLauncher.class);
			i.putExtra("section_pos", itemId);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	public void startFlyPlayer(int curSong) {
		// The player view is looked up lazily and kept for later calls.
		if (flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// The minified player is shown only once a media section has been chosen, meaning not -1,
		// and only if no player view is held yet.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed(){
		// resideMenu is only created for type "24", so the type check has to come first in the &&
		// to avoid touching it otherwise.
		if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With the drawer (type "4") the toggle gets first claim on the tap. Otherwise, home opens
		// the reside menu for type "24" and acts as back for every other type. Every item is
		// reported as handled.
		if (!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == android.R.id.home) {
				if (config.getMenuType().equals("24")) {
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
				} else {
					onBackPressed();
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// For type "24" every touch goes through the reside menu so it can react to swipes.
		return config.getMenuType().equals("24")
				? resideMenu.dispatchTouchEvent(ev)
				: super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (config.getMenuType().equals("4")) {
			toggle.syncState();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When the app has come back from the background, the config is fetched again. The timer
		// started in onPause is stopped here.
		if (appState.wasInBackground)
		{	
			new AsyncConfRetrieve(EventViewController.this).execute();
		}
		appState.stopActivityTransitionTimer();
		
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
			// The visibility is recorded before hiding, because hidePlayer would otherwise make
			// the saved state always hidden.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(EventViewController.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
    	}		

		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this)
			{
				try {
					// The cache key combines position and category, for example section_3_cat_7. A
					// failed read is printed and leaves messages null, which triggers the download
					// below.
					messages =  (List<Message>)oc.readObject(getApplicationContext(), "section_"+section_pos+"_cat_"+cat_id);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
	
				if(messages == null){
					messages =  Utils.loadFeed(feedURL);
	
					try {
						oc.writeObject(getApplicationContext(),
								"section_" + section_pos + "_cat_" + cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {

			// An empty feed shows a notice but still builds the adapter, so both pages appear with
			// no items.
			if(messages.size()<=0){
				Toast.makeText(EventViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
			}
			
			tabpageAdapter = new EventFragmentAdapter(getSupportFragmentManager(), tab_titles, messages, section_pos);
			mPager.setAdapter(tabpageAdapter);
			mIndicator.setViewPager(mPager);
			mIndicator.setVisibility(View.VISIBLE);
			
			// The dialog opened in onPreExecute is closed only after the pager is wired up.
			progressDialog.dismiss();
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
