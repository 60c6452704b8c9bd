/*
 * Shows one section's photo feed as a pull-to-refresh grid of thumbnails, framed by the menu style
 * the app configuration chooses. onCreate reads the section and category from the intent, styles
 * the window and action bar from the shared config, builds the tab, side-drawer or reside menu and
 * starts LoadViewTask. That task fills messages from a disk cache keyed by section position and
 * category, fetching the feed only on a cache miss. It then wires the grid, its adapter and item
 * clicks that open SwypePhotoView at the tapped index. A pull gesture runs GetDataTask, which
 * refetches the feed, rewrites the cache and swaps the list the adapter reads. A floating media
 * player's visibility is saved on pause and restored on resume.
 */
package com.rallalia.mobappcreator.PhotoViewModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

public class PhotoViewController extends ActionBarActivity implements IResideMenuCallback {
    /**
     * This holds either the section's external feed or the built query URL; it is set in onCreate
     * before either task runs.
     */
    String feedURL;
    String progress_text;
    private ProgressDialog progressDialog;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private JSONConfig config;
    private ActionBarDrawerToggle mDrawerToggle;
    MainConfig appState;
    private String section_id;
    int section_pos;
    private Drawable iconDraw;
    private Drawable navbarDraw;
    private Drawable backgroundDraw;
    private JSONSections section;
    private String cat_id;
    /**
     * Shared by both tasks and ImageAdapter: written off the UI thread while loading, read by
     * getCount and getView, and replaced as a whole on refresh.
     */
    private List<Message> messages;
    private PullToRefreshGridView mPullRefreshGridView;
    private ImageAdapter mAdapter;
    private FlyMediaPlayerView flmp;
    /**
     * Records whether the player was visible at the last pause, so onResume can show it again.
     */
    private boolean flmpShown;
    private ObjectCache oc;
    private ResideMenu resideMenu;

