/*
 * Screen behind the "more" tab: it lists every menu section from index max_tabs onward and opens
 * the tapped one. onCreate styles the action bar from the app config and draws the shared tab bar
 * with the "more" tab selected. It then fills the list from the sections. Radio sections play in
 * the embedded fly player on this screen; other sections start ModuleLauncher with their section
 * position. onPause and onResume hide and restore the player and drive the app's transition timer.
 */
package com.rallalia.mobappcreator.TabMenu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.CVCArrayAdapter;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;

/*
 * Lists the menu sections that don't fit in the tab bar.
 */
public class TabMenuList extends ActionBarListActivity
{
	private MainConfig appState; // Global state of the application
	private ArrayList<String[]> titles;
	private CVCArrayAdapter mAdapter;
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	private Drawable iconDraw;
	private Drawable navbarDraw;
	/**
	 * Must equal TabMenu's max_tabs: list row 0 is section max_tabs, matching the first section
	 * left off the tab bar.
	 */
	int max_tabs = 4;
	  
	@Override
	// From SuperClass
	public void onCreate(Bundle savedInstanceState) 
	{
		// Calling super (Activity)
		super.onCreate(savedInstanceState);
	    
		appState = Utils.getAppConfig(this);
	    
    	String title = getResources().getString(R.string.more);
    	//Show navigation bar styler and Assign the color
		String navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
	    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
	    getSupportActionBar().setTitle(title);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);//Show back button on navigator
	    iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		getSupportActionBar().setLogo(iconDraw);
	    // A non-empty nav bar image replaces the plain colour background set above.
	    if(!appState.getWs().getConfig().getAppNavBarAndroidImage().equals("")){
		    navbarDraw  = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
	    }
	    setContentView(R.layout.tab_menu_list_view);
	    
        TabHost mTabHost=(TabHost)findViewById(android.R.id.tabhost);
        
        TabMenu tbm = new TabMenu(this, appState, mTabHost);
        // Passing max_tabs selects the "more" tab; TabMenu selects it before installing its
        // listener, so this relaunches nothing.
        tbm.setupViews(max_tabs);
    
		// Obtain the ListView of our activity through android.R.id.list
		ListView mListView = (ListView) findViewById(android.R.id.list);
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() 
		{
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) 
			{
				// Rows are offset by max_tabs to get the section index, so with 7 sections row 1
				// is section 5. Radio sections record the section in appState and play from song 0
				// here instead of leaving the screen.
				if(appState.getWs().getSections().get(max_tabs+position).getType().equals("RadioVC")){
					appState.setMpSection(max_tabs+position);
					startFlyPlayer(0);
				}
				else{
					Bundle bundle = new Bundle();
			    	bundle.putInt("section_pos", max_tabs+position);// Setting data to pass
			    	Intent i = new Intent(TabMenuList.this,ModuleLauncher.class);// Preparing intent
			    	i.putExtras(bundle);// Adding data to intent
			    	// Unlike a tab tap, this does not finish the screen, so back returns to the
			    	// list.
			    	startActivity(i);
					overridePendingTransition(0,0);
				}
			}
		};
		
	   showFlyPlayer();
	   titles = new ArrayList<String[]>();

	   // One row per overflow section, each holding its name and icon URL.
	   for(int i=max_tabs;i<appState.getWs().getMenuSectionsSize();i++)
	   {
		   String[] x = new String[]{appState.getWs().getSections().get(i).getName(),Utils.makeImageURL(appState, appState.getWs().getSections().get(i).getIcon(),0,i)};
		   titles.add(x);
	   }
		
	    mAdapter = new CVCArrayAdapter(this, titles, true, "-1", "");
	    mListView.setAdapter(mAdapter);
	    mListView.setDivider(null);
	    mListView.setOnItemClickListener(listener);
	    mListView.setScrollingCacheEnabled(false);
	}
	
	/**
	 * Looks up the player view on first use, then forces playback starting at song curSong.
	 */
	public void startFlyPlayer(int curSong){
		if(flmp==null) flmp = (FlyMediaPlayerView) this.findViewById(R.id.fly_player_view);
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
    }
	
	public void showFlyPlayer(){
    	// Runs only when some section is set as the media section (-1 means none) and the player
    	// is not yet bound; it appears minified.
    	if(appState.getMpSection()!=-1 && flmp==null){
    		flmp = (FlyMediaPlayerView) this.findViewById(R.id.fly_player_view);
    		flmp.initPlayer();
    		flmp.showMinifiedPlayer();
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Reports every item as handled, including ones other than home.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//If this application was in background, get the Config again to apply the latest changes
		if(appState.wasInBackground){
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
		
		// If the player was already bound and was visible at pause time, it is shown again with
		// autoplay off.
		if(flmp==null) showFlyPlayer();
		else if(flmpShown){ flmp.setAutoPlay(false); flmp.showPlayer(); }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Started here and stopped in the next onResume, which checks appState.wasInBackground to
		// refetch the config.
		appState.startActivityTransitionTimer(); // To detect if the user is in foreground
		// Remembers whether the player was visible so onResume can restore it.
		if(flmp!=null){ flmpShown=flmp.isShown(); flmp.hidePlayer(); }
	}
}
