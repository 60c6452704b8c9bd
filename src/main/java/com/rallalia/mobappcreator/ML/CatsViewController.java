/*
 * Shows one level of a section's category tree as a pull-to-refresh list, with a fixed "view all"
 * row above the categories. onCreate reads the section and category from the launching intent and
 * builds the request parameters. It styles the action bar and window, picks one of three menu
 * layouts from the config's menu type, and sets up optional header and footer banners before
 * starting LoadViewTask. LoadViewTask reads the category array from the object cache or the web
 * service and builds the list. GetDataTask refetches on pull-to-refresh into the same shared cats
 * array and titles list. Taps open either the item list or another category level.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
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
import com.rallalia.mobappcreator.CVCArrayAdapter;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ActionBarListActivity;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that acts as the side-menu callback and the search listener; the menu type string from
 * the config ("0", "4", "24") decides which views, menu objects and touch paths are active for its
 * whole lifetime.
 */
public class CatsViewController extends ActionBarListActivity implements IResideMenuCallback, SearchView.OnQueryTextListener{
    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    private WebService webService;
    private String section_id, cat_id;
    private Map<String, String> params;
    private ObjectCache oc;
    /**
     * Shared by both tasks and the item click listener; list positions from 2 upward map to
     * indexes 0 upward in this array.
     */
    private CatO cats[];
    private ProgressDialog progressDialog;
    private ArrayList<String[]> titles;
    private CVCArrayAdapter mAdapter;
    String viewAllTitle;
    private PullToRefreshListView mPullRefreshListView;
    private Drawable iconDraw, backgroundDraw, navbarDraw;
    String progress_text, feedURL;
    private ActionBarDrawerToggle toggle;
    private boolean searching;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private int section_pos;
    private ResideMenu resideMenu;
    private FlyMediaPlayerView flmp;
    private boolean flmpShown;
    /**
     * Depth received from the launcher; it is passed on unchanged to the next screen and compared
     * with the section's maximum depth to decide where a tap leads.
     */
    private int cat_level;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = getResources();
        viewAllTitle = r.getString(R.string.view_all);
        // The extras must be present or the next line throws; cat_id may be absent, which requests
        // the section's top-level categories.
        Bundle b = getIntent().getExtras();
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_level = b.getInt("cat_level");
        cat_id = b.getString("cat_id");
        searching = false;
        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        // section_pos is an index into the loaded sections list, so it must be in range.
        section = appState.getWs().getSections().get(section_pos);
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        // Config colours are stored without the leading '#', so one is prepended before parsing.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);
        oc = new ObjectCache();
        webService = new WebService("https://api.appbuilder.example/api/v3/");
        // The same parameter map is reused unchanged by the initial load and by every
        // pull-to-refresh request.
        params = new HashMap<String, String>();
        params.put("secID", section_id);
        if (cat_id != null){
            params.put("MLID", cat_id);
        }
        params.put("lat", String.valueOf(appState.getLat()));
        params.put("lon", String.valueOf(appState.getLng()));
        params.put("m", "getMLCats");
        params.put("token", config.getToken());
        params.put("user", appState.getUser_2());
        params.put("hash", appState.getHash());
        progress_text = section.getWaitingMessage();
        String title = section.getName();
        // An empty section colour yields just "#", which triggers the fallback to the app-wide
        // colour; for example "" becomes "#", then the config's value such as "336699" gives
        // "#336699".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")){
            navBarColor = "#" + config.getNavigationBarColor();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A configured navigation bar image replaces the colour set a few lines above.
        if (!config.getAppNavBarAndroidImage().equals("")){
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }
        // Menu type "0" uses a layout with a tab host; every other type uses the header/footer
        // layout, in which only "4" (drawer) and "24" (reside menu) add a menu, so toggle and
        // resideMenu stay null otherwise.
        if (config.getMenuType().equals("0")) {
            setContentView(R.layout.tvc_header_footer_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.tvc_header_footer);

            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                if (config.getMenuType().equals("24")) {
                    // set up the menu button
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

        // Runs after setContentView so the view lookup succeeds, whichever layout was chosen.
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            main_view.setBackground(backgroundDraw);
        else
            main_view.setBackgroundDrawable(backgroundDraw);

        // Needs the content view set first, since it looks up the player view by id.
        showFlyPlayer();
        if (section.getCategoryHeader() != null && !section.getCategoryHeader().equals("")) {
            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            // The header height is configured in dp and converted to pixels; for example "50" on a
            // screen with density 2.0 gives 100 px. A non-numeric value makes parseFloat throw.
            headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getCategoryHeaderHeight()), r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, section.getCategoryHeader(), 1, section_pos), R.drawable.pixel);
            if (section.getCategoryHeaderLink() != null && !section.getCategoryHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (section.getCategoryHeaderLink().startsWith("youtube:")){
                            String[] separated = section.getCategoryHeaderLink().split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewController.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        }else if (section.getCategoryHeaderLink().startsWith("mobileapp://")) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(section.getCategoryHeaderLink()));
                            try {
                                // For the menu-driven layouts this screen is replaced rather than
                                // stacked; if no activity handles the URI the exception is
                                // swallowed and the tap does nothing.
                                if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }else {
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException e) {
                            }
                        }else {
                            Intent i = new Intent(CatsViewController.this, WebBrowserView.class);
                            Bundle b = new Bundle();
                            b.putString("html_url", section.getCategoryHeaderLink());
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                });
            }
        }
        // Footer banner follows the same height, link and routing rules as the header, with a
        // different placeholder image.
        if (section.getCategoryFooter() != null && !section.getCategoryFooter().equals("")) {
            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getCategoryFooterHeight()), r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, section.getCategoryFooter(), 1, section_pos), R.drawable.photo_placeholder);
            if (section.getCategoryFooterLink() != null && !section.getCategoryFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (section.getCategoryFooterLink().startsWith("youtube:")){
                            String[] separated = section.getCategoryFooterLink().split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewController.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        }else if (section.getCategoryFooterLink().startsWith("mobileapp://")) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(section.getCategoryFooterLink()));
                            try {
                                if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }else {
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException e) {
                            }
                        }else {
                            Intent i = new Intent(CatsViewController.this, WebBrowserView.class);
                            Bundle b = new Bundle();
                            b.putString("html_url", section.getCategoryFooterLink());
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // Started last so the layout and every view the task looks up already exist.
        new LoadViewTask().execute();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The flag blocks a second submission from opening a duplicate results screen; onResume
        // clears it when the user comes back.
        if (!searching) {
            searching = true;
            Bundle b = new Bundle();
                    b.putInt("section_pos", section_pos);
                    b.putString("section_id", section_id);
                    b.putString("search_str", query);
            Intent i = new Intent(CatsViewController.this, ItemsViewController.class);
                i.putExtras(b);
                startActivity(i);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text-change handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view is built in code and attached as a collapsible action view on a single
        // "Search" menu item.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(this);
        MenuItem menuItem = menu.add("Search").setIcon(R.drawable.ic_search);
        MenuItemCompat.setActionView(menuItem, searchView);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // The menu item id doubles as the section index; radio sections play in the embedded
        // player without leaving this screen.
        JSONSections s = appState.getWs().getSections().get(itemId);
        if (s.getType().equals("RadioVC")){
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        }else {
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            // Other sections replace this screen through the module launcher, without a transition
            // animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Looks up the player view lazily, forces playback and starts at the given track index.
     */
    public void startFlyPlayer(int curSong){
        if (flmp == null)
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer(){
        // A media section of -1 means no player is active; the view is initialised and minified
        // only once, while flmp is still null.
        if (appState.getMpSection() != -1 && flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // resideMenu exists only for menu type "24", which is why the type is checked before the
        // menu.
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle exists only for menu type "4"; when it handles the item the empty branch is
        // intentional, and otherwise the home button acts as back.
        if (config.getMenuType().equals("4")) {
            if (toggle.onOptionsItemSelected(item)) {
            } else if (item.getItemId() == android.R.id.home) {
                this.onBackPressed();
            }
        }else{
            if (item.getItemId() == android.R.id.home) {
                if (config.getMenuType().equals("24")) {
                    resideMenu.openMenu(0);
                }else{
                    this.onBackPressed();
                }
            }
        }
        // Every item is reported as handled, even ones none of the branches matched.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With the reside menu, all touches go through it first so it can handle swipes.
        return config.getMenuType().equals("24") ? resideMenu.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity's state is restored; only the drawer
        // layout has a toggle.
        if (config.getMenuType().equals("4")) {
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        searching = false;
        // Reloads the configuration when the app returns from the background; the transition timer
        // is paired with the start in onPause.
        if (appState.wasInBackground){
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
        // A player that was visible at pause is shown again without auto-playing; otherwise a
        // player may be created if a media section became active.
        if (flmp == null) {
            showFlyPlayer();
        } else if (flmpShown) {
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            // Visibility is saved before hiding so onResume can restore it.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    /**
     * Initial load: shows a progress dialog, fetches categories off the main thread, then wires
     * the list, its click and refresh listeners and its adapter.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        //Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // create a progressdialog
            progressDialog = new ProgressDialog(CatsViewController.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Locks on the task instance itself, not on the activity.
            synchronized (this) {
                try {
                    // Cache key combines position and category id; for section 3 with no cat_id it
                    // becomes "ml_cat_section_3_mlid_null". Read failures are only logged and
                    // leave cats null.
                    cats = (CatO[]) oc.readObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_mlid_" + cat_id);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                // On a cache miss the response is parsed and written to the cache before a null
                // result is replaced with an empty array.
                if (cats == null) {
                    String response = webService.webGet("", params);
                    Gson gson = new Gson();
                    cats = gson.fromJson(response, CatO[].class);
                    try {
                        oc.writeObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_mlid_" + cat_id, cats);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cats == null)
                        cats = new CatO[0];
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result only shows a toast; the list is still built with its "view all" row.
            if (cats.length > 0) {

            } else {
                Toast.makeText(CatsViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }
            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    String title = viewAllTitle, cat_id = "";
                    // Position 1 is the "view all" row and keeps an empty cat_id; from position 2
                    // on, the offset of two maps into cats, so position 3 opens cats[1].
                    if (position > 1){
                        title = cats[position-2].getName();
                        cat_id = cats[position-2].getMLID();
                    }
                    Bundle b = new Bundle();
                        b.putString("title", title);
                        b.putString("cat_id", cat_id);
                        b.putInt("section_pos", section_pos);
                        b.putInt("cat_level", cat_level);
                        b.putString("section_id", section_id);
                    Intent i;
                    // The "view all" row, or reaching the section's configured depth, opens the
                    // item list; otherwise the module launcher is asked to open the next level.
                    // With depth "2" and cat_level 2, a category tap opens items.
                    if (position == 1 || cat_level >= Integer.parseInt(section.getMELI_catDeep())){
                        i = new Intent(CatsViewController.this, ItemsViewController.class);
                    }else{
                        i = new Intent(CatsViewController.this, ModuleLauncher.class);
                    }
                    i.putExtras(b);
                    startActivity(i);
                }
            });
            // Set a listener to be invoked when the list should be refreshed.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    new GetDataTask().execute();
                }
            });

            ListView actualListView = mPullRefreshListView.getRefreshableView();
            actualListView.setDivider(null);

            // Each row is a name plus an empty second string, with the "view all" entry always
            // first so positions line up with the click offset.
            titles = new ArrayList<String[]>();
            String[] f = { viewAllTitle,  ""};
            titles.add(f);
            for (CatO cat: cats) {
                String[] x = {cat.getName(), ""};
                titles.add(x);
            }
            // The adapter keeps this titles list, which GetDataTask later refills in place.
            mAdapter = new CVCArrayAdapter(CatsViewController.this, titles, false, section.getCategoryCellRowHeight(), section.getCategoryStyle());
            actualListView.setAdapter(mAdapter);
            actualListView.setScrollingCacheEnabled(false);
            // dismiss the progressdialog
            progressDialog.dismiss();
        }
    }

    /**
     * Refresh path: always fetches from the web service, overwrites the cached copy, and then
     * rebuilds the rows.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs without the lock used by LoadViewTask and replaces the shared cats array that
            // the click listener reads.
            String response = webService.webGet("", params);
            Gson gson = new Gson();
            cats = gson.fromJson(response, CatO[].class);
            try {
                oc.writeObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_mlid_" + cat_id, cats);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cats == null)
                cats = new CatO[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is cleared and refilled instead of replaced, so the adapter holding it sees
            // the new rows after notifyDataSetChanged.
            titles.clear();
            String[] f = { viewAllTitle,  ""};
            titles.add(f);
            for (CatO cat: cats) {
                String[] x = {cat.getName(), ""};
                titles.add(x);
            }
            // The adapter is refreshed before the pull indicator is released, so the new rows are
            // already in place when it closes.
            mAdapter.notifyDataSetChanged();
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
