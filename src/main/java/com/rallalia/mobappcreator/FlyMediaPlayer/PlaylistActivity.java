/*
 * Shows one section's media feed as a pull-to-refresh playlist and plays the tapped entry in the
 * floating player embedded in the layout. onCreate reads the section position and category from
 * the launching intent, builds the feed address, applies the section's colours, header and footer,
 * and sets up one of the app-wide menus. It then starts LoadViewTask, which fills the shared
 * messages list from the on-disk cache or the network and builds the list. A refresh runs
 * GetDataTask, which always refetches and overwrites that cache entry. Most behaviour branches on
 * the configured menu type: "0" tabs, "4" a drawer with a toggle, "24" a reside menu.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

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

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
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

public class PlaylistActivity extends ActionBarListActivity implements IResideMenuCallback {

    /**
     * Created only in LoadViewTask.onPostExecute, so the refresh listener and GetDataTask, which
     * use it, exist only after the first load finished.
     */
    private PullToRefreshListView mPullRefreshListView;
    private PlaylistAdapter mAdapter;
    private Drawable backgroundDraw;
    private Drawable navbarDraw;
    private String cat_id;
    private JSONSections section;
    private JSONConfig config;
    private String section_id;
    private int section_pos;
    private MainConfig appState;
    private Drawable iconDraw;
    private ProgressDialog progressDialog;
    /**
     * Shared by both tasks and handed to the player as its song list when a row is tapped; each
     * task replaces it from its background thread.
     */
    private List<Message> messages;
    private String feedURL;
    private String progress_text;
    private ObjectCache oc;
    /**
     * One {title, description, thumbnail} array per message; this exact list is held by mAdapter,
     * so clearing and refilling it changes the rows shown.
     */
    private ArrayList<String[]> titles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private ResideMenu resideMenu;
    /**
     * Bound lazily from the layout by whichever of startFlyPlayer or showFlyPlayer runs first, and
     * reused afterwards.
     */
    private FlyMediaPlayerView flmp;
    /**
     * Remembers across onPause and onResume whether the player was visible, so it is reshown only
     * if it was showing.
     */
    private boolean flmpShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r =getResources();
        Bundle b = getIntent().getExtras();
     
        // section_pos indexes the app's sections list; section_id and cat_id only go into the feed
        // query and the cache key.
        section_id= b.getString("section_id");
        section_pos=b.getInt("section_pos");
        cat_id = b.getString("cat_id");
        
        appState= Utils.getAppConfig(this);
        config=appState.getWs().getConfig();
        section=appState.getWs().getSections().get(section_pos);
        
        // Load the application's icon, background and background color
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState, Utils.makeImageURL(appState, config.getIcon(),0,-1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState, section_pos);
        // The configured colour is stored without a leading '#', so one is added before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
        
        getSupportActionBar().setLogo(iconDraw);
        
        oc= new ObjectCache();
    	
     	    // The built-in feed request carries the section, category, token, user and hash, with
     	    // fixed zero coordinates.
     	    String params="?m=getFeed&secID="+section_id+"&lat=0.000000&lng=0.000000&catID="+cat_id+"&token="+config.getToken()+"&user="+appState.getUser_2()+"&hash="+ appState.getHash();
     	    // A section flagged "1" reads its feed from its own external address and ignores the
     	    // query built above.
     	    if(section.getUseURLFeed().equals("1")){
     	     feedURL = section.getUrlExternalFeed();
     	    }else{
     	     feedURL = "https://appbuilder.example/api/v3/"+params;
     	    }
     	    progress_text = section.getWaitingMessage();
     	   String title = section.getName();
     	   String navBarColor="#"+section.getNavigationBarColor();
     	   // An empty section colour leaves just "#", which falls back to the app-wide navigation
     	   // bar colour.
     	   if(navBarColor.equals("#")) navBarColor="#"+config.getNavigationBarColor();
           getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
 	      getSupportActionBar().setTitle(title);
 	      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
 	   	// When a navigation bar image is configured it replaces the colour set above.
 	   	if(!config.getAppNavBarAndroidImage().equals("")){
 	 		 navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(),1,-1));
 	 		 getSupportActionBar().setBackgroundDrawable(navbarDraw);
 	 	}
 	   	
     	  // Each menu type needs its own layout: the tab layout for "0", the header-footer layout
     	  // otherwise; other types get that layout without a menu.
     	  if(config.getMenuType().equals("0")){
       	    setContentView(R.layout.tvc_header_footer_tab);        
            TabHost mTabHost=(TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm=new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
          }else{
        setContentView(R.layout.tvc_header_footer);        
 	   	 	// Only types "4" and "24" set resideMenu or toggle; the later handlers test the same
 	   	 	// type before using either.
 	   	 	if(config.getMenuType().equals("4") || config.getMenuType().equals("24")){
 	   	 	if(config.getMenuType().equals("24")){
 		     getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
 		      InitResideMenu rsm = new InitResideMenu(this, section_pos);
 		      resideMenu = rsm.getResideMenu();
 		      resideMenu.attachToActivity(this);
 		      rsm.setupMenu(Utils.getMenuItems(appState));
 		      rsm.setMenuClickCallback(this);
 	   	 	}else{
 	   		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
 	   		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
 	   		InitSideMenu sm = new InitSideMenu(this,mDrawerLayout,mDrawerList,section_pos);
 	   		sm.setupMenu(Utils.getMenuItems(appState));
 	   		sm.setMenuClickCallback(this);
 	   		toggle = sm.getActionBarDrawerToggle();
 	   	 	}
 	   	 	}
          }
        
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older devices take the older setter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) { // Check API level
        	main_view.setBackground(backgroundDraw);
        }else{
        	main_view.setBackgroundDrawable(backgroundDraw);
        }
        
        if(section.getHeader() !=null && !section.getHeader().equals("")){
        	final ImageView headerImage=(ImageView) findViewById(R.id.header_img);
        
        	// Converts the configured header height from dp to pixels, e.g. 50 on a density-2
        	// screen gives 100 pixels.
        	headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Float.parseFloat(section.getHeaderHeight()),r.getDisplayMetrics());
   		 
   		 	  // Shows a blank pixel until the image loads.
   		 	  UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState,section.getHeader(),1,section_pos), R.drawable.pixel);
   		 	  if(section.getHeaderLink() !=null && !section.getHeaderLink().equals("")){
   		    		headerImage.setOnClickListener(new View.OnClickListener() {
   		    			@Override
   		    			public void onClick(View v) {
   		    				//Here is the destination
   		    				if(section.getHeaderLink().startsWith("youtube:")){
   		    					// Launch video activity!
   		    					String[] separated = section.getHeaderLink().split(":");
   		    					String url = "ytv://"+separated[1];
   		    					Intent lVideoIntent = new Intent(null, Uri.parse(url), v.getContext(), OpenYouTubePlayerActivity.class);
   		    					startActivity(lVideoIntent);
   		    				}else if(section.getHeaderLink().startsWith("mobileapp://")){
   		    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
   		    					try{
   		    						// With a persistent menu the link replaces this screen, as
   		    						// side-menu navigation does, with no transition; other types
   		    						// stack it on top. If no activity handles the link, nothing
   		    						// happens.
   		    						if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
   		    							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		    							startActivity(intent);
   		    							overridePendingTransition(0,0);
   		    							finish();
   		    						}else{
   		    							startActivity(intent);
   		    						}
   		    					}catch (ActivityNotFoundException e) {
   		                            // handle the case for some reason we can't open the desired link.
   		                    } 
   		    				}else{
   		    					Intent i = new Intent(v.getContext(), WebBrowserView.class);
   		    					Bundle bundle = new Bundle();
   		    					bundle.putString("html_url", section.getHeaderLink());
   		    					i.putExtras(bundle);
   		    					startActivity(i);
   		    				}
   		    			 }
   		    		});
   		    	}
   		 	 
        }
        if(section.getFooter() !=null && !section.getFooter().equals("")){
        	final ImageView footerImage=(ImageView) findViewById(R.id.footer_img);
        
        	// The footer height comes from the category footer height setting, not a
        	// footer-specific one.
        	footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Float.parseFloat(section.getCategoryFooterHeight()), r.getDisplayMetrics());
   		 
   		 	  UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState,section.getFooter(),1,section_pos), R.drawable.photo_placeholder);
   		 	  if(section.getFooterLink() !=null && !section.getFooterLink().equals("")){
   		    		footerImage.setOnClickListener(new View.OnClickListener() {
   		    			@Override
   		    			public void onClick(View v) {
   		    				//Here is the destination
   		    				if(section.getFooterLink().startsWith("youtube:")){
   		    					// Launch video activity!
   		    					String[] separated = section.getFooterLink().split(":");
   		    					String url = "ytv://"+separated[1];
   		    					Intent lVideoIntent = new Intent(null, Uri.parse(url), v.getContext(), OpenYouTubePlayerActivity.class);
   		    					startActivity(lVideoIntent);
   		    				}else if(section.getFooterLink().startsWith("mobileapp://")){
   		    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
   		    					try{
   		    						if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
   		    							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		    							startActivity(intent);
   		    							overridePendingTransition(0,0);
   		    							finish();
   		    						}else{
   		    						startActivity(intent);
   		    						}
   		    					}catch (ActivityNotFoundException e) {
   		                            // handle the case for some reason we can't open the desired link.
   		                      }
   		    				}else{
   		    					Intent i = new Intent(v.getContext(), WebBrowserView.class);
   		    					Bundle bundle = new Bundle();
   		    					bundle.putString("html_url", section.getFooterLink());
   		    					i.putExtras(bundle);
   		    					startActivity(i);
   		    				}
   		    			 }
   		    		});
   		    	}
   		 	 
        }
        
        // Shows the minified player only when a media section is already active.
        showFlyPlayer();
        
        // The list is built only after this task ends, so every list setup waits for the first
        // load.
        new LoadViewTask().execute();
      
        // Records a "sectionID" event for this section in the background.
        new AsyncEventRegister(this,"sectionID",section_id).execute();
            
    }
    
    // Start the player with selected song position...
 	public void startFlyPlayer(int curSong){
 		 	  		
 	  		  // The view may not be bound yet if no media section was active in onCreate or
 	  		  // onResume.
 	  		  if(flmp==null) flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
 	  		  flmp.initPlayer();
 	  		  // Starts playback at curSong right away instead of only showing the player.
 	  		  flmp.setForcePlay(true);
 	  		  flmp.setCurrentSongIndex(curSong);
 	  		  flmp.togglePlayer();
 	}
    
    // Display/Initialize the media player view
    public void showFlyPlayer(){
    	// -1 means no media section has been chosen; the null check keeps the player from being
    	// initialised twice.
    	if(appState.getMpSection()!=-1 && flmp==null){
    			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
    			flmp.initPlayer();
    			flmp.showMinifiedPlayer();
    	}
    }
    
    @Override
 	public void onSideNavigationItemClick(int itemId) {

 		// itemId indexes the same sections list as section_pos.
 		JSONSections section_temp = appState.getWs().getSections().get(itemId);
 		// Radio sections play in the floating player starting at song 0 without leaving this
 		// screen; any other section replaces this activity through ModuleLauncher.
 		if(section_temp.getType().equals("RadioVC")){
 			appState.setMpSection(itemId);
 			startFlyPlayer(0);
 		}else{
 			Intent intent = new Intent(this, ModuleLauncher.class);
 			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
 		}
 		
 	}
 	
 	@Override
 	public void onBackPressed(){
 		// resideMenu exists only for type "24", and the type test runs first, so other types never
 		// touch it.
 		if(config.getMenuType().equals("24") && resideMenu.isOpened()){
 			resideMenu.closeMenu();
 		}else{
 		 super.onBackPressed();
 		}
 	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 	// For type "4" the drawer toggle handles the item first and, if it does, nothing else
	 	// runs; toggle is only used for that type. The method always reports the item as handled.
	 	if(!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)){
	 		if (item.getItemId() == android.R.id.home) {
	 			// Home opens the reside menu for type "24" and acts as Back otherwise.
	 			if(config.getMenuType().equals("24")){
	 				resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
	 			}else{
	 				onBackPressed();
	 			}
	 		}
	 	 }
	     return true;
	 }

	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev){
		 // With a reside menu every touch goes through it so it can detect swipes.
		 if(config.getMenuType().equals("24")){
		 	return resideMenu.dispatchTouchEvent(ev);
		 }else{
			return super.dispatchTouchEvent(ev);
		 }
	 }
	 
	 @Override
	 protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
			// Syncs the drawer indicator with the drawer state after the activity is restored.
			if(config.getMenuType().equals("4")) toggle.syncState();
	 }
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// After a return from the background the configuration is fetched again.
			if(appState.wasInBackground){
				new AsyncConfRetrieve(this).execute();
			}
			
			// Pairs with startActivityTransitionTimer in onPause.
			appState.stopActivityTransitionTimer();
			// Once the player exists, it is redisplayed only if it was showing, and without
			// restarting playback.
			if(flmp==null) showFlyPlayer();
			else if(flmpShown){ flmp.setAutoPlay(false); flmp.showPlayer(); }
		}
		
		@Override
		public void onPause(){
			super.onPause();
			appState.startActivityTransitionTimer();
			// Records visibility before hiding, because the player is hidden on every pause.
			if(flmp!=null){ flmpShown=flmp.isShown(); flmp.hidePlayer(); }
		}
		
	 /**
	  * First load: reads the cache entry for this section and category and falls back to the
	  * network, writing the result back to the cache, then builds the list on the UI thread.
	  */
	 private class LoadViewTask extends AsyncTask<Void, Integer, Void>{
	    	@Override
	    	protected void onPreExecute(){
	    		// The dialog can be cancelled, which does not stop the load.
	    		progressDialog = new ProgressDialog(PlaylistActivity.this);
	        	progressDialog.setMessage(progress_text);
	        	progressDialog.setCancelable(true);
	            progressDialog.setIndeterminate(false);
	            progressDialog.show();
	    	}
	    	@Override
	    	protected Void doInBackground(Void... params){
	        synchronized(this){
	        	try{
	        		// A missing or unreadable cache entry leaves messages null and sends the load
	        		// to the network.
	        		messages=(List<Message>) oc.readObject(getApplicationContext(),"cat_section_"+section_pos+"_cat_id_"+cat_id);
	        	}catch (IOException e){
	        	}catch(ClassNotFoundException cnfe){
	        	}
	        	// The cache is written only when it was missed, so a later launch shows the cached
	        	// feed until the user pulls to refresh.
	        	if(messages==null){
	        		messages=Utils.loadFeed(feedURL);
	        			try{
	        				oc.writeObject(getApplicationContext(),"cat_section_"+section_pos+"_cat_id_"+cat_id,messages);
	        			}catch(IOException e){
	        			}
	        	}
	       }
	       return null;
	    	}
	    	@Override
	    	protected void onPostExecute(Void result){   
	    		// An empty feed shows a notice but still sets up an empty list, so a pull to
	    		// refresh still works.
	    		if(messages.size()<=0){
	        			Toast.makeText(PlaylistActivity.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
	    		}
	   
	    		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
	    		mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView parent, View view, int position, long id) {
	            	// A tap makes this section the active media section and hands over the current
	            	// messages before playback starts.
	            	appState.setMpSection(section_pos);
	            	appState.setMpSongs(messages);
	            	// The refreshable list puts a header row before the adapter rows, so
	            	// subtracting one gives the index into messages.
	            	startFlyPlayer(position-1);
	            }
	            
	        });
	        // Set a listener to be invoked when the list should be refreshed.
	        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	            @Override
	            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	                // Update the LastUpdatedLabel
	            	mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL));
	                // Do work to refresh the list here.
	                new GetDataTask().execute();
	            	
	            }
	        });
	        ListView actualListView = mPullRefreshListView.getRefreshableView();
	        actualListView.setDivider(null);
	        
	        // Each row array holds title, description and thumbnail at indexes 0, 1 and 2, the
	        // order PlaylistAdapter reads.
	        titles =  new ArrayList<String[]>();
	        String[] x;

		for(Message msg : messages){
			x=new String[]{msg.getTitle(),msg.getDescription(),msg.getMediaThumb()};
				titles.add(x);
			}
	        
	        mAdapter = new PlaylistAdapter(PlaylistActivity.this, titles);
	        
	        actualListView.setAdapter(mAdapter);
	        actualListView.setScrollingCacheEnabled(false);
	        
	        // Dismissed only after the list is built, so the dialog covers the whole load unless
	        // the user cancels it.
	        progressDialog.dismiss();
	    	}

	        
	    }
	 /**
	  * Refresh: always refetches the feed and overwrites the cache entry, then refills the
	  * existing titles list in place.
	  */
	 private class GetDataTask extends AsyncTask<Void, Void, Void> {
	    	@Override
	    	protected Void doInBackground(Void... params){
	    		// Reassigns the shared list, so a later row tap hands the player the refreshed
	    		// songs.
	    		messages = Utils.loadFeed(feedURL);
	    		try{
	    			oc.writeObject(getApplicationContext(),"cat_section_"+section_pos+"_cat_id_"+cat_id,messages);
	    		}catch(IOException e){
	    		}
	    		return null;
	    	}
	    	@Override
	    	protected void onPostExecute(Void result){
	    		// Clears and refills the list the adapter holds instead of making a new one, so
	    		// notifyDataSetChanged is enough to redraw.
	    		titles.clear();
				for(Message msg : messages){
					String[] x={msg.getTitle(),msg.getDescription(),msg.getMediaThumb()};
						titles.add(x);
					}
	    		mAdapter.notifyDataSetChanged();
	    		// Call onRefreshComplete when the list has been refreshed.
	            mPullRefreshListView.onRefreshComplete();
	            super.onPostExecute(result);
	    	}
	    }

}
