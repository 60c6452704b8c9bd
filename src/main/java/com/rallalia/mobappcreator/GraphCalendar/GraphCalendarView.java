/*
 * Shows a section's timetable as one large downloaded image that the user drags, with a top day
 * strip, a left hour strip and a corner tile cropped from the same scaled bitmap and kept aligned
 * on one axis each. onCreate reads the section index from the intent, styles the action bar, shows
 * a waiting dialog and calls drawActivity. drawActivity picks the layout and navigation menu from
 * the config's menu type, sizes the header views, then fetches the image; its callback crops the
 * headers, dismisses the dialog and installs the drag handler. The back key, the options menu and
 * onPostCreate branch on the same menu type, and onPause/onResume hide and restore the fly player
 * view around activity switches.
 */
package com.rallalia.mobappcreator.GraphCalendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

public class GraphCalendarView extends ActionBarActivity implements IResideMenuCallback{
	
	private ImageView cornerImg, dayImg, hourImg, programImg;
	private Drawable iconDraw, navbarDraw, backgroundDraw;
	private Bitmap imgOriginal;
	private Bitmap imgScaled;
	private ProgressDialog progressDialog;
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;
	private String progress_text;
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle toggle;
	private ResideMenu resideMenu;
	/**
	 * Pixel height of the day strip, from the section's fixed row height passed through
	 * Utils.getRelativeHeight; it is also the crop height for the day and corner bitmaps.
	 */
	private float day_height;
	/**
	 * Pixel width of the hour strip, from the fixed column width passed through
	 * Utils.getRelativeWidth; it is also the crop width for the hour and corner bitmaps.
	 */
	private float hour_width;
	/**
	 * Index into the sections list, taken from the intent and passed on to the menus and image URL
	 * builders.
	 */
	int section_pos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras with section_pos and section_id; with no extras
		// getExtras returns null and the next line throws.
		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor())); 
		getWindow().setBackgroundDrawable(bgDrawColor);	
		getSupportActionBar().setLogo(iconDraw);
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section colour leaves just "#", so the app-wide navigation bar colour is used
		// instead.
		if(navBarColor.equals("#")){ navBarColor = "#" + config.getNavigationBarColor(); }
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable (Color.parseColor(navBarColor)));
		String title = section.getName();
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A non-empty nav bar image replaces the colour background set just above.
		if(!config.getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		progress_text = section.getWaitingMessage();
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progress_text); // Setting Message
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
		// The dialog stays up until the image callback dismisses it, on success or failure, or
		// until onDestroy.
		progressDialog.show(); // Display Progress Dialog
        drawActivity();
        new AsyncEventRegister(this, "sectionID", section_id).execute();
	}
	
	private void drawActivity(){
		// Menu type "0" uses the tab layout; every other value uses graph_calendar_view, but only
		// "4" (drawer) and "24" (reside menu) build a menu, so toggle and resideMenu stay null
		// otherwise and later methods touch them only under the matching type.
		if(config.getMenuType().equals("0")){
			setContentView(R.layout.graph_calendar_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		}else{
			setContentView(R.layout.graph_calendar_view);
			if(config.getMenuType().equals("4") || config.getMenuType().equals("24")){
				if(config.getMenuType().equals("24")){
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
					// Left swipes are disabled; the menu opens from the home button in
					// onOptionsItemSelected.
					resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
				}else{
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}
		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			main_view.setBackground(backgroundDraw);
		}else{ 
			main_view.setBackgroundDrawable(backgroundDraw);
		};
		// Must follow setContentView, since showFlyPlayer looks the player view up by id.
		showFlyPlayer();
		// Integer.parseInt throws NumberFormatException if the section's row height or column
		// width is not an integer string.
		day_height = Utils.getRelativeHeight(appState, Integer.parseInt(section.getFixedRowHeight()));
		hour_width = Utils.getRelativeWidth(appState, Integer.parseInt(section.getFixedColumnWidth()));
		cornerImg = (ImageView)findViewById(R.id.corner_img);
		dayImg = (ImageView)findViewById(R.id.day_img);
		hourImg = (ImageView)findViewById(R.id.hour_img);
		programImg = (ImageView)findViewById(R.id.program_img);
		
		// Day strip spans the full width at day_height, hour strip spans the full height at
		// hour_width, and the corner is hour_width by day_height.
		dayImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)day_height));
		hourImg.setLayoutParams(new LinearLayout.LayoutParams((int)hour_width, LinearLayout.LayoutParams.MATCH_PARENT));
		cornerImg.setLayoutParams(new LinearLayout.LayoutParams((int)hour_width, (int)day_height));
		
		// These listeners swallow touches, so only programImg reacts to drags.
		dayImg.setOnTouchListener(new OnTouch());
		hourImg.setOnTouchListener(new OnTouch());
		cornerImg.setOnTouchListener(new OnTouch());
		
        ImageView tempImage = new ImageView(this);
	    // tempImage is never added to the layout; it only serves as a load target so the callback
	    // receives the bitmap, with R.drawable.pixel as the placeholder.
	    UrlImageViewHelper.setUrlDrawable(tempImage, 
	                                 Utils.makeImageURL(appState, section.getTableImage(), 1, section_pos, 10000), 
	                                 R.drawable.pixel, 
	                                 new UrlImageViewCallback() {
	        @Override
	        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
	        	if(loadedBitmap != null){
	        		imgOriginal = loadedBitmap;
	    			// Scaled with the same relative width and height helpers as the header sizes,
	    			// so the crops line up with the full image.
	    			imgScaled = Bitmap.createScaledBitmap(imgOriginal, Utils.getRelativeWidth(appState, imgOriginal.getWidth()), Utils.getRelativeHeight(appState,imgOriginal.getHeight()),true);
	    			
	    			// All three crops start at the origin: the day strip is the top band, the hour
	    			// strip the left band, the corner their overlap; createBitmap throws if
	    			// day_height or hour_width exceeds the scaled image.
	    			Bitmap croppedDay = Bitmap.createBitmap(imgScaled, 0, 0, imgScaled.getWidth(), (int) day_height);
	    			Bitmap croppedHour = Bitmap.createBitmap(imgScaled, 0, 0, (int) hour_width, imgScaled.getHeight());
	    			Bitmap croppedCorner = Bitmap.createBitmap(imgScaled, 0, 0, (int) hour_width, (int) day_height);
	    			
	    	        programImg.setImageBitmap(imgScaled);
	    			dayImg.setImageBitmap(croppedDay);
	    			hourImg.setImageBitmap(croppedHour); 
	    			cornerImg.setImageBitmap(croppedCorner); 
	    			// Resets header scroll so they match programImg before any drag.
	    			dayImg.scrollTo(0, 0);
	    			hourImg.scrollTo(0, 0);
	    			cornerImg.scrollTo(0, 0);
	    			progressDialog.dismiss(); 
	    			// Dragging of the table image, bounded by the scaled image size
	    			int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
	    			// Half the overflow past the screen on each side, since the image is centred;
	    			// a 1600px wide image on a 1080px display gives maxX 260, so totalX is held to
	    			// -260..260.
	    			final int maxX = (imgScaled.getWidth()/2) - (appState.getDisplayWidth()/2);
	    			final int maxY = (imgScaled.getHeight()/2) - ((appState.getDisplayHeight() - statusBarHeight)/2);
	    			final int maxLeft = maxX * -1;
	    			final int maxRight = maxX;
	    			final int maxTop = maxY * -1;
	    			final int maxBottom = maxY;
	    	        programImg.setOnTouchListener(new View.OnTouchListener() {
	    	            // totalX and totalY accumulate the scroll offset in pixels since this
	    	            // listener was installed, starting at 0.
	    	            int totalX, totalY, scrollByX, scrollByY;
	    	            float downX, downY, currentX, currentY;

	    	            @Override
	    	            public boolean onTouch(View view, MotionEvent event) {
	    	                switch (event.getAction()) {

	    	                    case MotionEvent.ACTION_DOWN:
	    	                        // The anchor for the first move; each move then updates it to
	    	                        // the latest point.
	    	                        downX = event.getX();
	    	                        downY = event.getY();
	    	                        break;

	    	                    case MotionEvent.ACTION_MOVE:
	    	                        currentX = event.getX();
	    	                        currentY = event.getY();

	    	                        // Anchor minus current point, so a finger moving right by 30px
	    	                        // gives scrollByX -30.
	    	                        scrollByX = (int) (downX - currentX);
	    	                        scrollByY = (int) (downY - currentY);

	    	                        // scrolling to right
	    	                        if (currentX > downX) {
	    	                        	// Clamp at the left edge: with maxLeft -260 and totalX
	    	                        	// -250, a 30px drag right makes totalX -280, so scrollByX
	    	                        	// becomes -260 - (-250) = -10 and totalX is pinned at
	    	                        	// -260.
	    	                        	if(totalX == maxLeft){ scrollByX = 0;}
	    	                            if(totalX > maxLeft){ totalX = totalX + scrollByX;}
	    	                            if (totalX < maxLeft) {
	    	                                scrollByX = maxLeft - (totalX - scrollByX);
	    	                                totalX = maxLeft;
	    	                            }
	    	                        }

	    	                        // scrolling to left
	    	                        if (currentX < downX) {
	    	                        	// Mirror of the clamp above against maxRight, for drags
	    	                        	// toward the left.
	    	                        	if(totalX == maxRight){ scrollByX = 0;}
	    	                            if(totalX < maxRight){ totalX = totalX + scrollByX;}
	    	                            if (totalX > maxRight) {
	    	                                scrollByX = maxRight - (totalX - scrollByX);
	    	                                totalX = maxRight;
	    	                            }
	    	                        }

	    	                        // scrolling upwards
	    	                        if (currentY > downY) {
	    	                        	// Same clamp on the vertical axis against maxTop, for
	    	                        	// downward finger moves.
	    	                        	if(totalY == maxTop){ scrollByY = 0;}
	    	                            if(totalY > maxTop){ totalY = totalY + scrollByY;}
	    	                            if (totalY < maxTop) {
	    	                                scrollByY = maxTop - (totalY - scrollByY);
	    	                                totalY = maxTop;
	    	                            }
	    	                        }

	    	                        // scrolling downwards
	    	                        if (currentY < downY) {
	    	                            // Same clamp against maxBottom, for upward finger moves.
	    	                            if(totalY == maxBottom){ scrollByY = 0;}
	    	                            if(totalY < maxBottom){ totalY = totalY + scrollByY;}	    	                            
	    	                            if (totalY > maxBottom) {
	    	                                scrollByY = maxBottom - (totalY - scrollByY);
	    	                                totalY = maxBottom;
	    	                            }
	    	                        }
	    	                        
	    	                        // The table scrolls on both axes, the hour strip only
	    	                        // vertically and the day strip only horizontally, keeping the
	    	                        // headers aligned; the corner never moves.
	    	                        programImg.scrollBy(scrollByX, scrollByY);
	    	                        hourImg.scrollBy(0, scrollByY);
	    	                        dayImg.scrollBy(scrollByX, 0);
	    	                        
	    	                        // Moving the anchor makes each move event scroll only by its
	    	                        // own delta.
	    	                        downX = currentX;
	    	                        downY = currentY;

	    	                        break;
	    	                }

	    	                // Returning true, including for ACTION_DOWN, keeps the following move
	    	                // events coming to this listener.
	    	                return true;
	    	            }
	    	        });  //END of TOUCH FUNCTION
	        	} else {
	        		// When the image fails to load, only the dialog is closed; no bitmaps are set
	        		// and no drag handler is installed.
	        		progressDialog.dismiss();
	        	}
	        }
	    });
	}

	/**
	 * Looks up the system status_bar_height dimension by name and returns 0 when the resource is
	 * not found.
	 */
	public int getStatusBarHeight() {
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	} 
	
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// itemId indexes the sections list; RadioVC sections start playback in place, any other
		// type relaunches ModuleLauncher with CLEAR_TOP, no transition animation, and finishes
		// this screen.
		JSONSections section = appState.getWs().getSections().get(itemId);
		if(section.getType().equals("RadioVC")){
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}else{
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	public void startFlyPlayer(int curSong){
		// The player view is found lazily, because showFlyPlayer only finds it when a player
		// section is already set.
		if(flmp == null){ flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view); }
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer(){
		// -1 means no player section is set; the flmp null check keeps the player from being set
		// up twice.
		if(appState.getMpSection() != -1 && flmp == null){
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only menu type "24" has a resideMenu, so an open reside menu is closed before back
		// navigation.
		if(config.getMenuType().equals("24") && resideMenu.isOpened()){
			resideMenu.closeMenu();
		}else {
			super.onBackPressed();
		}
	}  
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the drawer menu the toggle gets the first chance; otherwise home opens the reside
        // menu or acts as back, and the method always reports the item handled.
        if(config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)){
            return true;
        }else if (item.getItemId() == android.R.id.home) {
           if(config.getMenuType().equals("24")){
        	   resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
           }else{
        	   this.onBackPressed();
           }
        }
        return true;
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after the activity state is restored; toggle exists only for
		// type "4".
		if(config.getMenuType().equals("4")){ toggle.syncState(); }
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// Reloads the config when the app is returning from the background; stopping the timer
		// pairs with startActivityTransitionTimer in onPause.
		if(appState.wasInBackground){ new AsyncConfRetrieve(this).execute(); }
		appState.stopActivityTransitionTimer();
		if(flmp == null){ showFlyPlayer(); }
		else if(flmpShown){ flmp.setAutoPlay(false); flmp.showPlayer(); }
	}
	
	@Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        // Visibility is recorded before hiding, since hidePlayer would change what isShown
        // reports.
        if(flmp != null){ flmpShown = flmp.isShown(); flmp.hidePlayer(); }
    }
	
	// Consumes all touches so the header images cannot be dragged on their own
	private class OnTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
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
