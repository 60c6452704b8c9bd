/*
 * Shows a radio player screen for one section of the app. onCreate reads the section index from
 * the launching intent and styles the window and action bar from the app and section config. The
 * config's menu type then picks the layout and navigation: "0" gives tabs, "4" a drawer side menu
 * and "24" a reside menu. Only the matching field, toggle or resideMenu, gets set, and back,
 * options, touch and post-create handling branch on the same menu type. The embedded
 * FlyMediaPlayerView starts on creation and when the side menu picks another RadioVC section.
 * onPause records whether the player is visible and hides it, and onResume restores it.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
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

public class TabRadioPlayerActivity extends ActionBarActivity implements IResideMenuCallback {
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;
	private int section_pos;
	private Drawable navbarDraw;
	private Drawable iconDraw;	
	private Drawable backgroundDraw;
	private ProgressBar progressBar;
	private FlyMediaPlayerView flmp;
	/**
	 * Player visibility captured in onPause and read in onResume to decide whether to show the
	 * player again.
	 */
	private boolean flmpShown;
    private Button play;


    //slider menu and side menu integration
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle toggle;
    private ResideMenu resideMenu;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The launching intent must carry extras; "section_pos" indexes the section list read
		// below.
		section_pos = getIntent().getExtras().getInt("section_pos");
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, 
				Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		
		ColorDrawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
	
		getSupportActionBar().setLogo(iconDraw);
		String title = section.getName();
		// An unset section colour leaves just "#", so the app-wide navigation bar colour is used
		// instead; for example an empty section colour gives "#" and falls back to "#" plus the
		// config colour.
		String navBarColor = "#"+section.getNavigationBarColor();
		//if the color is not set then
		if(navBarColor.equals("#")){
			navBarColor = "#"+config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));		
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A configured nav bar image replaces the colour background set just above.
		if(!config.getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, 
					Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}		
		
		// Menu type "0" uses the tab layout driven by TabMenu. Any other value uses the plain
		// layout, and only "4" and "24" add a menu.
		if(config.getMenuType().equals("0")){
			
			setContentView(R.layout.radioplayer_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(TabRadioPlayerActivity.this, appState, mTabHost);
			tbm.setupViews(section_pos);
			
		}
		else{
			
			setContentView(R.layout.radioplayer);	
						
			if(config.getMenuType().equals("4") || config.getMenuType().equals("24")){
				
				if(config.getMenuType().equals("24")){
					// Reside menu path: the menu attaches to this activity, and item clicks come
					// back through onSideNavigationItemClick.
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);		
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
				}
				else{
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
			        
			        InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
			        sm.setupMenu(Utils.getMenuItems(appState));
			        sm.setMenuClickCallback(this);
			        // Kept so onOptionsItemSelected and onPostCreate can forward to the drawer
			        // toggle for menu type "4".
			        toggle = sm.getActionBarDrawerToggle();
				}
		        
			}
		}		
	
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		        
		// setBackground exists from API 16; older devices need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			main_view.setBackground(backgroundDraw);
		}
		else{
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		
		play = (Button) findViewById(R.id.play);
		play.setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		progressBar.setVisibility(View.GONE);
		
		// Marks this section as the player's current section, then starts playback at song index
		// 0.
		appState.setMpSection(section_pos);
		startFlyPlayer(0);
	}
	
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A RadioVC section switches playback in place without leaving the screen. Any other type
		// opens through ModuleLauncher with CLEAR_TOP and no transition animation, and this
		// activity finishes.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}
		else{
			Intent intent = new Intent(TabRadioPlayerActivity.this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	/**
	 * Looks up the player view only once, then reinitialises it, forces play, sets the song index
	 * and calls togglePlayer.
	 */
	public void startFlyPlayer(int curSong){
		if(flmp == null){
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		
		flmp.initPlayer();
		flmp.setForcePlay(true);		
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer(){
		// Runs only while an app-level player section is set (not -1) and no view has been looked
		// up yet; the player then appears minified rather than started.
		if(appState.getMpSection() != -1){
			if(flmp == null){
				flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);					
				flmp.initPlayer();
				flmp.showMinifiedPlayer();
			}
		}		
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open reside menu; otherwise the default behaviour runs.
		if(config.getMenuType().equals("24") && resideMenu.isOpened()){
			resideMenu.closeMenu();
		}
		else{
			super.onBackPressed();
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	// For menu type "4" the drawer toggle gets the first chance to consume the item.
    	if(config.getMenuType().equals("4")){
    		if(toggle.onOptionsItemSelected(item)){
    			return true;
    		}
    	}
    	
    	// Home opens the reside menu for type "24" and acts as back otherwise; every item is
    	// reported as handled.
    	if(item.getItemId() == android.R.id.home){
    		if(config.getMenuType().equals("24")){
    			resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
    		}
    		else{
    			onBackPressed();
    		}    		
    	}
    	
    	
		return true;
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// With the reside menu, every touch event is routed through it instead of the normal
    	// dispatch.
    	if(config.getMenuType().equals("24")){
    		return resideMenu.dispatchTouchEvent(ev);
    	}
    	else{
    		return super.dispatchTouchEvent(ev);
    	}   
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        if(config.getMenuType().equals("4")){
        	// Syncs the drawer indicator with the drawer's state once the activity's state has
        	// been restored.
        	toggle.syncState();
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume stops the transition timer that onPause starts; when the app state reports it
		// was in the background, the config is fetched again asynchronously.
		if (appState.wasInBackground) {
    		new AsyncConfRetrieve(TabRadioPlayerActivity.this).execute();
        } 
		appState.stopActivityTransitionTimer();	
		
		// Before the view is first looked up, this may show the minified player. Afterwards the
		// player is re-shown without autoplay only if it was visible at pause.
		if(flmp == null){
			showFlyPlayer();
		} else if(flmpShown){
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}	
	
	@Override
	public void onPause(){
		super.onPause();
		
		appState.startActivityTransitionTimer();		
		if(flmp != null){
			// Visibility is read before hidePlayer changes it.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}	
}