    /**
     * The launching intent must carry section_id, section_pos and cat_id; section_pos indexes the
     * app's section list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        this.appState = Utils.getAppConfig(this);
        this.config = appState.getWs().getConfig();
        this.section = appState.getWs().getSections().get(section_pos);
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        // Config colors are stored without the leading hash, so one is prepended before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        String params = "?m=getFeed&secID=" + section_id + "&lat=0.000000&lng=0.000000&catID=" + cat_id + "&token=" + config.getToken() + "&user=" + appState.getUser_2() + "&hash=" + appState.getHash();
        // The query built above is used only when the section's external-feed flag is not "1".
        if (section.getUseURLFeed().equals("1")) {
            feedURL = section.getUrlExternalFeed();
        } else {
            feedURL = "https://feeds.example/api/v3/" + params;
        }

        progress_text = section.getWaitingMessage();

        String title = section.getName();
        String navBarColor = "#" + section.getNavigationBarColor();
        // An empty section color leaves just "#", so the app-wide navigation bar color is used
        // instead.
        if (navBarColor.equals("#")){
            navBarColor = "#" + config.getNavigationBarColor();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A configured navigation bar image replaces the color background set just above.
        if (!config.getAppNavBarAndroidImage().equals("")){
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        // Menu type "0" uses a layout with a tab host; every other type uses the plain grid
        // layout. Only types "24" (reside menu) and "4" (side drawer) add a menu to it.
        if (config.getMenuType().equals("0")) {
            setContentView(R.layout.photo_gallery_grid_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.photo_gallery_grid);

            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")){

                if (config.getMenuType().equals("24")){
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                    final InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    rsm.setMenuClickCallback(this);
                } else {
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
                    final InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this);
                    // The toggle is only used by onOptionsItemSelected and onPostCreate, and both
                    // touch it just for menu type "4".
                    mDrawerToggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older devices need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            main_view.setBackground(backgroundDraw);

        }else{
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        // The player is set up only when getMpSection is not -1 and no player exists yet.
        if (appState.getMpSection() != -1 && flmp == null){
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }

        // The feed loads off the UI thread, and the grid is wired only when it finishes.
        new PhotoViewController.LoadViewTask().execute();


        new AsyncEventRegister(this,"sectionID",section_id).execute();

    }

    /**
     * The menu calls this for a "RadioVC" section: playback is forced from the given song index
     * and the player view is toggled.
     */
    public void startFlyPlayer(int curSong){
        if (flmp == null){
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();

    }

    public void showFlyPlayer(){
        if (appState.getMpSection() != -1 && flmp == null){
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    /**
     * itemId is a position in the sections list. A radio section plays in the floating player and
     * this screen stays open. Any other section opens through ModuleLauncher with the stack above
     * it cleared and no animation, and this activity finishes.
     */
    @Override
    public void onSideNavigationItemClick(int itemId) {
        JSONSections sec = appState.getWs().getSections().get(itemId);
        if (sec.getType().equals("RadioVC")){
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {
            Intent intent = new Intent(this,ModuleLauncher.class);
            intent.putExtra("section_pos",itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With the reside menu, back first closes an open menu before leaving the screen.
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For menu type "4", the drawer toggle sees the item first and consumes it if it handles it.
     * Otherwise, the home button opens the reside menu for type "24" or acts as back. Every item
     * is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!config.getMenuType().equals("4") || !mDrawerToggle.onOptionsItemSelected(item)) {
            if (item.getItemId() == android.R.id.home) {
                if (config.getMenuType().equals("24")){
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
        // For menu type "24", every touch is routed through the reside menu before the activity's
        // own views.
        if (config.getMenuType().equals("24")) {
            return resideMenu.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (config.getMenuType().equals("4")) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }


    /**
     * A return from the background triggers a fresh config fetch. The transition timer started in
     * onPause is then stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
        // Without a player, one may be created if a player section is now set. An existing player
        // is shown again, with autoplay off, only if it was visible at pause.
        if (flmp == null){
            showFlyPlayer();
        } else if (flmpShown){
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            // Visibility must be read before hiding, or onResume would always see it hidden.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    /**
     * Feeds the grid from the activity's messages list. Item and id are just the position, which
     * click handling passes on as the photo index.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return messages.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            RoundedImageView imageView;
            // New cells are 75 dp squares converted to pixels for this screen, e.g. 150 px at
            // density 2.0; recycled cells keep their size and scale type.
            if (convertView == null) {
                Resources r = mContext.getResources();
                int default_size = 75;
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, default_size, r.getDisplayMetrics());
                // if it's not recycled, initialize some attributes
                imageView = new RoundedImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (RoundedImageView) convertView;
            }
            // The thumbnail URL loads into the cell, with R.drawable.pixel as the placeholder
            // image.
            UrlImageViewHelper.setUrlDrawable(imageView, messages.get(position).getMediaThumb(), R.drawable.pixel);
            return imageView;
        }
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

        // Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // The dialog is kept in a field so onPostExecute and onDestroy can dismiss it.
            progressDialog = new ProgressDialog(PhotoViewController.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        // The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (this) {
                try {
                    // The cache key joins section position and category, so each category of a
                    // section has its own cached list. Read errors are printed and handled like a
                    // miss.
                    messages = (List<Message>) oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                // Only a cache miss reaches the network, and the fetched list is stored under the
                // same key. A cached list is shown until the user pulls to refresh.
                if (messages == null) {
                    messages = Utils.loadFeed(feedURL);
                    try {
                        oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        } // End doInBackground()

        // Update the progress
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        // after executing the code in the thread
        @Override
        protected void onPostExecute(Void result) {
            // An empty feed still wires the grid, so the user can pull to refresh.
            if (messages.size() <= 0){
                Toast.makeText(PhotoViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }
            mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
            mPullRefreshGridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The swipe view gets the same section and category extras, plus the tapped
                    // position as photo_pos.
                    Intent intent = new Intent(PhotoViewController.this, SwypePhotoView.class);
                    Bundle b = new Bundle();
                    b.putString("section_id", section_id);
                    b.putInt("section_pos", section_pos);
                    b.putString("cat_id", cat_id);
                    b.putInt("photo_pos", position);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
            // Set a listener to be invoked when the list should be refreshed.
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    // The refresh header is stamped with the current date and time before the
                    // reload starts.
                    mPullRefreshGridView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL));
                    new GetDataTask().execute();
                }
            });

            GridView actualGridView = mPullRefreshGridView.getRefreshableView();
            mAdapter = new PhotoViewController.ImageAdapter(PhotoViewController.this);
            actualGridView.setAdapter(mAdapter);
            progressDialog.dismiss();
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        /**
         * The new list stays in the task until onPostExecute, so the shared list is replaced only
         * on the UI thread.
         */
        private List<Message> new_messages;

        @Override
        protected String[] doInBackground(Void... params) {
            // Reloads the feed and refreshes the cached copy; the grid gets it on the UI thread.
            new_messages = Utils.loadFeed(feedURL);
            try {
                oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, new_messages);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned array is only handed on to the superclass in onPostExecute.
            return new String[] {"s"};
        }

        @Override
        protected void onPostExecute(String[] result) {
            // The list must be swapped before notifyDataSetChanged, so getCount and getView read
            // the new feed.
            messages = new_messages;
            mAdapter.notifyDataSetChanged();

            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshGridView.onRefreshComplete();

            super.onPostExecute(result);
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
