package com.rallalia.mobappcreator.Twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.WebService;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Lists the tweets of a section's search. The config menu type picks the layout: "0" tabs, "4"
 * side drawer, "24" reside menu, and any other type no menu.
 */
public class TwitterVC extends ActionBarActivity implements IResideMenuCallback {
	private ArrayList<Tweet> tweets;
	private TweetItemAdapter mAdapter;
	private ProgressDialog progressDialog;
	private WebService webService;
	private ListView lv;
	private String twitter_query;
	private Boolean load_ok = false;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle toggle;
	private ResideMenu resideMenu;
	private Drawable backgroundDraw, iconDraw, navbarDraw;
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;
	int section_pos;
	String section_id;
	String progress_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The starting intent must carry extras holding section_pos, the index into the sections
		// list.
		section_pos = b.getInt("section_pos");
		
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		section_id = section.getSectionID();
		
		//A #tag or @name clicked in a tweet, otherwise the section's own search
		twitter_query = b.getString("twitter_query");
		if (twitter_query == null)
			twitter_query = section.getTwitter_search();
		
		webService = new WebService("https://api.builder.example/api/v3/");
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		
		progress_text = section.getWaitingMessage();
		String title = section.getName();
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#", so the app's navigation bar color is used
		// instead.
		if (navBarColor.equals("#"))
			navBarColor = "#" + config.getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A configured nav bar image replaces the color background set above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.twitter_vc_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.twitter_vc);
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
		// setBackground needs API 16; older devices use setBackgroundDrawable. A null
		// backgroundDraw means no background image.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		// Called after setContentView because it looks up the player view.
		showFlyPlayer();
		
		tweets = new ArrayList<Tweet>();
		lv = (ListView) findViewById(R.id.twitter_list);
		lv.setDivider(null);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match the tweets list because the adapter is built on that same list.
				Tweet tweet = tweets.get(position);
				Bundle b = new Bundle();
				b.putInt("section_pos", section_pos);
				b.putString("message", tweet.message);
				b.putString("user", tweet.username);
				b.putString("scr_name", tweet.screenname);
				b.putString("image_url", tweet.image_url);
				Intent i = new Intent(TwitterVC.this, TweetVC.class);
				i.putExtras(b);
				startActivity(i);
			}
		});
		
		// Tweets are loaded off the main thread and handed to the adapter only in onPostExecute.
		new LoadViewTask().execute();
		new AsyncEventRegister(this, "sectionID", section_id).execute();
	}
	
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TwitterVC.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... theparams) {
			synchronized (this) {
				//The app server answers the search with Twitter's JSON
				Map<String, String> params = new HashMap<String, String>();
				params.put("m", "getTweets");
				params.put("secID", section_id);
				params.put("q", twitter_query);
				params.put("count", section.getTweets_count());
				params.put("token", config.getToken());
				params.put("user", appState.getUser_2());
				params.put("hash", appState.getHash());
				
				String response = webService.webGet("", params);
				
				if (response != null) {
					try {
						JSONParser parser = new JSONParser();
						Object obj = parser.parse(response);
						//Search answers {"statuses":[...]}
						JSONArray statuses = (JSONArray) ((JSONObject) obj).get("statuses");
						
						for (Object o : statuses) {
							JSONObject status = (JSONObject) o;
							JSONObject user = (JSONObject) status.get("user");
							// Stays empty when the status has no URL entity; otherwise it holds
							// the first URL's expanded_url.
							String ent_url = "";
							JSONObject entities = (JSONObject) status.get("entities");
							if (entities != null) {
								JSONArray urls = (JSONArray) entities.get("urls");
								if (urls != null && urls.size() > 0)
									ent_url = ((JSONObject) urls.get(0)).get("expanded_url").toString();
							}
							// A status missing any of these fields throws and ends the parse.
							// Earlier tweets stay in the list, but load_ok stays false, so nothing
							// is shown.
							tweets.add(new Tweet(user.get("screen_name").toString(), user.get("name").toString(),
									status.get("text").toString(), user.get("profile_image_url").toString(),
									ent_url, status.get("created_at").toString()));
						}
						// Set only after every status is parsed.
						load_ok = true;
					
					//Ignore parse errors
					} catch (Exception e) {}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Three outcomes: load failed, no tweets, or list shown.
			if (!load_ok) {
				Toast.makeText(TwitterVC.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			} else if (tweets.size() <= 0) {
				Toast.makeText(TwitterVC.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
			} else {
				mAdapter = new TweetItemAdapter(TwitterVC.this, R.layout.twitter_row, tweets);
				lv.setAdapter(mAdapter);
			}
		}
	}
	
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A RadioVC section plays in the fly player without leaving this screen. Any other section
		// is opened through ModuleLauncher with no transition, and this activity finishes.
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// Only when a radio section has been chosen (-1 means none) and the player is not set up
		// yet.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle is set only for menu type "4". Short-circuiting keeps it from being
		// touched otherwise, and for type "4" the toggle handles home first.
		if (!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == android.R.id.home) {
				// resideMenu is set only for menu type "24".
				if (config.getMenuType().equals("24"))
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
				else
					onBackPressed();
			}
		}
		// Every item counts as handled.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		if (config.getMenuType().equals("24") && resideMenu.isOpened())
			resideMenu.closeMenu();
		else
			super.onBackPressed();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// For the reside menu, every touch goes through it first so it can open or close with
		// swipes.
		if (config.getMenuType().equals("24"))
			return resideMenu.dispatchTouchEvent(ev);
		else
			return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Type "4" only; syncs the drawer icon with the restored drawer state.
		if (config.getMenuType().equals("4"))
			toggle.syncState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The app was in the background, so the config is fetched again. The timer started in
		// onPause is stopped here.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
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
			// Visibility is remembered so onResume shows the player again, without auto play.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}
}
