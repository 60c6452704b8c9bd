/*
 * Shows a screen with a camera button and a gallery button for one app section, chosen by the
 * "section_pos" extra, and passes the chosen picture on to PhotoComposerImageActivity. onCreate
 * builds the window from the app config: action bar color, icon and image, background, and one of
 * three menus picked by the menu type string ("0" tabs, "4" side drawer, "24" reside menu). The
 * menu type is checked again in the back, options, touch and post-create handlers, because each
 * menu object exists only for its own type. The camera writes to a file whose path is held in the
 * static App holder, and that path is saved with the instance state. onPause and onResume hide and
 * restore the floating media player and pair the app's transition timer calls.
 */
package com.rallalia.mobappcreator.PhotoComposerModule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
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
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.File;
import java.util.UUID;

/**
 * Passed as the click callback to both the reside menu and the side drawer, so menu picks arrive
 * in onSideNavigationItemClick.
 */
public class PhotoComposerActivity extends ActionBarActivity implements IResideMenuCallback{

    private ImageButton openCamera, openGalery;

    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    /**
     * Index into the config's section list; it is also passed to the menus and forwarded to the
     * next activity.
     */
    private int section_pos;
    /**
     * Found lazily by ID; it stays null until a media section is playing or the player is started
     * from the menu.
     */
    private FlyMediaPlayerView flmp;
    /**
     * Whether the player was visible at the last onPause, so onResume shows it again only in that
     * case.
     */
    private boolean flmpShown;
    /**
     * Set only for menu type "4"; onOptionsItemSelected and onPostCreate use it only after
     * checking for that type.
     */
    private ActionBarDrawerToggle toggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Set only for menu type "24"; every use is guarded by that type check.
     */
    private ResideMenu resideMenu;

    private Drawable backgroundDraw, navbarDraw, iconDraw;

    /**
     * Request codes that tell camera results apart from gallery results in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 9292;
    static final int PICK_IMAGE = 868;
    String mCurrentPhotoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when the key is absent, so a launch without "section_pos" opens
        // the first section.
        section_pos = getIntent().getExtras().getInt("section_pos");
        if (savedInstanceState != null) {
            // the process may have ended while the camera was open
            App._file = (File) savedInstanceState.getSerializable("photo_file");
        }

        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState, config.getIcon(), 0, -1));

        String title = section.getName();
        // An empty section color leaves just "#", which falls back to the app-wide color; for
        // example "" with app color "FF0000" gives "#FF0000".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")) {
            navBarColor = "#" + config.getNavigationBarColor();
        }

        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        // The window gets the plain app color, and main_view's background drawable is drawn on top
        // of it later.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        getSupportActionBar().setLogo(iconDraw);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A non-empty image replaces the solid action bar color set just above.
        if(!config.getAppNavBarAndroidImage().equals("")){
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        /*
         *  Set the content view - Tabs: 0, Sides: 4, Reside Menu: 24
         */

