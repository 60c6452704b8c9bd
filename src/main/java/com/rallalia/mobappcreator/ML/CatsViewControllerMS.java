/*
 * Shows one level of a multi-level category list for a configured app section and opens either a
 * deeper category level or the item list when a row is tapped. onCreate styles the window and
 * action bar from the shared app configuration, picks a tab, drawer or reside-menu layout from the
 * menu type, and wires optional header and footer images. It then starts LoadViewTask, which reads
 * the categories from a per-section, per-parent object cache or fetches them from the web service,
 * and builds the list on the UI thread. Pull-to-refresh runs GetDataTask, which always refetches,
 * overwrites the cache and refills the same adapter rows.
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
 * Activity for one category level; it also serves as the side-menu click callback and the search
 * box listener.
 */
public class CatsViewControllerMS extends ActionBarListActivity implements
        IResideMenuCallback, SearchView.OnQueryTextListener {

    /**
     * Index into the configured sections list; it also selects the background, the cache key and
     * the header and footer image URLs.
     */
    private int section_pos;
    private String section_id;
    /**
     * Parent category id from the launching intent; null at the top level, in which case no MLID
     * parameter is sent.
     */
    private String cat_id;
    /**
     * Depth of this level; a tap goes to the item list once this reaches the section's configured
     * category depth.
     */
    private int cat_level;

    private MainConfig appState;
    private JSONConfig config;
    /**
     * Written by the background tasks and read on the UI thread in onPostExecute and in the row
     * click handler.
     */
    private CatO[] cats;
    private JSONSections section;
    private Drawable navbarDraw;
    private Drawable backgroundDraw;
    private Drawable iconDraw;
    private ResideMenu resideMenu;
    private WebService webService;
    private PullToRefreshListView mPullRefreshListView;
    private ProgressDialog progressDialog;
    /**
     * Request parameters, built once in onCreate and reused unchanged by both the initial load and
     * every pull-to-refresh.
     */
    private Map<String, String> params;
    private ObjectCache oc;
    /**
     * Set on the first search submit so repeated submits do not open several result screens;
     * cleared in onResume.
     */
    private boolean searching;
    /**
     * Backing rows of mAdapter, each {title, ""}; GetDataTask clears and refills this same list,
     * so the adapter must keep referring to it.
     */
    private ArrayList<String[]> titles;
    private CVCArrayAdapter mAdapter;

    /* sidemenu */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private FlyMediaPlayerView flmp;
    /**
     * Whether the mini player was visible at the last onPause, so onResume can show it again.
     */
    private boolean flmpShown;

    String progress_text;
    String feedURL;
    String viewAllTitle;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters: setContentView must run before any findViewById below, and
        // LoadViewTask is started last because its onPostExecute looks up the list view in the
        // inflated layout.
        super.onCreate(savedInstanceState);

        // get the activity resources
        Resources resources = getResources();
        // Caption of the first list row, which opens every item of the section without a category
        // filter.
        viewAllTitle = resources.getString(R.string.view_all);

        // getting Intent data
        Bundle b = getIntent().getExtras();
        // Reads the section and category context from the intent extras; the extras must be
        // present or these calls fail.
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_level = b.getInt("cat_level");
        cat_id = b.getString("cat_id");
        searching = false;

        // get the configuration data
        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        // section_pos must be a valid index into the sections list, otherwise get() throws.
        section = appState.getWs().getSections().get(section_pos);

        // prepare the icon drawables
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
                Utils.makeImageURL(appState, config.getIcon(), 0, -1));

        // Prepare background image
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

        // Prepare the background color drawable
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
                + config.getBackgroundColor()));

        // set the background color
        getWindow().setBackgroundDrawable(bgDrawColor);

        // set the logo image
        getSupportActionBar().setLogo(iconDraw);

        // prepare the ObjectCache
        oc = new ObjectCache();

        // prepare the WebService object
        webService = new WebService("https://admin.builder-service.example/api/v3/");

        // prepare the call parameters
        params = new HashMap<String, String>();
        // The web service is called with an empty path, so these values, including the method name
        // under "m" and the login hash, make up the whole request.
        params.put("secID", section_id);
        // Only sub-levels send the parent id; at the top level the key is left out entirely rather
        // than sent empty.
        if (cat_id != null) {
            params.put("MLID", cat_id);
        }
        params.put("lat", String.valueOf(appState.getLat()));
        params.put("lon", String.valueOf(appState.getLng()));
        params.put("m", "getMLCats");
        params.put("token", config.getToken());
        params.put("user", appState.getUser_2());
        params.put("hash", appState.getHash());

        // set the progress text
        progress_text = section.getWaitingMessage();

        // prepare the nav bar
        String title = section.getName();
        // An empty section color leaves just "#", which falls back to the app-wide navigation bar
        // color, e.g. "" becomes the config value while "FF0000" gives "#FF0000".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")) {
            navBarColor = "#" + config.getNavigationBarColor();
        }
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // When an app-wide navigation bar image is configured it replaces the color background set
        // just above.
        if (!config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
                    Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }


        // prepare for a Tab view
        if (config.getMenuType().equals("0")) {
            // prepare the tabbar layout
            setContentView(R.layout.tvc_header_footer_tab);

            // instantiate a TabHost object
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

            // prepare and inflate the tab apparel
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            // Menu type "0" uses the tab layout; "4" uses a drawer side menu and "24" a reside
            // menu, both on the header/footer layout; any other value gets the plain header/footer
            // layout with no menu.
            tbm.setupViews(section_pos);

        } else {
            // use the header/footer layout
            setContentView(R.layout.tvc_header_footer);

            // use side menu if appropriate
            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {

                if (config.getMenuType().equals("24")) {
                    // set the back to menu icon
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

                    // setup the sidemenu
                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    // resideMenu is only assigned for menu type "24", which is why the back, home
                    // and touch handlers test that type before using it.
                    resideMenu = rsm.getResideMenu();
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));

                    // set the callback
                    rsm.setMenuClickCallback(this);

                } else {
                    // get the drawer layout
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    // setup the sidemenu
                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this); // set callback
                    // toggle is only assigned for menu type "4"; onOptionsItemSelected and
                    // onPostCreate test that type before using it.
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        // prepare the main view
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);

        // set the background image of the main view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists from API 16; older devices need the older setBackgroundDrawable
            // call.
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }


        // show the flyplayer
        showFlyPlayer();


        // prepare the header if set
        if ((section.getCategoryHeader() != null) && ! section.getCategoryHeader().equals("")) {
            // The configured header height is in dp and is converted to pixels, e.g. "50" on a
            // screen with density 2.0 gives 100 px.
            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            headerImage.getLayoutParams().height = (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Float.parseFloat(section.getCategoryHeaderHeight()), resources.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(headerImage,
                    Utils.makeImageURL(appState, section.getCategoryHeader(), 1, section_pos), R.drawable.pixel);

            if ((section.getCategoryHeaderLink() != null) && ! section.getCategoryHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(section.getCategoryHeaderLink().startsWith("youtube:")){
                            String[] separated = section.getCategoryHeaderLink().split(":");
                            String url = "ytv://"+separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewControllerMS.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else if ( section.getCategoryHeaderLink().startsWith("mobileapp://" )) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getCategoryHeaderLink()));
                            try {
                                // For app-internal links in a menu-driven layout, the new screen
                                // clears the activities above it, this one finishes and no
                                // transition is animated; if no activity handles the link, the tap
                                // does nothing.
                                if (config.getMenuType().equals("0") ||
                                        config.getMenuType().equals("4") ||
                                        config.getMenuType().equals("24")) {
                                    // flush the activity stack
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                } else {
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException anfe) {
                            }
                        }else {
                            // Any other link is opened in the in-app web view.
                            Intent i = new Intent(CatsViewControllerMS.this, WebBrowserView.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", section.getCategoryHeaderLink());
                            i.putExtras(bundle);

                            startActivity(i);
                        }
                    }
                });
            }
        }

        // prepare the footer if set
        if ((section.getCategoryFooter() != null) && ! section.getCategoryFooter().equals("")) {
            // The footer follows the same dp sizing and link rules as the header, with a different
            // placeholder image.
            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Float.parseFloat(section.getCategoryFooterHeight()), resources.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(footerImage,
                    Utils.makeImageURL(appState, section.getCategoryFooter(), 1, section_pos),
                    R.drawable.photo_placeholder);

            if ((section.getCategoryFooterLink() != null) && ! section.getCategoryFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(section.getCategoryFooterLink().startsWith("youtube:")){
                            String[] separated = section.getCategoryFooterLink().split(":");
                            String url = "ytv://"+separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), CatsViewControllerMS.this, OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else if ( section.getCategoryFooterLink().startsWith("mobileapp://" )) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getCategoryFooterLink()));
                            try {
                                if (config.getMenuType().equals("0") ||
                                        config.getMenuType().equals("4") ||
                                        config.getMenuType().equals("24")) {
                                    // flush the activity stack
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                } else {
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException anfe) {
                            }
                        }else {
                            Intent i = new Intent(CatsViewControllerMS.this, WebBrowserView.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", section.getCategoryFooterLink());
                            i.putExtras(bundle);

                            startActivity(i);
                        }
                    }
                });
            }
        }


        // Loads the categories off the UI thread behind a progress dialog.
        LoadViewTask lv = new LoadViewTask();
        lv.execute();
    }

    /**
     * Opens the item list filtered by the query for the whole section; no category id is passed,
     * so the search is not limited to this level.
     */
    public boolean onQueryTextSubmit(String query) {
        if (!searching) {
            searching = true;
            // set up the next activity
            Bundle b = new Bundle();
            b.putInt("section_pos", section_pos);
            b.putString("section_id", section_id);
            b.putString("search_str", query);
            Intent i = new Intent(this, ItemsViewControllerMS.class);
            i.putExtras(b);
            startActivity(i);
        }

        return true;
    }

    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; only submits are
        // acted on.
        return false;
    }

    /**
     * Adds a cart icon and a search icon; only the search item has an action view, which collapses
     * back into its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(getSupportActionBar()
                .getThemedContext());
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(this);

        MenuItem menuItem = menu.add("Cart").setIcon(R.drawable.ic_cart);
        MenuItemCompat.setShowAsAction(menuItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add("Search").setIcon(R.drawable.ic_search);
        MenuItemCompat.setActionView(menuItem, searchView);
        MenuItemCompat.setShowAsAction(menuItem,
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }


    /**
     * itemId is a position in the sections list. A radio section plays in the mini player from its
     * first track and keeps this screen; any other section replaces the activity stack through
     * ModuleLauncher.
     */
    @Override // side menu items
    public void onSideNavigationItemClick(int itemId) {
        // check for the selected module type
        JSONSections section = appState.getWs().getSections().get(itemId);
        if (section.getType().equals("RadioVC")) {
            // set the MobilePlayer section ID
            appState.setMpSection(itemId);

            // start the flyplayer
            startFlyPlayer(0);
        } else {
            // start the next activity
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);

            // flush the activity stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Finds the player view lazily, then initialises it, forces playback from track curSong and
     * toggles it on.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    /**
     * Shows the minified player only if a player section has been chosen and the view has not been
     * set up yet, so repeated calls are no-ops.
     */
    public void showFlyPlayer() {
        if ((appState.getMpSection() != -1) && (flmp == null)) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    /**
     * With the reside menu open, back only closes it; the "24" check comes first so resideMenu is
     * never read for other menu types.
     */
    @Override
    public void onBackPressed() {
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For menu type "4" the drawer toggle gets the first chance at the item; otherwise the home
     * button opens the reside menu for "24" or acts as back. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
            // the drawer toggle handled the event
        } else if (item.getItemId() == android.R.id.home) {
            if (config.getMenuType().equals("24")) {
                resideMenu.openMenu(0);
            } else {
                // handle back to menu
                onBackPressed();
            }
        }

        return true;
    }

    /**
     * For menu type "24" every touch goes through the reside menu so it can react to swipes; the
     * normal dispatch path is then not called here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (config.getMenuType().equals("24")) {
            return resideMenu.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Syncs the drawer indicator once the activity state has been restored; only the drawer menu
     * type has a toggle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (config.getMenuType().equals("4")) {
            toggle.syncState();
        }
    }

    /**
     * Re-enables search, refreshes the config in the background if the app had been backgrounded,
     * and restores the mini player without auto-starting playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        searching = false;

        // see whether to refresh the config
        if (appState.wasInBackground) {
            AsyncConfRetrieve asyncConf = new AsyncConfRetrieve(this);
            asyncConf.execute();
        }

        appState.stopActivityTransitionTimer();
        if (flmp == null) {
            showFlyPlayer();
        } else if (flmpShown) {
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }

    /**
     * Starts the transition timer that onResume stops, and hides the player after recording
     * whether it was visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    /**
     * Initial load: onPreExecute shows the dialog, doInBackground fills cats from cache or
     * network, and onPostExecute builds the list and dismisses the dialog.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        // Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // Create a new progress dialog
            progressDialog = new ProgressDialog(CatsViewControllerMS.this);

            // The waiting text comes from the section configuration.
            progressDialog.setMessage(progress_text);

            // This dialog can be canceled by pressing the back key
            progressDialog.setCancelable(true);

            // This dialog isn't indeterminate
            progressDialog.setIndeterminate(false);

            // Display the progress dialog
            progressDialog.show();
        }

        // The code to be executed in a background thread.
        @Override
        protected Void doInBackground(Void... param) {
            // Tries the cache first; a read exception is only logged and leaves cats null, so the
            // network fetch below runs. The key for section 2 with cat_id "17" is
            // "ml_cat_section_2_mlid_17", and at the top level it ends in "_mlid_null".
            synchronized (this) {
                try {
                    cats = (CatO[]) oc.readObject(
                            getApplicationContext(),
                            "ml_cat_section_" + section_pos + "_mlid_" + cat_id);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // Cache miss: fetch and parse the JSON array, store it under the same key, then
                // fall back to an empty array so onPostExecute can read its length.
                if (cats == null) {
                    String response = webService.webGet("", params);
                    cats = new Gson().fromJson(response, CatO[].class);

                    try {
                        oc.writeObject(getApplicationContext(),
                                "ml_cat_section_" + section_pos + "_mlid_" + cat_id, cats);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cats == null) {
                        cats = new CatO[0];
                    }
                }

                return null;
            }
        }

        // after executing the code in the thread
        @Override
        protected void onPostExecute(Void result) {
            // An empty result still builds the list, so the View All row remains available.
            if (cats.length <= 0) {
                Toast.makeText(CatsViewControllerMS.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }

            // Find the pull refresh list view
            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

            // Set a listener to be invoked when a list item is clicked.
            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Rows are offset by two: position 1 is View All and position 2 and up map to
                // cats[position - 2], e.g. position 3 opens cats[1]. Any position of 1 or below
                // keeps the View All title and an empty category id.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // default is View All
                    String title = viewAllTitle;
                    String cat_id = "";
                    if (position > 1) {
                        // Get the selected category's title and ID
                        title = cats[position-2].getName();
                        cat_id = cats[position-2].getMLID();
                    }

                    // Starting new intent
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    b.putString("cat_id", cat_id);
                    b.putInt("section_pos", section_pos);
                    b.putInt("cat_level", cat_level);
                    b.putString("section_id", section_id);

                    Intent i;
                    // View All, or a category at or beyond the configured depth, opens the item
                    // list; otherwise ModuleLauncher is asked to open the next category level with
                    // the same cat_level value.
                    if ((position == 1) ||
                            (cat_level >= Integer.parseInt(section.getMELI_catDeep()))) {
                        // Items View
                        i = new Intent(CatsViewControllerMS.this, ItemsViewControllerMS.class);
                    } else {
                        // Category View
                        i = new Intent(CatsViewControllerMS.this, ModuleLauncher.class);
                    }
                    i.putExtras(b);

                    startActivity(i);
                }
            });
            // Pulling down stamps the current date and time as the last-updated label and starts a
            // fresh fetch.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Do work to refresh the list here.
                    mPullRefreshListView.setLastUpdatedLabel(
                            DateUtils.formatDateTime(
                                    getApplicationContext(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                    new GetDataTask().execute();
                }
            });

            ListView actualListView = mPullRefreshListView.getRefreshableView();
            actualListView.setDivider(null);

            // The first row is always View All, followed by one row per category name in server
            // order.
            titles = new ArrayList<String[]>();
            String row1[] = {viewAllTitle, ""};
            titles.add(row1);
            for (CatO cat : cats) {
                String row[] = {cat.getName(), ""};
                titles.add(row);
            }

            mAdapter = new CVCArrayAdapter(CatsViewControllerMS.this, titles, false,
                    section.getCategoryCellRowHeight(), section.getCategoryStyle());
            actualListView.setAdapter(mAdapter);
            actualListView.setScrollingCacheEnabled(false);

            // Close the progress dialog
            progressDialog.dismiss();
        }
    }

    /**
     * Pull-to-refresh load: skips the cache read, always calls the web service, overwrites the
     * cached copy and refills the existing list.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            // Uses the same params as the initial load, so it refetches the same level.
            String response = webService.webGet("", params);
            cats = new Gson().fromJson(response, CatO[].class);

            try {
                oc.writeObject(getApplicationContext(),
                        "ml_cat_section_" + section_pos + "_mlid_" + cat_id, cats);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Same empty-array fallback as the initial load, applied after the cache write.
            if (cats == null) {
                cats = new CatO[0];
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Refills the list the adapter already holds instead of creating a new adapter, then
            // notifies it so the rows redraw.
            titles.clear();
            String row1[] = {viewAllTitle, ""};
            titles.add(row1);
            for (CatO cat : cats) {
                String row[] = {cat.getName(), ""};
                titles.add(row);
            }
            mAdapter.notifyDataSetChanged();

            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
