/*
 * Shows one section's photo feed as a full-screen swipeable gallery. The activity's menu layout is
 * a tab host, a drawer or a reside menu, depending on the app config's menu type. onCreate reads
 * the section, category and start photo from the intent extras, builds the feed URL, styles the
 * action bar and the title footer, adds a pager to the container and starts a background load.
 * That load fills the shared messages list from the object cache or from the feed, and only then
 * is the pager adapter attached, because the adapter reads messages directly. Tapping a photo
 * toggles its title footer, and any page scroll hides the footer again.
 */
package com.rallalia.mobappcreator.PhotoViewModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.HackyViewPager;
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
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Photo Swype View
 */
public class SwypePhotoView extends ActionBarActivity implements IResideMenuCallback {
	/**
	 * The drawer fields and toggle are set only for menu type "4"; the menu handlers below check
	 * that type before they touch toggle.
	 */
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle toggle;

	/**
	 * Written by LoadViewTask on a background thread and then read on the UI thread by the adapter
	 * and the tap listeners; each entry becomes one page.
	 */
	private List<Message> messages;

	private JSONConfig config;
	MainConfig appState;
	private JSONSections section;

	private String title;
	private String feedURL;
	private String progress_text;
	private String cat_id;
	
	private Drawable iconDraw;
	private Drawable navbarDraw;
    private RelativeLayout img_footer;

	private ProgressDialog progressDialog;
	private TextView photo_title;

    private int photo_pos;
    private int section_pos;