        if (config.getMenuType().equals("0")) {
            setContentView(R.layout.photo_composer_view_tab);

            // tab bar layout

            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);

        } else {
            // Menu types other than "0", "4" and "24" also get this layout, but with no menu
            // attached.
            setContentView(R.layout.photo_composer_view);

            if(config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                if (config.getMenuType().equals("24")) {
                    // reside menu

                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    rsm.setMenuClickCallback(this);

                } else {
                    // side menu
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this);
                    // The drawer toggle is kept for home-button handling and for syncState in
                    // onPostCreate.
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // View.setBackground exists from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        // These calls must follow setContentView because they look up views, and initListener
        // needs the buttons from initViews. CreateDirectoryForPictures sets App._dir before any
        // camera click builds a file inside it.
        showFlyPlayer();
        initViews();
        initListener();
        CreateDirectoryForPictures();
        // Drops any bitmap left in the static holder when this screen opens.
        if(App.bitmap!=null){
            App.bitmap = null;
        }
        new AsyncEventRegister(this, "sectionID", section.getSectionID()).execute();
    }

    public void initViews(){

        openCamera = (ImageButton)findViewById(R.id.cameraBtn);
        openGalery = (ImageButton)findViewById(R.id.galleryBtn);
    }

    public void initListener(){

        openCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Releases newer than API 22 use takeAPicture with the secure capture intent;
                // older ones use the plain capture intent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    takeAPicture();
                } else {
                    takeAPictureBelowLollipop();
                }
            }
        });

        openGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectPicture();
            }
        });
    }

    private void takeAPicture() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
        // A random UUID gives each shot its own name. EXTRA_OUTPUT makes the camera write to this
        // file, so onActivityResult reads the path from App._file and not from the returned
        // intent.
        App._file = new File(App._dir, String.format("myPhoto_%s.jpg", UUID.randomUUID()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(App._file));
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void takeAPictureBelowLollipop() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        App._file = new File(App._dir, String.format("myPhoto_%s.jpg", UUID.randomUUID()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(App._file));
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void CreateDirectoryForPictures() {

        // Uses a subfolder of the shared public Pictures directory; mkdirs also creates missing
        // parents, and its result is not checked.
        App._dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobAppCreator_PhotoEditor");

        if (!App._dir.exists()) {
            App._dir.mkdirs();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bundle extras = new Bundle();
        boolean callImageActivity = false;

        // After a successful shot, a media-scan broadcast adds the new file to the gallery.
        // App._file must still hold the path set before the launch, or the one restored in
        // onCreate.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(App._file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            extras.putString("image", App._file.getPath());

            callImageActivity = true;
        } else if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
            Uri _uri = data.getData();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(_uri, filePathColumn, null, null, null);
            cursor.moveToFirst();

            String imageFilePath = cursor.getString(0);

            cursor.close();

            extras.putString("image", imageFilePath);

            callImageActivity = true;
        }

        // section_pos is always added, but nothing starts unless an image path was found;
        // cancelled results and other request codes do nothing.
        extras.putInt("section_pos", section_pos);

        if (callImageActivity) {
            Intent i = new Intent(this, PhotoComposerImageActivity.class);
            i.putExtras(extras);
            startActivity(i);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file across process death; onCreate reads it back under the
        // same key.
        outState.putSerializable("photo_file", App._file);
    }

    private void selectPicture() {

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, PICK_IMAGE);
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // Picking a "RadioVC" section plays it in this screen's floating player from song 0. Any
        // other section opens through ModuleLauncher with CLEAR_TOP and no animation, and this
        // activity finishes.
        if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {
            Intent intent = new Intent(PhotoComposerActivity.this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            PhotoComposerActivity.this.overridePendingTransition(0, 0);

            finish();
        }
    }

    public void startFlyPlayer(int curSong){
        if (flmp == null) {
            flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
        }

        // The player is initialised, forced to play and moved to the song before togglePlayer, so
        // the toggle starts playback at that index.
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer(){
        // The minified player is shown only when some media section is selected (not -1) and the
        // player has not been set up yet.
        if ((appState.getMpSection() != -1) && (flmp == null)) {
            flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // With the reside menu, Back first closes an open menu; otherwise it leaves the screen as
        // usual.
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For menu type "4" the drawer toggle gets the click first, and only items it does not
        // handle reach the switch. The method returns true for every item.
        if (!config.getMenuType().equals("4") || !toggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()){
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With the reside menu, every touch goes through it so it can handle swipes.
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
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the background reloads the config. The transition timer is stopped here
        // and started again in onPause.
        if (appState.wasInBackground){
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();

        // If no player exists yet, one may be needed now that a media section is set. Otherwise
        // the player is shown again without auto-play, but only if it was visible at pause.
        if(flmp==null){
            showFlyPlayer();
        } else if(flmpShown){
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();

        if(flmp!=null){
            // Visibility is recorded before hiding, because after hidePlayer the player is no
            // longer shown.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    /**
     * Static holder: these values live as long as the process, not one activity instance, which is
     * why _file is saved in onSaveInstanceState.
     */
    public static class App {
        public static File _file;
        public static File _dir;
        public static Bitmap bitmap;
    }
}
