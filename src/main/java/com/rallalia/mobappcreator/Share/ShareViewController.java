/*
 * Shows the share screen for one app section, which is picked by the section_pos and section_id
 * extras of the launching Intent. onCreate styles the action bar from the section and global
 * config, then builds one of three navigations from the menu type: tabs for "0", a drawer for "4"
 * or a reside menu for "24". It lists two share targets, each opening its own screen with the same
 * section keys. The back, options, touch and post-create handlers check the menu type again,
 * because toggle is set only for "4" and resideMenu only for "24". onPause and onResume keep the
 * floating media player's visibility and the app's transition timer in step.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;

public class ShareViewController extends ActionBarActivity implements IResideMenuCallback {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private ResideMenu resideMenu;

    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    private FlyMediaPlayerView flmp;
    /**
     * Whether the floating player was visible at the last onPause, so onResume can show it again.
     */
    private boolean flmpShown;
    /**
     * Index into the config's section list; it selects the section, its background and the
     * highlighted menu entry.
     */
    private int section_pos;
    private String section_id;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    private Drawable navbarDraw;
    /**
     * _titles and _icons are parallel arrays, so index i of one pairs with index i of the other.
     * The click handler matches on these exact title strings, so renaming a title here changes
     * navigation.
     */
    private String[] _titles;
    private String[] _icons;
    String progress_text;

    private ArrayList<String[]> titles;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // getExtras() returns null when the Intent has no extras, so this screen must be started
        // with both keys set.
        this.section_id = b.getString("section_id");
        this.section_pos = b.getInt("section_pos");

        this.appState = Utils.getAppConfig(this);
        this.config = this.appState.getWs().getConfig();
        // The section is looked up by position only, while section_id is just forwarded and used
        // for event registration.
        this.section = this.appState.getWs().getSections().get(this.section_pos);

        //Set labels and icons for menu items.
        this._titles= new String[]{"Facebook","Contactos"};
        // Resource ids are stored as strings so they fit the String[] rows that ShareMenuAdapter
        // receives.
        this._icons= new String[]{String.valueOf(R.drawable.ic_share_facebook),String.valueOf(R.drawable.ic_share_contacts)};


        this.iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), this.appState, Utils.makeImageURL(this.appState, this.config.getIcon(), 0, -1));
        this.backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(), this.appState, this.section_pos);
        this.getWindow().setBackgroundDrawable(this.backgroundDraw);

        this.getSupportActionBar().setLogo(iconDraw);
        this.progress_text = this.section.getWaitingMessage();

        String title  = this.section.getName();
        // An empty section colour gives just "#", which selects the global colour; for example
        // "FF0000" becomes "#FF0000", while "" falls back to the config value.
        String navBarColor  = "#" + this.section.getNavigationBarColor();
        if(navBarColor.equals("#")){
            //Fallback global app navbar color
            navBarColor = "#"+ this.config.getNavigationBarColor();
        }
        // Color.parseColor throws IllegalArgumentException if the string is not a valid colour.
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        this.getSupportActionBar().setTitle(title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //App global navbar image
        if(!this.config.getAppNavBarAndroidImage().equals("")){
            // Set after the colour background, so a global navbar image replaces the section
            // colour.
            this.navbarDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), this.appState, Utils.makeImageURL(this.appState, this.config.getAppNavBarAndroidImage(), 1, -1));
            this.getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        // The tab layout creates no drawer or reside menu, so toggle and resideMenu stay null in
        // this mode.
        if(config.getMenuType().equals("0")){
            setContentView(R.layout.share_view_tab);
            TabHost mTabHost = (TabHost)this.findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this,this.appState,mTabHost);
            tbm.setupViews(this.section_pos);
        }
        else{
            setContentView(R.layout.share_view);

            if(config.getMenuType().equals("4") || config.getMenuType().equals("24")){
                //Side menu
                if(config.getMenuType().equals("24")){
                    this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                    InitResideMenu rsm = new InitResideMenu(this,this.section_pos);
                    resideMenu = rsm.getResideMenu();

                    //attach to current activity;
                    resideMenu.attachToActivity(this);

                    rsm.setupMenu(Utils.getMenuItems(this.appState));
                    rsm.setMenuClickCallback(this);
                }
                else{
                    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView)findViewById(R.id.list_slidermenu);
                    InitSideMenu sm = new InitSideMenu(this,mDrawerLayout,mDrawerList,this.section_pos);
                    sm.setupMenu(Utils.getMenuItems(this.appState));
                    sm.setMenuClickCallback(this);
                    // Kept for onOptionsItemSelected and onPostCreate, which use it only when the
                    // menu type is "4".
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        //Show sticky player here
        this.showFlyPlayer();


        titles = new ArrayList<>();
        // Each row is {title, icon id as string}, for example {"Facebook", "<id>"}.
        for(int i=0;i<_titles.length;i++){
            titles.add(new String[]{_titles[i], _icons[i]});
        }
        ListView lv = (ListView) findViewById(R.id.iconContainer);
        lv.setAdapter(new ShareMenuAdapter(this, this.appState, titles));
        lv.setDivider(null);
        // With the divider drawable cleared, the height still leaves a 2-pixel gap between rows.
        lv.setDividerHeight(2);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle b = new Bundle();
                // Forwards the same section keys so the Facebook or contacts screen loads this
                // section.
                b.putInt("section_pos", section_pos);
                b.putString("section_id", section_id);
                Intent i = null;
                if(_titles[position].equals("Facebook")){
                    i = new Intent(ShareViewController.this, FBViewController.class);
                }
                else if (_titles[position].equals("Contactos")){
                    i = new Intent(ShareViewController.this, ContactsViewController.class);
                }
                i.putExtras(b);
                ShareViewController.this.startActivity(i);
            }
        });

        //Register app events
        new AsyncEventRegister(this,"sectionID",this.section_id).execute();
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // Radio sections play inside the current screen, starting at song 0, instead of launching
        // a new activity.
        if(this.appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
            this.appState.setMpSection(itemId);
            startFlyPlayer(0);
        }
        else{
            Intent intent = new Intent(this,ModuleLauncher.class);
            intent.putExtra("section_pos",itemId);
            // CLEAR_TOP, with no transition and finish(), replaces this screen with the launcher
            // for the chosen section.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        }
    }

    public void startFlyPlayer(int curSong){
        // The view is looked up once and reused; initPlayer still runs on every start.
        if(flmp == null){
            flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
        }
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer(){
        // -1 means no section owns the player. The null check means the minified player is set up
        // only while flmp is still unbound.
        if(this.appState.getMpSection() != -1 && flmp == null){
            flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // In reside mode, back first closes an open menu and only leaves the screen when the menu
        // is closed.
        if(config.getMenuType().equals("24") && resideMenu.isOpened()){
            resideMenu.closeMenu();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if(!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
            if(item.getItemId() == android.R.id.home){
                if(config.getMenuType().equals("24")){
                    resideMenu.openMenu(0);
                }
                else{
                    onBackPressed();
                }
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(this.config.getMenuType().equals("24")){
            // In reside mode every touch goes through the reside menu so it can track swipes.
            return resideMenu.dispatchTouchEvent(ev);
        }
        else{
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(config.getMenuType().equals("4")){
            // toggle exists only in drawer mode, so this call is limited to menu type "4".
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the configuration when returning from the background
        if(this.appState.wasInBackground){
            // The config is fetched again when the app returns from the background.
            new AsyncConfRetrieve(this).execute();
        }
        // Pairs with startActivityTransitionTimer in onPause, so the timer only runs between a
        // pause and the next resume.
        this.appState.stopActivityTransitionTimer();
        //flMediaPlayer
        if(flmp == null){
            // If no player is bound yet, it may need showing now. Otherwise it is restored only if
            // it was visible at pause, with autoplay off.
            this.showFlyPlayer();
        } else if(flmpShown){
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.appState.startActivityTransitionTimer();
        if(flmp != null){
            // Visibility is read before hidePlayer, because hiding would otherwise always record
            // it as not shown.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }
}