    /**
     * Shared by the tap listener and the scroll-state listener so that both agree on whether
     * img_footer is showing.
     */
    private boolean photo_title_visible;
	private ObjectCache oc;
    /**
     * Looked up lazily from the layout the first time the player is started or shown.
     */
    private FlyMediaPlayerView flmp;
    private ViewPager mViewPager;
    /**
     * Set only for menu type "24".
     */
    private ResideMenu resideMenu;


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");
        appState = Utils.getAppConfig(this);
        // Page index to select once the adapter is attached; defaults to the first photo.
        photo_pos = b.getInt("photo_pos", 0);
        config = appState.getWs().getConfig();
        // section_pos indexes the app-wide section list and is reused for the cache key and to
        // mark the current entry in the menus.
        section = appState.getWs().getSections().get(section_pos);
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState, config.getIcon(),0,-1));

        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        // Query string for the built-in endpoint; the coordinates are always sent as zero.
        String params = "?m=getFeed&secID="+section_id+
				"&lat=0.000000&lng=0.000000&catID="+cat_id+"&token="+config.getToken() +  
				"&user="+appState.getUser_2() + "&hash="+appState.getHash();

		// The external URL is used only when the section enables it and the URL is non-empty.
		// instantiateItem repeats the same test to decide how image URLs are formed, so the two
		// tests must stay in step.
		if (section.getUseURLFeed().equals("1") && !section.getUrlExternalFeed().equals(""))
			feedURL = section.getUrlExternalFeed();
		else
			feedURL = "https://api.builder.example/api/v3/" + params;

		progress_text = section.getWaitingMessage();
    
		title = section.getName();

		// An empty section colour leaves just "#", so the app-wide colour is used instead; for
		// example, section "" and config "336699" give "#336699".
		String navBarColor = "#"+section.getNavigationBarColor();
		if (navBarColor.equals("#")) navBarColor = "#"+config.getNavigationBarColor();

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A configured navbar image replaces the colour background set just above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(),1,-1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		// Type "0" uses the tab layout. Every other type uses swype_photo_view, where only "4"
		// gets a drawer and only "24" gets a reside menu; any other type gets no side menu.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.swype_photo_view_tab);
			TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.swype_photo_view);


			if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {

				if (config.getMenuType().equals("24")) {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
					resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
				} else {
					mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
					mDrawerList = (ListView)findViewById(R.id.list_slidermenu);

					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					toggle = sm.getActionBarDrawerToggle();
				}

			}
		}
		
		// "cc" alpha prefix for the overlay background colour
		String overlayBack = "#"+Integer.toHexString(460).substring(1)+config.getOverlayBackground();
		String overlayText = "#"+config.getOverlayText();

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.swype_container);
		img_footer = (RelativeLayout)findViewById(R.id.img_footer);
        photo_title_visible = false;

        int textViewHeight = Utils.getRelativeHeight(appState, 40, 1);

        img_footer.setBackgroundColor(Color.parseColor(overlayBack));
        img_footer.setVisibility(View.GONE);
        photo_title = (TextView)findViewById(R.id.title);
        photo_title.setTextColor(Color.parseColor(overlayText));
        photo_title.setHeight(textViewHeight);

		// The pager is created in code rather than inflated, and is added to swype_container
		// below.
		mViewPager = new HackyViewPager(this);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Every scroll state change (drag start, settling, idle) hides the footer, so a
                // tapped photo's title does not stay over another page.
                if (photo_title_visible) {
                    photo_title_visible = false;
                    img_footer.setVisibility(View.GONE);
                }

            }
        });
        
		layout.addView(mViewPager);
		// The pager has no adapter until this task's onPostExecute runs.
		new LoadViewTask().execute();
	} 

	/**
	 * A "RadioVC" section keeps this activity open and starts the player at the first song. Any
	 * other section is opened through ModuleLauncher with CLEAR_TOP and no transition animation,
	 * and this activity finishes.
	 */
	@Override public void onSideNavigationItemClick(int pos) {
		JSONSections jsons = appState.getWs().getSections().get(pos);

		if (jsons.getType().equals("RadioVC")) {
			appState.setMpSection(pos);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", pos);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			overridePendingTransition(0,0);
			finish();
		}
	}

	/**
	 * The player view is looked up only once but re-initialised on every call, then forced to play
	 * from curSong.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = ((FlyMediaPlayerView)findViewById(R.id.fly_player_view));

		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	/**
	 * Acts only when a media section has been recorded (not -1) and flmp is still null, so later
	 * calls do nothing.
	 */
	public void showFlyPlayer() {
		if (appState.getMpSection() != -1 ) {
			if (flmp == null) {
				flmp = ((FlyMediaPlayerView)findViewById(R.id.fly_player_view));
				flmp.initPlayer();
				flmp.showMinifiedPlayer();
			}
		}
	}
	@Override public void onBackPressed() {
		// With the reside menu, back first closes an open menu and only otherwise leaves the
		// activity.
		if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		// For type "4" the drawer toggle gets the item first and nothing else runs if it handles
		// it. Home opens the reside menu for "24" and acts as back otherwise. The method returns
		// true for every item.
		if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					if (config.getMenuType().equals("24")) {
						resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
					} else {
						onBackPressed();
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Syncing after restore keeps the drawer indicator in line with the drawer's restored open
	 * state.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (config.getMenuType().equals("4"))
			toggle.syncState();
	}

	@Override protected void onResume() {
		super.onResume();
		// onPause starts the app-state transition timer and onResume stops it; when
		// wasInBackground is set, the config is fetched again first.
		if(appState.wasInBackground) {
		   AsyncConfRetrieve fetch = new AsyncConfRetrieve(this);
		   fetch.execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override public void onPause() {
	  super.onPause();
	  appState.startActivityTransitionTimer();
	}

	// Add the images to the view pager for swype functionality
	private class PhotoPagerAdapter extends PagerAdapter {
		private MainConfig appState;
		private Context c;

		public PhotoPagerAdapter(Context c, MainConfig appState) {
			this.appState = appState;
			this.c = c;
		}

		/**
		 * Reads the outer messages list, so the adapter is only valid after LoadViewTask has
		 * filled it.
		 */
		@Override public int getCount() {
			return messages.size();
		}

		/**
		 * Each page is a new PhotoView whose image loads asynchronously over a placeholder. A view
		 * event is registered with the item's guid each time the page is instantiated, which can
		 * happen more than once per photo because the pager discards and rebuilds off-screen
		 * pages.
		 */
		@Override public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			String url_img;

			// External feeds carry full image URLs in the media content; otherwise the content is
			// a file name passed to the getFile endpoint.
			if (section.getUseURLFeed().equals("1") && !section.getUrlExternalFeed().equals(""))
				url_img = messages.get(position).getMediaContent();
			else
				url_img = "https://api.builder.example/api/v3/" + "?m=getFile&user="+appState.getUser_2()+"&hash="+appState.getHash()+"&image=" + messages.get(position).getMediaContent(); 

			UrlImageViewHelper.setUrlDrawable(photoView, url_img, R.drawable.photo_placeholder, new UrlImageViewCallback() {
				@Override public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					// The scale type changes only once the real bitmap arrives, so the placeholder
					// keeps its own scaling.
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			});

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			final int pos = position;

			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){
				@Override public void onPhotoTap(View view, float x, float y) {

						// The text is set before the toggle so that, when shown, the footer always
						// carries this page's title.
						photo_title.setText(messages.get(pos).getTitle());

						if (photo_title_visible) {
							img_footer.setVisibility(View.GONE);
							photo_title_visible = false;
						} else {
							img_footer.setVisibility(View.VISIBLE);
							photo_title_visible = true;
						}
				}
			});

			AsyncEventRegister eventReg = new AsyncEventRegister(c, "itemID", messages.get(position).getGuid());
			eventReg.execute();
			return photoView;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view is enough, because instantiateItem returns the view itself as the
			// page key and isViewFromObject compares by identity.
			container.removeView((View) object);
		}
		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		protected void onPreExecute() {
			// The dialog can be cancelled by the user and is dismissed in onPostExecute.
			progressDialog = new ProgressDialog(SwypePhotoView.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		protected Void doInBackground(Void... params) {
		synchronized (this) {
				try {
					// The cache key joins section and category; for example, section_pos 3 and
					// cat_id "12" give "section_3_cat_12". A read error is only printed, so
					// messages stays null and the feed is fetched.
					messages = (List<Message>) oc.readObject(getApplicationContext(),"section_"+section_pos+"_cat_"+cat_id);
				} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			// The feed is loaded and written back only on a cache miss, so later opens of the same
			// section and category reuse the stored list.
			if (messages == null) {
				messages = Utils.loadFeed(feedURL);
				try {
					oc.writeObject(getApplicationContext(), "section_"+section_pos+"_cat_"+cat_id, messages);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Void result) {

			// An empty feed shows a notice and finishes the activity.
			if (messages.size() <= 0) {
				Toast.makeText(SwypePhotoView.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
				finish();
			}

			mViewPager.setAdapter(new PhotoPagerAdapter(SwypePhotoView.this, appState));

			// Selects the photo the caller asked for, once the pages exist.
			mViewPager.setCurrentItem(photo_pos);

			progressDialog.dismiss();
		}
	}

}
