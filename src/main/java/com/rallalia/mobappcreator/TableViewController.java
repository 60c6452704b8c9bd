/*
 * Shows one feed section as a pull-to-refresh list. onCreate reads the section position and
 * category from the launching intent, styles the action bar, picks the tab, drawer or reside menu
 * layout from the app's menu type, and then starts LoadViewTask. That task fills the shared
 * messages list from the on-disk cache or the network. drawActivity then either opens the only
 * item directly in DetailActivity or builds the titles rows for TVCArrayAdapter. Scrolling to the
 * end runs LoadNextPage to append a page, and pulling down runs GetDataTask to replace the feed
 * and its cache.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.Maps.MapViewController;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;

public class TableViewController extends ActionBarListActivity implements
		IResideMenuCallback  {
	/**
	 * Either the section's external feed URL or the API URL built in onCreate; LoadNextPage
	 * appends paging parameters to it and GetDataTask reloads it as is.
	 */
	String feedURL;
	/**
	 * Feed items shared by the background tasks and the UI callbacks; row positions in titles
	 * follow the same order, so index n here matches row n of the adapter.
	 */
	private List<Message> messages;
	private ProgressDialog progressDialog;
	private ObjectCache oc;
	/**
	 * Set while a LoadNextPage request is running so onScroll does not start a second one; cleared
	 * in both branches of LoadNextPage.onPostExecute.
	 */
	private Boolean loading;
	private TVCArrayAdapter mAdapter;
	private SimpleDateFormat df;
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout footerView;
	private Boolean showExtra;
	private String extra_info;
	/**
	 * Reference time for the relative ages shown in rows; taken once in onCreate and reset only
	 * when a pull-to-refresh completes.
	 */
	private long current_time;
	/**
	 * Row data for TVCArrayAdapter, five strings per message: title, plain-text description,
	 * thumbnail URL, extra info, full image URL.
	 */
	private ArrayList<String[]> titles;
	private String cat_id;
	/**
	 * Set from the section subtype in onCreate; is_map switches extra info to address and distance
	 * and adds the map action, is_video adds the video id to detail extras.
	 */
	private Boolean is_map = false;
	private Boolean is_video = false;
    private Drawable backgroundDraw;
    private Drawable navbarDraw;
    private Drawable iconDraw;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private ResideMenu resideMenu;
    private JSONConfig config;
    private JSONSections section;
    private FlyMediaPlayerView flmp;
    /**
     * Whether the floating player was visible when the activity paused, so onResume shows it again
     * only in that case.
     */
    private boolean flmpShown;
	private MainConfig appState;
	/**
	 * Index into the app's section list, taken from the intent; used for styling, cache keys and
	 * image URLs.
	 */
	int section_pos;
	String progress_text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		// The intent must carry section_id, section_pos and cat_id; a missing bundle or position
		// makes the section lookup below fail.
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);
        current_time = System.currentTimeMillis(); 
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,config.getIcon(),0,-1)); 
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
        // An empty section colour yields just "#", so the app-wide navigation bar colour is used
        // instead; e.g. "" becomes "#" + the config colour.
        String navBarColor = ("#"+section.getNavigationBarColor());
        if (navBarColor.equals("#"))
        	navBarColor = "#"+config.getNavigationBarColor();
        String title = section.getName();
        
        getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A configured nav bar image replaces the colour drawable set just above.
        if (!config.getAppNavBarAndroidImage().equals("")){
        	navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,config.getAppNavBarAndroidImage(),1,-1));
        	getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }
        oc = new ObjectCache();
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// No page load may start until drawActivity installs the scroll listener.
		loading = false;
		if (section.getSubtype().equals("map"))
			is_map = true;
		if (section.getSubtype().equals("video"))
			is_video = true;
		int relative_width = Utils.getRelativeWidth(appState, 120, 1);
		// Query string for the built-in feed API: section, category, location, token, user, hash,
		// screen width and a thumbnail width scaled from 120.
		String params = "?m=getFeed&secID=" + section_id + "&lat=" + appState.getLat() + "&lng=" + appState.getLng() + "&catID=" + cat_id + "&token="+ config.getToken() + "&user=" + appState.getUser_2() + "&hash=" + appState.getHash() + "&imageWidth=" + appState.getDisplayWidth() + "&thumbWidth=" + relative_width;
		// The external URL is used only when the section flag is "1" and the URL is non-empty;
		// otherwise the API URL with params is used.
		if (section.getUseURLFeed().equals("1") && !section.getUrlExternalFeed().equals(""))
			feedURL = section.getUrlExternalFeed();
		else
			feedURL = "https://admin.feedhost.example/api/v3/" + params;
		progress_text = section.getWaitingMessage();
        // Menu type "0" uses the tab layout; every other type uses the header/footer layout, with
        // type "24" attaching a reside menu and type "4" a side drawer, and any other value adding
        // no menu.
        if (config.getMenuType().equals("0")){
        	setContentView(R.layout.tvc_header_footer_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        }else{
            setContentView(R.layout.tvc_header_footer);
            if (config.getMenuType().equals("4")||config.getMenuType().equals("24")){
            	if (config.getMenuType().equals("24")){
                	getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                	// For type "24" the up indicator opens the reside menu, which receives touches
                	// through dispatchTouchEvent and back presses through onBackPressed.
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
	        		// toggle is set only for menu type "4"; onPostCreate and onOptionsItemSelected
	        		// use it only under that same check.
	        		toggle = sm.getActionBarDrawerToggle();
             	}
            }
        }
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	main_view.setBackground(backgroundDraw);
        }else{
        	main_view.setBackgroundDrawable(backgroundDraw);
        }
        // Must follow setContentView, since the player view is found in the inflated layout.
        showFlyPlayer();
		// The feed loads off the UI thread; drawActivity runs only after it returns.
		new LoadViewTask().execute();
		new AsyncEventRegister(this,"sectionID",section_id).execute();
	}
	
	/**
	 * Shows the waiting dialog, fills messages in the background, then hands off to drawActivity
	 * on the UI thread.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void>{
	    @Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(TableViewController.this);
			progressDialog.setMessage(progress_text);
			// Cancelable, so the user can close the dialog while the feed is still loading.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
        }
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				// Use the cached feed if present, otherwise download and cache it
				try{
					// The cache key combines section position and category, e.g. position 3 and
					// category "12" give "section_3_cat_12"; read failures are ignored and
					// messages stays null.
					messages = (List<Message>) oc.readObject(getApplicationContext(), "section_"+section_pos + "_cat_" + cat_id);
				}catch(IOException e){}
				catch(ClassNotFoundException e){}
				if (messages == null){
					// Only a cache miss reaches the network, and the fresh result is written back
					// under the same key; a write failure is ignored.
					messages = Utils.loadFeed(feedURL);
					try{
						oc.writeObject(getApplicationContext(), "section_"+section_pos + "_cat_" + cat_id, messages);
					}catch(IOException e){}
				} 			
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			drawActivity();
		}		
	}
	
	/**
	 * Called on the UI thread once messages is filled; it either forwards to the detail screen or
	 * builds the list, and it closes the progress dialog on both of those paths.
	 */
	private void drawActivity(){
        // With no items only a toast is shown; the list stays empty.
        if (messages.size() <= 0){
    		Toast t = Toast.makeText(this, R.string.no_items_found, Toast.LENGTH_LONG);
    		t.show();
        } else if (messages.size() == 1 && section.getDisableOpenDetailsAutomatically().equals("0")){
        	// z is 1, so every lookup below reads messages[0].
        	int z = 1;
        	String title = messages.get(z-1).getTitle();
        	String html_data = messages.get(z-1).getDescription();
			String imgUrl = messages.get(z-1).getMediaContent();
			String guid = messages.get(z-1).getGuid();
			int position = z - 1;
        	Bundle b = new Bundle();
        	b.putString("html_data", html_data);
        	b.putString("title", title);
        	b.putString("img_url", imgUrl);
        	b.putInt("section_pos", section_pos);
        	b.putInt("msg_pos", position);
        	b.putBoolean("isMap", is_map);
        	b.putBoolean("isVideo", is_video);
        	b.putString("guid", guid);
        	if (is_map){
        		if (messages.get(z-1).getDistance() != null){
					// Distance is truncated to whole kilometres; below one it is shown in metres,
					// e.g. "0.35" gives 0, then 350 and "m", while "2.7" gives 2 "km".
					int dist = (int) Float.parseFloat(messages.get(z-1).getDistance());
					String unit = "km";
					if (dist == 0){
						dist = (int) (Float.parseFloat(messages.get(z-1).getDistance())*1000);
						unit = "m";
					}
	        		extra_info = messages.get(z-1).getAddress() + " (" + dist + unit + ")";
	        		b.putString("extraInfo", extra_info);
        		}
        	}else{
    			Date pubDate = null;
				try {
					pubDate = df.parse(messages.get(z-1).getDate());
				} catch (ParseException | NullPointerException e1) {}
    			if (pubDate != null) {
    				// Age in seconds from the item date to the moment the screen opened; e.g. a
    				// date 90 minutes earlier gives 5400.
    				int post_time = (int) ((current_time - pubDate.getTime()) / 1000L);
        			extra_info = Utils.getTimeAsString(this, post_time, true);
        			b.putString("extraInfo", extra_info);
    			}
        	}
        	if (is_video){
				Uri uri = Uri.parse(messages.get(z-1).getMedia());
				String vidImg = messages.get(z-1).getMediaContent();
				// The video id is the "v" query parameter of the media URL, e.g. "...watch?v=abc"
				// gives "abc".
				String vidId = uri.getQueryParameter("v");
            	b.putString("videoId", vidId);
            	b.putString("videoImage", vidImg);
        	} 
        	// The detail screen always gets single-entry map lists, even for sections that are not
        	// maps.
        	ArrayList<String> map_data_lng = new ArrayList<String>(1);
        	ArrayList<String> map_data_lat = new ArrayList<String>(1);
        	ArrayList<String> map_data_address = new ArrayList<String>(1); 
        	ArrayList<String> map_data_title = new ArrayList<String>(1); 
        		map_data_lng.add(messages.get(position).getLng());
        		map_data_lat.add(messages.get(position).getLat());
        		map_data_address.add(messages.get(position).getAddress());
        		map_data_title.add(messages.get(position).getTitle());
        	b.putStringArrayList("map_data_address", map_data_address);
        	b.putStringArrayList("map_data_lng", map_data_lng);
        	b.putStringArrayList("map_data_lat", map_data_lat);
        	b.putStringArrayList("map_data_title", map_data_title);
            Intent i = new Intent(this, DetailActivity.class);
            i.putExtras(b);
			// The dialog is closed before leaving, because finish() follows and the list path's
			// dismiss at the end is not reached.
			progressDialog.dismiss();
            startActivity(i);
            // Zero transition animations make the switch look like one screen.
            overridePendingTransition(0, 0);
            finish();
           return;
		} 
       	Resources r = getResources();
		if (section.getHeader() != null && !section.getHeader().equals("")){
        	ImageView headerImage = (ImageView) findViewById(R.id.header_img);
    		// Header height comes from the section as a dip string and is converted to pixels;
    		// e.g. "80" on a density of 2 gives 160 px.
    		headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
    		// Loaded asynchronously with the pixel drawable as placeholder.
    		UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, section.getHeader(), 1, section_pos), R.drawable.pixel);
            if (section.getHeaderLink() != null && !section.getHeaderLink().equals("")){
            	headerImage.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (section.getHeaderLink().startsWith("youtube:")) {
        		            String[] separated = section.getHeaderLink().split(":");
        		            String url = "ytv://"+separated[1];
        		            Intent lVideoIntent = new Intent(null, Uri.parse(url),TableViewController.this, OpenYouTubePlayerActivity.class);
        		      		startActivity(lVideoIntent);
        		         } else if(section.getHeaderLink().startsWith("mobileapp://")){
        		        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
        		 			try {
        		 				// For menu types "0", "4" and "24" the app link clears the task
        		 				// above its target and this screen finishes; other types just push
        		 				// the new screen.
        		 				if (config.getMenuType().equals("0")||config.getMenuType().equals("4")||config.getMenuType().equals("24")){
        		 					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		 					startActivity(intent); 		 					
        		 					overridePendingTransition(0, 0);
        		 					finish();
        		 				} else {
        		 					startActivity(intent);
        		 				}
        		 			} catch (ActivityNotFoundException acta){}
		        		 } else {
        		            // Any other link opens in the in-app web browser screen.
        		            Intent i = new Intent(TableViewController.this, WebBrowserView.class);
        		            Bundle b = new Bundle();
        		            b.putString("html_url", section.getHeaderLink());
        		            i.putExtras(b);
        		            startActivity(i);
        		         }
					}
                });
            }    		
        } 
     	// Same as the header: a non-empty footer gets a sized image and the same three link kinds.
     	if (section.getFooter() != null && !section.getFooter().equals("")){
        	ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
    		footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
    		UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, section.getFooter(), 1, section_pos), R.drawable.pixel);
            if (section.getFooterLink() != null && !section.getFooterLink().equals("")){
            	footerImage.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (section.getFooterLink().startsWith("youtube:")) {
        		            String[] separated = section.getFooterLink().split(":");
        		            String url = "ytv://"+separated[1];
        		            Intent lVideoIntent = new Intent(null, Uri.parse(url),TableViewController.this, OpenYouTubePlayerActivity.class);
        		      		startActivity(lVideoIntent);
        		         } else if(section.getFooterLink().startsWith("mobileapp://")){
        		        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
        		 			try {
        		 				if (config.getMenuType().equals("0")||config.getMenuType().equals("4")||config.getMenuType().equals("24")){
        		 					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		 					startActivity(intent); 		 					
        		 					overridePendingTransition(0, 0);
        		 					finish();
        		 				} else {
        		 					startActivity(intent);
        		 				}
        		 			} catch (ActivityNotFoundException acta){}
		        		 } else {
        		            Intent i = new Intent(TableViewController.this, WebBrowserView.class);
        		            Bundle b = new Bundle();
        		            b.putString("html_url", section.getFooterLink());
        		            i.putExtras(b);
        		            startActivity(i);
        		         }
					}
                });
            }    		
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused: onScroll adds it as a loading row and LoadNextPage removes it.
        footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);
    	mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    	mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView parent, View view, int position,
				long id){
    			// List positions are one past the message index here, so position 1 opens
    			// messages[0].
    			String title = messages.get(position-1).getTitle();
    			String html_data = messages.get(position-1).getDescription();
    			String img_url = messages.get(position-1).getMediaContent();
    			String guid = messages.get(position-1).getGuid();
    			int msg_pos = position - 1;
            	Bundle b = new Bundle();
            	b.putString("html_data", html_data);
            	b.putString("title", title);
            	b.putString("img_url", img_url);
            	b.putInt("section_pos", section_pos);
            	b.putInt("msg_pos", msg_pos);
            	b.putBoolean("isMap", is_map);
            	b.putBoolean("isVideo", is_video);
            	b.putString("guid", guid);
            	if (is_map){
            		if (messages.get(position-1).getDistance() != null){
						int dist = (int) Float.parseFloat(messages.get(position-1).getDistance());
						String unit = "km";
						if (dist == 0){
							dist = (int) (Float.parseFloat(messages.get(position-1).getDistance())*1000);
							unit = "m";
						}
		        		extra_info = messages.get(position-1).getAddress() + " (" + dist + unit + ")";
		        		b.putString("extraInfo", extra_info);
            		}
            	}else{
        			Date pubDate = null;
					try {
						pubDate = df.parse(messages.get(position-1).getDate());
					} catch (ParseException | NullPointerException e1) {}
        			if (pubDate != null) {
        				long post_time = (current_time - pubDate.getTime());
        				extra_info = Utils.getTimeAsString(TableViewController.this, (int)(post_time / 1000L), true);
            			b.putString("extraInfo", extra_info);
        			}
            	}
            	if (is_video){
    				Uri uri = Uri.parse(messages.get(position-1).getMedia());
    				String vidImg = messages.get(position-1).getMediaContent();
    				String vidId = uri.getQueryParameter("v");
                	b.putString("videoId", vidId);
                	b.putString("videoImage", vidImg);
            	} 
            	ArrayList<String> map_data_lng = new ArrayList<String>(1);
            	ArrayList<String> map_data_lat = new ArrayList<String>(1);
            	ArrayList<String> map_data_address = new ArrayList<String>(1); 
            	ArrayList<String> map_data_title = new ArrayList<String>(1); 
            			map_data_lng.add(messages.get(msg_pos).getLng());
            			map_data_lat.add(messages.get(msg_pos).getLat());
            			map_data_address.add(messages.get(msg_pos).getAddress());
            			map_data_title.add(messages.get(msg_pos).getTitle());
            	b.putStringArrayList("map_data_address", map_data_address);
            	b.putStringArrayList("map_data_lng", map_data_lng);
            	b.putStringArrayList("map_data_lat", map_data_lat);
            	b.putStringArrayList("map_data_title", map_data_title);
                Intent i = new Intent(TableViewController.this, DetailActivity.class);
                i.putExtras(b);
                startActivity(i);
            }
        });
    	mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The refresh label shows the time of the pull, with date, time and abbreviations,
            	// before GetDataTask runs.
            	mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                new GetDataTask().execute();
            }
        });    	
        // Always true in the shown code, so every row gets its extra info.
        showExtra = true;
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setDivider(null);    		
        titles = new ArrayList<String[]>();
        for(Message msg : messages){
        	String img_thumb_url = msg.getMediaThumb();
            String img_url = msg.getMediaContent();
            String extra_info = "";
        	if (showExtra){
        		if (is_map){
        			if (msg.getDistance() != null){
						int dist = (int) Float.parseFloat(msg.getDistance());
						String unit = "km";
						if (dist == 0){
							dist = (int) (Float.parseFloat(msg.getDistance())*1000);
							unit = "m";
						}
		        		extra_info = msg.getAddress() + " (" + dist + unit + ")";
        			}
        		}else{
        			Date pubDate = null;
					try {
						pubDate = df.parse(msg.getDate());
					} catch (ParseException | NullPointerException e1) {}
					if (pubDate != null) {
						long post_time = (current_time - pubDate.getTime());
        				extra_info = Utils.getTimeAsString(this, (int)(post_time / 1000L), true);
					}
        		}
        	}
        	// Descriptions lose their img tags (non-greedy, one tag at a time), are converted from
        	// HTML to plain text and have newlines turned into spaces.
        	String[] f = {msg.getTitle(), (Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", ""))).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url};
        	titles.add(f);
        }
        // titles is the list handed to the adapter, so the tasks below change it in place and only
        // notify the adapter.
        mAdapter = new TVCArrayAdapter(this, titles, section_pos);
        actualListView.setAdapter(mAdapter);
        // Scroll listener added after the adapter, so it sees the rows just built.
        actualListView.setScrollingCacheEnabled(false);
        actualListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
  
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the last row is visible and the list holds whole pages
				boolean lastItem = firstVisibleItem + visibleItemCount == totalItemCount;
				// The adapter count minus 2 must be a whole multiple of the section's maximum
				// rows; e.g. with maxRows "10", a count of 12 passes and 15 does not.
				boolean isMultiple = (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 2) % Integer.parseInt(section.getMaxRows()) == 0;
				if (!loading && lastItem && isMultiple && messages.size() > 0){
					loading = true;
				    // The footer row shows the page is loading and is not selectable.
				    mPullRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
					// The offset sent is the adapter count minus 3; e.g. a count of 12 requests
					// more with count=9.
					new LoadNextPage().execute("" + (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 3));
				}
			}    	
        });
		progressDialog.dismiss();
	}

    /**
     * Fetches the next page in the background and appends it to messages and titles on the UI
     * thread.
     */
    private class LoadNextPage extends AsyncTask<String, Void, String>{ 	
    	private List<Message> new_messages;

 		@Override
		protected String doInBackground(String... values) {
			// Appends the more and count parameters to the feed URL, e.g. "...&more=1&count=9".
			String newFeedURL = feedURL + "&more=1&count=" + values[0];
    		new_messages = Utils.loadFeed(newFeedURL);
    		return null;
		}
		
		@Override
		protected void onPostExecute(String result){	
			// An empty page removes the footer and clears loading, so later scrolling can ask
			// again.
			if (new_messages.size() <= 0){
    		    mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
				loading = false;
    		}else{
        		for (Message msg : new_messages){
        			// Each new item goes into messages as well as titles, so row clicks keep
        			// finding the right message by index.
        			messages.add(msg);
                	String img_thumb_url = msg.getMediaThumb();
                    String img_url = msg.getMediaContent();
                    String extra_info = "";
                    if (showExtra){
                    	if (is_map){
                    		if (msg.getDistance() != null){
		        				int dist = (int) Float.parseFloat(msg.getDistance());
		        				String unit = "km";
		        				if (dist == 0){
		        					dist = (int) (Float.parseFloat(msg.getDistance())*1000);
		        					unit = "m";
		        				}
        						extra_info = msg.getAddress() + " (" + dist + unit + ")";
                    		}
		        		} else{
		        			Date pubDate = null;
							try {
								pubDate = df.parse(msg.getDate());
							} catch (ParseException | NullPointerException e1) {}
							if (pubDate != null) {
								long post_time = (current_time - pubDate.getTime());
		        				extra_info = Utils.getTimeAsString(TableViewController.this, (int)(post_time / 1000L), true);
							}                	}
                    	}
                	String[] f = {msg.getTitle(), (Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", ""))).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url};
                	titles.add(f);
        		}
        		// The adapter is only notified, since titles is the same list it was built with.
        		mAdapter.notifyDataSetChanged();
            	mPullRefreshListView.onRefreshComplete();
                mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
				loading = false;
    		}
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	if (is_map){
		    // Item id 0 is the map action; onOptionsItemSelected uses that id to open the map of
		    // all items.
		    MenuItem item = menu.add(0, 0, 0, R.string.map);
		    item.setIcon(R.drawable.ic_maps);
		    MenuItemCompat.setShowAsAction(item, 
		    		MenuItem.SHOW_AS_ACTION_ALWAYS |
		    		MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    }
	    return true;
	}
  
    /**
     * Handles pull-to-refresh: reloads the full feed, overwrites its cache entry, then rebuilds
     * every row.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<Message> new_messages;
  	
		@Override
		protected Void doInBackground(Void... params) {
			// Reload the feed and refresh the cache; the list takes it on the UI thread
			new_messages = Utils.loadFeed(feedURL);
			try{
				// The cache entry is replaced, so the next screen opening reads the refreshed
				// feed; a write failure is ignored.
				oc.writeObject(getApplicationContext(), "section_"+section_pos + "_cat_" + cat_id, new_messages);
			}catch(IOException e){}		
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result){	
			// The whole list is replaced, so pages loaded earlier by scrolling are dropped.
			messages = new_messages;
			// Relative ages are now measured from the refresh time.
			current_time = System.currentTimeMillis();
			// Cleared and refilled rather than replaced, so it stays the list object passed to
			// TVCArrayAdapter.
			titles.clear();
			for(Message msg : messages){
            	String img_thumb_url = msg.getMediaThumb();
                String img_url = msg.getMediaContent();
                // Writes the field extra_info, unlike the list builders above, which use a local.
                extra_info = "";
                if (showExtra){
                	if (is_map){
                		if (msg.getDistance() != null){
	        				int dist = (int) Float.parseFloat(msg.getDistance());
	        				String unit = "km";
	        				if (dist == 0){
	        					dist = (int) (Float.parseFloat(msg.getDistance())*1000);
	        					unit = "m";
	        				}
	        				extra_info = msg.getAddress() + " (" + dist + unit + ")";
                		}
	        		} else{
	        			Date pubDate = null;
						try {
							pubDate = df.parse(msg.getDate());
						} catch (ParseException | NullPointerException e1) {}
						if (pubDate != null) {
							long post_time = (current_time - pubDate.getTime());
							extra_info = Utils.getTimeAsString(TableViewController.this, (int)(post_time / 1000L), true);
						}
		        	}
                }
            	String[] f = {msg.getTitle(), (Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", ""))).toString().replaceAll("\n", " "), img_thumb_url, extra_info, img_url};
            	titles.add(f);
            }
	        mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// For menu type "4" the drawer toggle gets the item first; anything it consumes goes no
    	// further.
    	if (!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)){
			if (item.getItemId() == android.R.id.home) {
				// With the reside menu, home opens it from the left instead of going back.
				if (config.getMenuType().equals("24"))
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT); 
				else
					onBackPressed();  
			} else if(item.getItemId() == 0){
		    	Bundle b = new Bundle();
	 	     	b.putString("title", getResources().getString(R.string.map));
	 	     	ArrayList<String> map_data_lng = new ArrayList<String>(messages.size());
	 	     	ArrayList<String> map_data_lat = new ArrayList<String>(messages.size());
	 	     	ArrayList<String> map_data_address = new ArrayList<String>(messages.size());
	 	     	ArrayList<String> map_data_title = new ArrayList<String>(messages.size());
				// Four parallel lists in message order, so index n in each describes messages[n].
				for (Message msg : messages){
					map_data_lng.add(msg.getLng());
				}
				for (Message msg : messages){
					map_data_lat.add(msg.getLat());
				}
				for (Message msg : messages){
					map_data_address.add(msg.getAddress());
				}
				for (Message msg : messages){
					map_data_title.add(msg.getTitle());
				}
			 	b.putStringArrayList("map_data_address", map_data_address);
			 	b.putStringArrayList("map_data_lng", map_data_lng);
			 	b.putStringArrayList("map_data_lat", map_data_lat);
			 	b.putStringArrayList("map_data_title", map_data_title);
				Intent mapIntent = new Intent(this, MapViewController.class);
				mapIntent.putExtras(b);
				startActivity(mapIntent);
			}
    	}
		// Always reports the item as handled.
		return true;
	}

    @Override
    public void onSideNavigationItemClick(int itemId) {
    	// A radio section plays in the floating player here instead of opening a screen; its index
    	// is stored in appState and playback starts at song 0.
    	if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
    		appState.setMpSection(itemId);
    		startFlyPlayer(0);
    	} else {
	    	// Other sections open through ModuleLauncher with the task cleared above it, and this
	    	// screen finishes.
	    	Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent); 		 					
			overridePendingTransition(0, 0);
			finish();
    	}
    }
    
    /**
     * Binds the player view on first use, then forces playback from the given song index.
     */
    public void startFlyPlayer(int curSong){
    	if (flmp == null)
    		flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
    	flmp.initPlayer();
    	flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
    
    public void showFlyPlayer(){
    	// Only when a player section was stored in appState and no view is bound yet; the player
    	// then starts minified.
    	if (appState.getMpSection() != -1 && flmp == null){
        	flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
    		flmp.initPlayer();
    		flmp.showMinifiedPlayer();
    	}  
    }
  
    @Override
    public void onBackPressed() {
        // With the reside menu open, back closes it instead of leaving the screen.
        if (config.getMenuType().equals("24")&& resideMenu.isOpened()) 
        	resideMenu.closeMenu();
        else 
        	super.onBackPressed(); 
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// For menu type "24" every touch is routed through the reside menu, which returns the
    	// result.
    	if (config.getMenuType().equals("24")) 
    		return resideMenu.dispatchTouchEvent(ev);
    	else 
    		return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the activity state is restored; toggle exists only for
        // type "4".
        if (config.getMenuType().equals("4")) 
        	toggle.syncState();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the background reloads the app config asynchronously.
        if (appState.wasInBackground)
        	new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
		// An unbound player may need showing if a player section was chosen elsewhere; a bound one
		// is shown again only if it was visible at pause, without auto-playing.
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
        // Starts the app's transition timer, which onResume stops when a screen of the app comes
        // back.
        appState.startActivityTransitionTimer();
        if (flmp != null) {
        	// Records visibility before hiding, so onResume can restore it.
        	flmpShown = flmp.isShown();
        	flmp.hidePlayer();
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
