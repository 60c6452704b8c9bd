/*
 * Shows one section's items as a pull-to-refresh grid of title, price and thumbnail, fetched from
 * a web service and kept in an on-device object cache. onCreate reads the section, category and
 * search string from the intent, themes the action bar, and builds the request params and the menu
 * shell for the config's menu type. It then starts LoadViewTask, which reads the cache or the
 * service and wires the grid, its listeners and its adapter. Refreshes and search submits run
 * GetDataTask, which always refetches, rewrites the cache and refills the shared titles list in
 * place.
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
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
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
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemsViewControllerMS extends ActionBarActivity implements IResideMenuCallback, SearchView.OnQueryTextListener{    
      /**
       * Wrapped grid. It is only looked up in LoadViewTask.onPostExecute, so GetDataTask relies on
       * that having run first.
       */
      private PullToRefreshGridView mPullRefreshGridView; 
      /**
       * Adapter over titles. It is created once at first load and afterwards only notified of
       * changes.
       */
      private GridAdapter mAdapter; 
      /**
       * One five-entry row per item: title, price, image URL, an empty string and the image URL
       * again, built the same way in both tasks.
       */
      private ArrayList<String[]> titles;
      /**
       * Latest items from the cache or the service. They are written on the background thread and
       * read in onPostExecute, and a null parse result after a fetch becomes an empty array.
       */
      private ItemO[] items; 
      /**
       * Index of this section in the app's section list. It is also part of the cache key and is
       * passed on to the product viewer.
       */
      private int section_pos;
      private String searchStr;
      // The search string of the items on screen, which keys their cached copy
      private String shownSearchStr;
      /**
       * App-wide config. Its menu type ("0", "4" or "24" in this code) selects tab, drawer or
       * reside menu handling throughout.
       */
      private JSONConfig config;
      /**
       * The section's waiting message, shown in both progress dialogs.
       */
      private String progress_text;
      /**
       * Shared by both tasks; a search in GetDataTask replaces this reference with a new dialog.
       */
      private ProgressDialog progressDialog;
      /**
       * Request parameters reused for every fetch. Only searchString changes: it is swapped in for
       * a search and restored afterwards.
       */
      private Map<String, String> params;
      /**
       * True from a search submit until GetDataTask.onPostExecute finishes. It selects the search
       * query for the cache key and for shownSearchStr.
       */
      private boolean fromSearch;
      private WebService webService;
      private ObjectCache oc;
      private Drawable iconDraw;  
      private MainConfig appState;
      private JSONSections section;
      private Drawable backgroundDraw, navbarDraw;       
      private String cat_id;
      /**
       * Set while a search fetch runs, so that further submits are ignored.
       */
      private boolean searching;
      /**
       * Drawer toggle, only set for menu type "4"; every use of it is guarded by that check.
       */
      private ActionBarDrawerToggle toggle;
		
	  /** Side Menu: Drawer Layout **/
	  private DrawerLayout mDrawerLayout;	
	  
	  /** Side Menu: Drawer List **/
	  private ListView mDrawerList;	
	  
	  /** Side Menu: Resident Menu **/  
	  private ResideMenu resideMenu;
	  
	  /** Music Player View **/
	  private FlyMediaPlayerView flmp;	 
	  /**
	   * Whether the player was visible at onPause, so onResume can show it again.
	   */
	  private boolean flmpShown;
	  
	 
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);

	      // Get bundle info
	      Bundle b = getIntent().getExtras();
	      // section_pos indexes the section list below; Bundle.getInt returns 0 if the extra is
	      // missing.
	      String section_id = b.getString("section_id");
	      section_pos = b.getInt("section_pos");  
	      cat_id = b.getString("cat_id");
	      // search_str is optional; when it is present, the grid starts filtered by it.
	      searchStr = b.getString("search_str");   		      
		      	     	      	  
	      // Get config
	      appState = Utils.getAppConfig(this);	      
	      config = appState.getWs().getConfig();	         	     	     	      
	      section = appState.getWs().getSections().get(section_pos);	      
	      fromSearch = searching = false;
	      
	      iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), 
	    		  								appState,
	    		  								Utils.makeImageURL(appState,config.getIcon(),0,-1));
	      backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);      		      			 
	      // Config colors are stored without the leading hash, so one is prepended before parsing.
	      Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));  
	      getWindow().setBackgroundDrawable(bgDrawColor);
	      
	      // Set the action bar logo
		  getSupportActionBar().setLogo(iconDraw); 
		  
		  // Action bar title from the section; navigation bar color falls back to the app color if not set
		  String title = section.getName();
		  String navBarColor = "#" + section.getNavigationBarColor();	
          // An empty section color leaves just "#", which switches to the app-wide color; for
          // example, "1A2B3C" gives "#1A2B3C".
          if(navBarColor.equals("#")) {
        	  navBarColor = "#" + config.getNavigationBarColor();
          }
		  getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		  getSupportActionBar().setTitle(title);								  
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);						  	      	
	      
          // A nav bar image, when configured, overrides the color background applied above.
          if(!config.getAppNavBarAndroidImage().equals("")) {
  	          navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), 
						appState,
						Utils.makeImageURL(appState,config.getAppNavBarAndroidImage(),1,-1));
        	  getSupportActionBar().setBackgroundDrawable(navbarDraw);
          } 			  								     	      		              

	      oc = new ObjectCache();		    	          	          	        	          	          	         
	  	  webService = new WebService("https://admin.appbuilder.example/api/v3/");
	  	  // Every fetch in this activity sends these params: secID always, MLID only for a
	  	  // category, and searchString only for an initial search.
	  	  params = new HashMap<String, String>();  	  	  
	  	  params.put("secID", section_id);	    

	  	  if(cat_id != null) {
		  	  params.put("MLID", cat_id);
	  	  }
		  
	  	  if(searchStr != null) {
		      	params.put("searchString", searchStr);
		      } else {
		    	  // A missing search becomes "", so hashing it for the cache key and comparing it
		    	  // later work on a non-null value.
		    	  searchStr = "";
		      }
	  	  shownSearchStr = searchStr;
	  	  // The current position from the app state is sent with each request.
	  	  params.put("lat", String.valueOf(appState.getLat()));
	  	  params.put("lon", String.valueOf(appState.getLng()));
	  	  
	  	  params.put("m", "getMLItems");
	  	  params.put("token", config.getToken());
	  	  params.put("user", appState.getUser_2());   
   	  	  params.put("hash", appState.getHash());
	  	  
	  	  progress_text = section.getWaitingMessage();	
	  	  
	  	  // Menu style
	  	  if(config.getMenuType().equals("0")) {
	    	  // Menu type "0" uses the tab layout with TabMenu. Every other type uses the plain
	    	  // grid layout, and "24" adds a reside menu while "4" adds a drawer side menu.
	    	  setContentView(R.layout.ml_grid_products_tab); 
	    	  
	    	  TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	    	  TabMenu tbm = new TabMenu(this, appState, mTabHost);
	    	  tbm.setupViews(section_pos);
	      } else {
	    	  setContentView(R.layout.ml_grid_products);
	    	  if(config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
	    		  if(config.getMenuType().equals("24")) {
	    			  // The reside menu replaces the up arrow with the side menu icon;
	    			  // onOptionsItemSelected then opens the menu from the home button.
	    			  getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
	    			  
	    			  InitResideMenu rsm = new InitResideMenu(this,section_pos);
	    			  resideMenu = rsm.getResideMenu();
	    			  resideMenu.attachToActivity(this);   
	    			  rsm.setupMenu(Utils.getMenuItems(appState));
	    			  // Taps on menu items come back through onSideNavigationItemClick.
	    			  rsm.setMenuClickCallback(this);
	    		  } else {
	    			  mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    			  mDrawerList = (ListView) findViewById(R.id.list_slidermenu);	    				    			 
	    			  InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList,section_pos);	    
	    			  
	    			  sm.setupMenu(Utils.getMenuItems(appState));
	       			  sm.setMenuClickCallback(this);
	       			  // Kept for onOptionsItemSelected and onPostCreate, which only use it for
	       			  // menu type "4".
	       			  toggle = sm.getActionBarDrawerToggle();	
	    		  }
	    	  }	    	  	    	  	    	  
	      }	
	      
	  	  // Show Fly Player View
	      showFlyPlayer();
	  	  
	  	  // Header and Footer Images
	  	  Resources r = getResources();
	  	  
	  	  // Header
	  	  if(section.getHeader()!=null && !section.getHeader().equals("")) {
	  		  // The section gives the height in dp; for example, "50" on a screen of density 2.0
	  		  // becomes 100 px. The pixel drawable is the placeholder until the URL image loads.
	  		  ImageView headerImage = (ImageView) findViewById(R.id.header_img);
	  		  headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(
	                    TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
		  	  UrlImageViewHelper.setUrlDrawable(headerImage, 
		  			  							Utils.makeImageURL(appState, section.getHeader(),1,section_pos),
		  			  							R.drawable.pixel);
	  		  if(section.getHeaderLink()!=null && !section.getHeaderLink().equals("")) {
	  			headerImage.setOnClickListener(new View.OnClickListener() {			
					public void onClick(View v) {
						if(section.getHeaderLink().startsWith("youtube:")) {
							String[] separated = section.getHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url),ItemsViewControllerMS.this,OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);							
						} else if(section.getHeaderLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));  
							try {
								// Special call for side menu and tabular menu
						    	if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
						    	    // With tab, drawer or reside menus, the target clears
						    	    // activities above it if it is already running, skips the
						    	    // transition, and this activity finishes. When no activity
						    	    // handles the link, nothing happens.
						    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	    startActivity(intent);
						    	    overridePendingTransition( 0, 0);
								    finish();
						    	} else {
									startActivity(intent);
						    	}
							} catch (ActivityNotFoundException ex) {
							}							
						} else {
							Intent i = new Intent(ItemsViewControllerMS.this,WebBrowserView.class);			        
							Bundle bundle = new Bundle();
		    				bundle.putString("html_url", section.getHeaderLink());			        		        
		    				i.putExtras(bundle);        							        
		    				startActivity(i);  															
						}
					}        		
				});
	  		  }
	  	  }	    	  	  
	  	  
	  	  // Footer
	  	  if(section.getFooter()!=null && !section.getFooter().equals("")) {
	  		  // Handled like the header: dp height, placeholder image, and the same three kinds of
	  		  // link.
	  		  ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
	  		  footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(
	  				  													TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
	  		  UrlImageViewHelper.setUrlDrawable(footerImage, 
	  				  							Utils.makeImageURL(appState,section.getFooter(),1,section_pos),
	  				  							R.drawable.pixel);
	  		  
	  		if(section.getFooterLink()!=null && !section.getFooterLink().equals("")) {
		  			footerImage.setOnClickListener(new View.OnClickListener() {			
						public void onClick(View v) {
							if(section.getFooterLink().startsWith("youtube:")) {
								String[] separated = section.getFooterLink().split(":");
								String url = "ytv://" + separated[1];
								Intent lVideoIntent = new Intent(null, Uri.parse(url),ItemsViewControllerMS.this,OpenYouTubePlayerActivity.class);
								startActivity(lVideoIntent);							
							} else if(section.getFooterLink().startsWith("mobileapp://")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));  
								try {
									// Special call for side menu and tabular menu
							    	if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
							    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    	    startActivity(intent);
							    	    overridePendingTransition( 0, 0);
									    finish();
							    	} else {
										startActivity(intent);
							    	}
								} catch (ActivityNotFoundException ex) {
								}							
							}	else {
								Intent i = new Intent(ItemsViewControllerMS.this,WebBrowserView.class);			        
								Bundle bundle = new Bundle();
			    				bundle.putString("html_url", section.getFooterLink());			        		        
			    				i.putExtras(bundle);        							        
			    				startActivity(i);  															
							}
							
						}        		
					});
		  	}
	  	  }	
	  	  // Call AsyncTask to get the item list
	  	  new LoadViewTask().execute();
	  	  new AsyncEventRegister(this, "sectionID", section_id).execute();
	  }
	  
	   /**
	    * Swaps the query into params and refetches with a spinner, ignoring submits while a search
	    * runs. Returning true tells the SearchView that the submit was handled.
	    */
	   public boolean onQueryTextSubmit(String query) {	   		      		   
	       if(searching==false) {
	    	   params.put("searchString", query);
	    	   fromSearch = true;
	    	   new GetDataTask().execute();
	       }
	       return true;
	   }
	   
	   /**
	    * Returning false leaves typing to the SearchView's default behavior; nothing is fetched
	    * until submit.
	    */
	   public boolean onQueryTextChange(String newText) {
	       return false;
	   }
	   
		/**
		 * Adds Cart and Search items. The search item's action view is a SearchView that reports
		 * back to this activity.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			 SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
			 searchView.setQueryHint("Search...");
	         searchView.setOnQueryTextListener(this);
		
			MenuItem menuItem = menu.add("Cart");			
	        menuItem.setIcon(R.drawable.ic_cart);		 
	        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);		
	        
			menuItem = menu.add("Search");
			menuItem.setIcon(R.drawable.ic_search);		 
			MenuItemCompat.setActionView(menuItem, searchView);
			MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);		
			
			return true;
		}
	   
		/**
		 * A RadioVC section chosen from a side menu plays in the floating player here, starting at
		 * song 0. Any other section opens through ModuleLauncher, which clears activities above
		 * it, and this activity finishes without a transition.
		 */
		@Override
	    public void onSideNavigationItemClick(int itemId) {
	        // Check if this option uses the FlyMedia player
	        if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
	        	appState.setMpSection(itemId);        	
	        	startFlyPlayer(0);
	        } else {	
	        	// We need to open this module in a new activity in order to initialize the corresponding scheme	        	
	    	    Intent intent = new Intent(this, ModuleLauncher.class);  
	    	    intent.putExtra("section_pos", itemId); 
	    	    /** Clear the stack of views and activities, we just want to make a back to original activity */
	    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    startActivity(intent);
	    	    overridePendingTransition( 0, 0);
			    finish();
	        }
	      }
		
		/**
		 * Looks up the player view on first use, then initialises it and forces playback from the
		 * given song index.
		 */
		public void startFlyPlayer(int curSong){
	        if(flmp==null) {
	        	flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);        	
	        }
	        flmp.initPlayer();
	        flmp.setForcePlay(true);
	        flmp.setCurrentSongIndex(curSong);
	        flmp.togglePlayer();
		}
		
		/**
		 * Shows the minified player at most once: only when a player section is set (not -1) and
		 * the view has not been looked up yet.
		 */
		public void showFlyPlayer(){
			// If there's a Flying Player in the Activity, show it			       
			if(appState.getMpSection() != -1 && flmp==null) {
		        flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);        	
		        flmp.initPlayer();	   
				flmp.showMinifiedPlayer();
			}		
		}
		
	   /**
	    * For menu type "24", back first closes an open reside menu; otherwise it does the normal
	    * back.
	    */
	   @Override
	   public void onBackPressed() {
		   if(config.getMenuType().equals("24") && resideMenu.isOpened()) {
			   resideMenu.closeMenu();
		   } else {
			   super.onBackPressed();
		   }
	   }
	   
	   /**
	    * With the drawer (type "4"), the toggle gets the item first. Home opens the reside menu
	    * for type "24" and otherwise acts as back. Every path returns true.
	    */
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		    // Activate the navigation drawer toggle
		   if(config.getMenuType().equals("4"))
			   if(toggle.onOptionsItemSelected(item)) { return true; }
	       if(item.getItemId() == android.R.id.home) {
	    	   if(config.getMenuType().equals("24")) {
	    		   resideMenu.openMenu(0);	
	    	   } else {	    		   	    		   
	    		   onBackPressed();	  	    		   
	    	   }
	    	   return true;
	       }
	       return true;
	   }
	   
	     /**
	      * For menu type "24", every touch goes to the reside menu's dispatch instead of the
	      * default one.
	      */
	     @Override
	      public boolean dispatchTouchEvent(MotionEvent ev) {
			return config.getMenuType().equals("24")? resideMenu.dispatchTouchEvent(ev):super.dispatchTouchEvent(ev);
	    }
	    
		/**
		 * Syncs the drawer icon with its state after restore, only for the drawer menu type.
		 */
		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
			if(config.getMenuType().equals("4"))
				toggle.syncState();
		}
	    
	    /**
	     * If appState flags a stay in the background, the config is reloaded, and the timer
	     * started in onPause is stopped. The player is shown again, without autoplay, only if it
	     * was visible when paused.
	     */
	    @Override
	    protected void onResume() {	
	    	super.onResume();		    	    	
	    	// If it's been too long, reload the config
	    	if(appState.wasInBackground){
	    		new AsyncConfRetrieve(this).execute();
	    	}
	    	
	    	appState.stopActivityTransitionTimer();	
	    	
	    	if(flmp==null) {
	    		showFlyPlayer();
	    	} else if(flmpShown) {
	    		flmp.setAutoPlay(false);
	    		flmp.showPlayer();
	    	}
	   	}	   
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	appState.startActivityTransitionTimer();	    
	    	
	    	if(flmp!=null) {
	    		// Visibility is recorded before hiding, so onResume can restore it.
	    		flmpShown = flmp.isShown();
	    		flmp.hidePlayer();
	    	}
	    }
	   
      /**
       * First load of the grid: a non-cancelable dialog, a read from the cache or the service in
       * the background, then one-time setup of the grid.
       */
      private class LoadViewTask extends AsyncTask<Void, Integer, Void>
      {
          //Before running code in separate thread
          @Override
          protected void onPreExecute()
          {      
              //Create a new progress dialog
              progressDialog = new ProgressDialog(ItemsViewControllerMS.this);
              //Set the dialog message to the section's waiting message
              progressDialog.setMessage(progress_text);
              //This dialog can't be canceled by pressing the back key
              progressDialog.setCancelable(false);
              //This dialog isn't indeterminate
              progressDialog.setIndeterminate(false);
              //Display the progress dialog
              progressDialog.show();
          }                
          
          //The code to be executed in a background thread.
          @Override
          protected Void doInBackground(Void... param)
          {     	                   
              synchronized (this)
              {
            	  String response;
            	  
            	  try {
            		// The cache key combines the md5 of the search string, the section position
            		// and the category. For example, section 3 without a category gives
            		// "id_<md5>_section_3_cat_null", because string concatenation turns null into
            		// "null".
            		items = (ItemO[]) oc.readObject(getApplicationContext(), "id_"+Utils.md5(searchStr)+"_section_"+section_pos+"_cat_"+cat_id);
            	  } catch (IOException e1) {
            		e1.printStackTrace();
            	  } catch (ClassNotFoundException e1) {
            		e1.printStackTrace();
            	  }  
            	  
            	  // On a cache miss, the response is fetched, parsed by Gson into the item array
            	  // and stored under the same key.
            	  if(items == null) {        	  
            		  // Call Web Service - Not in cache
                      response = webService.webGet("",params);    
                      
                      items = new Gson().fromJson(response, ItemO[].class);
                      
                      // Cache the response                          
                      try {
                    	oc.writeObject(getApplicationContext(), "id_"+Utils.md5(searchStr)+"_section_"+section_pos+"_cat_"+cat_id, items);
                	  } catch (IOException e) {
                  		e.printStackTrace();
                	  }                      
                      // A response that Gson parses to null becomes an empty array, so
                      // onPostExecute can loop over it.
                      if(items == null) {
                    	items = new ItemO[0];
                      }
            	  }                      
            	  
              }
              
              return null;                                
          }                
          
          /**
           * Runs on the UI thread once items are ready. It shows a toast when there are none, then
           * sets up the grid's listeners, rows and adapter.
           */
          protected void onPostExecute(Void result)
          {            
              // Check if there are items
              if(items.length<=0) {
            	  Toast.makeText(ItemsViewControllerMS.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
              }

              // Get the pull Refresher ready
	          mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.pull_refresh_grid);
	          mPullRefreshGridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the tapped position together with the section, the category and the
                    // search string of the displayed list, so the viewer gets the same context
                    // that produced the grid.
                    Bundle b = new Bundle();
                    b.putInt("section_pos", section_pos);
                    b.putInt("msg_pos", position);
                    b.putString("cat_id", cat_id);
                    b.putString("search_str", shownSearchStr); //Your search string
                    Intent i = new Intent(ItemsViewControllerMS.this, ProductViewerMS.class);
                    i.putExtras(b);
                    
                    startActivity(i);
				}
			});
	             
	          // Set a listener to be invoked when the list should be refreshed.
	          mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
	                  // Pull-to-refresh stamps the current time and refetches. No spinner is
	                  // shown, because fromSearch is false outside a search.
	                  @Override
	                  public void onRefresh(PullToRefreshBase<GridView> refreshView) {                                 
	                      // Update the LastUpdatedLabel
	                      mPullRefreshGridView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
	                                                           System.currentTimeMillis(),
	                                                           DateUtils.FORMAT_SHOW_TIME
	                                                           | DateUtils.FORMAT_SHOW_DATE
	                                                           | DateUtils.FORMAT_ABBREV_ALL));
	                                 
	                      // Do work to refresh the list here.
	                      new GetDataTask().execute(); 
	                  }
	          });    	
	              
	          GridView actualGridView = mPullRefreshGridView.getRefreshableView();
                      
	          // Start reading items
	          titles = new ArrayList<String[]>();
	          
	          for (ItemO msg : items) {
	        	  String imgurl = msg.getThumbnail();
	        	  if(imgurl.equals("")) {
	        		  // Items without a thumbnail use the app icon URL, sized from a relative
	        		  // width of 120.
	        		  imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1, Utils.getRelativeWidth(appState, 120, 1));
	        	  }
	        	  
	        	  String[] x = {msg.getTitle(), msg.getPrice(), imgurl, "", imgurl };
	        	  titles.add(x);
	         }
	                
	          // The only place the adapter is created; later loads refill titles and notify it.
	          mAdapter = new GridAdapter(ItemsViewControllerMS.this, titles, section_pos);
	                 
	          //Set the GridView adapter
	          actualGridView.setAdapter(mAdapter);               
	          actualGridView.setScrollingCacheEnabled(false);
	                 
	          // The dialog is dismissed only after the adapter is set.
	          progressDialog.dismiss();
          }
      }
      
      /**
       * Refetch for pull-to-refresh and search. It depends on titles, mAdapter and
       * mPullRefreshGridView from LoadViewTask.onPostExecute.
       */
      private class GetDataTask extends AsyncTask<Void, Void, Void> {	
          @Override
          protected void onPreExecute() {
        	  // Show a spinner when searching	        	
      		  if(fromSearch) {
        		  // Search fetches show a cancelable spinner and block further submits; plain
        		  // refreshes rely on the grid's own indicator.
        		  searching = true;
            	  progressDialog = new ProgressDialog(ItemsViewControllerMS.this);
                  progressDialog.setMessage(progress_text);
                  progressDialog.setCancelable(true);
                  progressDialog.setIndeterminate(false);        		
                  progressDialog.show();        		
      		  }
          }
          
          protected Void doInBackground(Void... param) {
        	  // Always calls the service with the current params, without reading the cache.
        	  String response = webService.webGet("",params);
        	    	  
        	  items = new Gson().fromJson(response, ItemO[].class);
     	                        	  
        	  // Cache the response                          
        	  try {
        		  // The key uses the search query during a search and the intent's search string
        		  // otherwise, so each search result is cached under its own key.
        		  oc.writeObject(getApplicationContext(), "id_"+Utils.md5(fromSearch ? params.get("searchString") : searchStr)+"_section_"+section_pos+"_cat_"+cat_id, items);
        	  } catch (IOException e) {
        		  e.printStackTrace();
        	  }	    		
        	  if(items == null) {
        		  items = new ItemO[0];
        	  }
        	  	              
        	  return null;
          }

          protected void onPostExecute(Void result) {
        	  // Records which search produced the new items before fromSearch is reset below.
        	  shownSearchStr = fromSearch ? params.get("searchString") : searchStr;
        	  if(fromSearch) {
        		  progressDialog.dismiss();
        		  fromSearch = false;        		  
        		  // Restores the intent's search, or no search if there was none, so the next
        		  // refresh reloads the original list. For example, after opening with "shoes" and
        		  // searching "boots", the param returns to "shoes".
        		  params.remove("searchString");
        		  if(!searchStr.equals("")) {
        			  params.put("searchString", searchStr);
        		  }
        		  searching = false;
        	  }
        	  
        	  // The list object the adapter was built with is cleared and refilled in place, then
        	  // the adapter is notified.
        	  titles.clear();
        	  
        	  for (ItemO msg : items) {       		  
        		  String imgurl = msg.getThumbnail();
	        	  if(imgurl.equals("")) {
	        		  imgurl = Utils.makeImageURL(appState, "icon.png", 1, -1, Utils.getRelativeWidth(appState, 120, 1));
	        	  }
	        	  
	        	  String[] x = {msg.getTitle(), msg.getPrice(), imgurl, "", imgurl };
	        	  titles.add(x);              
        	  }
        	  
        	  mAdapter.notifyDataSetChanged();
        	    
        	  // Call onRefreshComplete when the list has been refreshed.
        	  mPullRefreshGridView.onRefreshComplete();
          }
      }      
}
