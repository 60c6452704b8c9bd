/*
 * Shows a map screen with one marker per place passed in the launching intent. The places arrive
 * as four parallel string lists: longitude, latitude, address and title. The action bar is styled
 * from the section's or app's config, and the layout is tabbed or plain depending on the menu
 * type. The camera then frames the markers. When a media player section is configured, a minified
 * player view is shown, hidden in onPause and restored in onResume. The app transition timer is
 * started on pause and stopped on resume.
 */
package com.rallalia.mobappcreator.Maps;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;

public class MapViewController extends ActionBarActivity {
	private JSONConfig config;
	private MainConfig appState;
	private JSONSections section;
	private Drawable iconDraw,navbarDraw;
	private GoogleMap mMap;
	private int section_pos;
	private String title;
	private ArrayList<String> map_data_address;
	private ArrayList<String> map_data_lng;
	private ArrayList<String> map_data_lat;
	private ArrayList<String> map_data_title;
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The four lists are parallel, so index i of each describes the same place. The loop in
		// setUpMap runs over the longitude list's size.
		Bundle b=getIntent().getExtras();
		section_pos=b.getInt("section_pos");
		title=b.getString("title");
		map_data_lng=b.getStringArrayList("map_data_lng");
		map_data_lat=b.getStringArrayList("map_data_lat");
		map_data_address=b.getStringArrayList("map_data_address");
		map_data_title=b.getStringArrayList("map_data_title");
		appState=Utils.getAppConfig(this);
		config=appState.getWs().getConfig();
		// section_pos indexes the sections of the loaded config, so it must be within that list's
		// range.
		section=appState.getWs().getSections().get(section_pos);
		iconDraw=Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,config.getIcon(),0,-1));
		// An empty section colour leaves just "#", which triggers the app-wide fallback. For
		// example, "" gives "#", and then config colour "FF0000" gives "#FF0000". parseColor needs
		// a valid hex result.
		String navBarColor="#"+section.getNavigationBarColor();
		if (navBarColor.equals("#")){navBarColor="#"+config.getNavigationBarColor();}
		getSupportActionBar().setLogo(iconDraw);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This runs after the colour background is set, so a non-empty navbar image replaces that
		// colour.
		if (!config.getAppNavBarAndroidImage().equals("")){navbarDraw=Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,config.getAppNavBarAndroidImage(),1,-1));getSupportActionBar().setBackgroundDrawable(navbarDraw);}
		// Menu type "0" selects the layout with a TabHost and builds the tab menu for this
		// section. Both layouts must contain the map fragment and fly_player_view.
		if (config.getMenuType().equals("0")){
		        setContentView(R.layout.map_v2_view_tab);
		        TabHost mTabHost = (TabHost)findViewById( android.R.id.tabhost );
		        TabMenu tbm=new TabMenu(this,appState,mTabHost);
				tbm.setupViews(section_pos);
		}else{
			setContentView(R.layout.map_v2_view);
		}
		setUpMapIfNeeded();
		showFlyPlayer();
	}
	 
	  @Override
	  protected void onResume() {
	    super.onResume();
	    // When appState reports the app was in the background, the config is fetched again
	    // asynchronously.
	    if(appState.wasInBackground){new AsyncConfRetrieve(this).execute();}
	    // This pairs with the timer started in onPause.
	    appState.stopActivityTransitionTimer();
	    // If no player view was found yet, the lookup is retried. Otherwise the player is reshown
	    // only if it was visible before the pause, and without autoplay.
	    if(flmp==null){showFlyPlayer();}
	    else if(flmpShown){flmp.setAutoPlay(false); flmp.showPlayer();}
	  }
	  
	  @Override
	  public void onPause() {
	      super.onPause();
	      appState.startActivityTransitionTimer();
	      // Visibility is recorded before hiding so onResume can restore it.
	      if(flmp!=null){flmpShown=flmp.isShown(); flmp.hidePlayer();}
	  }


	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	           // Home acts as back. True is returned for every item, so none reaches default
	           // handling.
	           if(item.getItemId()==android.R.id.home){this.onBackPressed();}
	           return true;
	    }
	    
		/**
		 * If the fragment cannot supply a map, mMap stays null and no markers are placed.
		 */
		private void setUpMapIfNeeded() {
			// Do a null check to confirm that we have not already instantiated the map.
			if (mMap == null) {
				// Try to obtain the map from the SupportMapFragment.
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				// Check if we were successful in obtaining the map.
				if (mMap != null) {
					setUpMap();
				}
			}
		}
		
		/**
		 * Adds a marker for each entry whose coordinates parse and collects their positions in a
		 * bounds builder. It then centres on a single marker or fits all of them.
		 */
		private void setUpMap() {
			double lat=0,lng=0;
			int markerCount=0;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();			
			for(int i=0;i<map_data_lng.size();i++){
				// Only a null latitude is skipped here. Bad number text is dropped by the catch
				// below.
				if(map_data_lat.get(i)!=null){
					// The latitude is parsed into a temporary first, so a failed parse leaves
					// lat/lng holding the last placed pair. For example, with ("41.3","2.1") then
					// ("x","3"), the second entry fails, lat/lng stay 41.3/2.1 and the count stays
					// 1.
					try{double la= Double.parseDouble(map_data_lat.get(i));lng= Double.parseDouble(map_data_lng.get(i));lat= la;
					builder.include(mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(map_data_title.get(i)).snippet(map_data_address.get(i))).getPosition());
					// An unparseable entry adds no marker and is not counted.
					markerCount++;}catch(NumberFormatException nfe){}
				}
			}
			mMap.setIndoorEnabled(true);
			// The my-location layer needs location permission at runtime.
			mMap.setMyLocationEnabled(true);

			//ensure there is at least something to set bounds and move camera to
			if(markerCount!=0){
				//If a single pin, center and zoom
				if(markerCount==1){
					// With one marker, lat/lng are that marker's position. The camera centres
					// there, then animates to zoom 14 over 1500 ms.
					mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lng)));
					mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1500, null);
				//More than one pin
				}else{
					// build() needs at least one included point, which is guaranteed here by two
					// or more markers.
					LatLngBounds bounds = builder.build();
					int padding = 10; // offset from edges of the map in pixels
					final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					// The bounds update runs on the first camera change, when the map has been
					// laid out. The listener then removes itself so later user moves don't snap
					// back.
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					        @Override
					        public void onCameraChange(CameraPosition arg0) {
					           // Move camera.
					        	mMap.animateCamera(cu);
					           // Remove listener to prevent position reset on camera move.
					        	mMap.setOnCameraChangeListener(null);
					        }
					});
					
				}
			}
		}
		  
	 /**
	  * Looks up the player view if needed, initialises it, forces playback of song index curSong
	  * and toggles the player.
	  */
	 public void startFlyPlayer(int curSong){
		if (flmp==null) {flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	 }
	 public void showFlyPlayer(){
		// -1 means no media player section. flmp then stays null, and onResume retries.
		if(appState.getMpSection()!=-1){
			if (flmp==null) {flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();}
		}
	 }
}
