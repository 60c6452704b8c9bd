/*
 * Shows one section's categories as a reflected cover flow carousel and opens the chosen category
 * in ModuleLauncher. onCreate reads section_id, section_pos and cat_id from the intent extras,
 * applies colours and images from the app config, and picks a layout and menu by the config's menu
 * type: "0" for tabs, "24" for a reside menu, "4" for a sliding drawer. It then builds the
 * category feed URL and starts LoadViewTask. That task fills the shared messages list from the
 * on-device object cache or, on a miss, from the feed. Only after that does it draw the carousel
 * through ViewGroupAdapter and CustomViewGroup. The back, options and onPostCreate handlers branch
 * on the same menu type, using resideMenu for "24" and toggle for "4".
 */
package com.rallalia.mobappcreator.Coverflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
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
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

public class CoverflowActivity extends ActionBarActivity implements IResideMenuCallback {

    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    private ObjectCache oc;
    /**
     * Stays null until LoadViewTask's background step fills it; the adapter and the click handler
     * both index into it by carousel position.
     */
    private List<Message> messages;
    private String section_id;
    private int section_pos;
    private String progress_text;
    private String cat_id;
    private ProgressDialog progressDialog;
    private String feedURL;

    private Drawable iconDraw;
    private Drawable navbarDraw;
    private Drawable backgroundDraw;
    private FlyMediaPlayerView flmp;
    /**
     * Records at pause whether the player view was visible, so onResume brings it back only in
     * that case.
     */
    private boolean flmpShown;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private ResideMenu resideMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // The extras must be present, since b is used without a null check; section_pos selects
        // the section from the config's list.
        section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = Utils.getAppConfig(this);

        config = appState.getWs().getConfig();

        section = appState.getWs().getSections().get(section_pos);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos, 1);
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        // The window gets the config background colour, and main_view below gets the section's own
        // background image on top of it.
        getWindow().setBackgroundDrawable(bgDrawColor);

        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        int thumbWidth = Utils.getRelativeWidth(appState, 140);
        int imageWidth = Utils.getRelativeWidth(appState, 420);

        // Thumb and image widths are passed as 140 and 420 through Utils.getRelativeWidth, and
        // latitude and longitude are sent as fixed zeros.
        String params = "?m=getCategories&secID="+ section_id +"&lat=0.000000&lng=0.000000&catID="+ cat_id +"&hash="+appState.getHash()+"&token="+config.getToken()+"&user="+appState.getUser_2()+"&imageWidth="+ imageWidth +"&thumbWidth="+thumbWidth;
        feedURL = "https://admin.builder-platform.example/api/v3/" + params;

        progress_text = section.getWaitingMessage();

        // add navbar vars
        String title = section.getName();
        String navBarColor = "#"+section.getNavigationBarColor();
        // An empty section colour leaves just "#", so the app-wide colour is used instead: section
        // "" with config "1A2B3C" gives "#1A2B3C".
        if (navBarColor.equals("#")) {
            navBarColor = "#"+ config.getNavigationBarColor();
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A non-empty navigation bar image replaces the colour background set just above.
        if (!config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        // init view based on menu type
        if (config.getMenuType().equals("0")) {
            // Menu type "0" uses the tab layout and builds its TabMenu with the current section
            // position.
            setContentView(R.layout.coverflow_tab);

            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

            TabMenu tbm = new TabMenu(this, appState, mTabHost);

            tbm.setupViews(section_pos);
        } else {
            // Every other menu type uses the plain coverflow layout; only "24" and "4" add a menu
            // to it.
            setContentView(R.layout.coverflow);
            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                if (config.getMenuType().equals("24")) {   //Menu ResideMenu
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();

                    resideMenu.attachToActivity(this);

                    rsm.setupMenu(Utils.getMenuItems(appState));

                    rsm.setMenuClickCallback(this);

                    // Left-edge swipes are turned off, so the menu opens through the home button
                    // handled in onOptionsItemSelected.
                    resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
                } else {   //Menu SlidingMenu
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this);
                    // The drawer toggle is kept for onOptionsItemSelected and onPostCreate, which
                    // use it only for menu type "4".
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);

        // Set backgroundDraw image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        showFlyPlayer();

        // The carousel is not drawn here; the task draws it once messages is loaded.
        new LoadViewTask().execute();

    }

    /**
     * Must run after messages is filled, which is why only LoadViewTask.onPostExecute calls it.
     */
    private void drawCoverflow() {
        FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);

        // Unselected covers are dimmed, desaturated and shrunk slightly, and each is tilted by at
        // most 25 degrees.
        fancyCoverFlow.setReflectionEnabled(true);
        fancyCoverFlow.setReflectionRatio(0.275f);
        fancyCoverFlow.setReflectionGap(0);
        fancyCoverFlow.setUnselectedAlpha(0.4f);
        fancyCoverFlow.setUnselectedSaturation(0.4f);
        fancyCoverFlow.setUnselectedScale(0.98f);
        fancyCoverFlow.setMaxRotation(25);
        fancyCoverFlow.setScaleDownGravity(0.5f);
        fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String has_more_cats = "";

                String title = messages.get(position).getTitle();
                String cid = messages.get(position).getGuid();

                // A null link is passed on as an empty has_more_cats string, so the launched
                // screen always gets the extra.
                if (messages.get(position).getLink() != null) {
                    has_more_cats = messages.get(position).getLink();
                }

                Bundle b = new Bundle();
                b.putString("title", title);
                b.putString("cat_id", cid);
                b.putString("has_more_cats", has_more_cats);
                b.putInt("section_pos", section_pos);
                b.putString("section_id", section_id);

                // The chosen category's guid goes out as cat_id, alongside the current section, so
                // ModuleLauncher can open the next level.
                Intent i = new Intent(view.getContext(), ModuleLauncher.class);
                i.putExtras(b);
                view.getContext().startActivity(i);

            }
        });
        fancyCoverFlow.setAdapter(new ViewGroupAdapter(appState, messages));
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // A "RadioVC" section is played in place through the fly player from its first song; any
        // other section replaces this screen.
        if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
            appState.setMpSection(itemId);
            startFlyPlayer(0);
        } else {
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            // CLEAR_TOP, the zero transition and finish() together swap screens without animation
            // and without leaving this one on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        }
    }

    /**
     * The player view is looked up lazily, but it is re-initialised on every call and forced to
     * play from curSong.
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

    public void showFlyPlayer() {
        // The minified player is shown only when a player section has been set (not -1) and the
        // view is not yet bound; startFlyPlayer binds it otherwise.
        if (appState.getMpSection() != -1) {
            if (flmp == null) {
                flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
                flmp.initPlayer();
                flmp.showMinifiedPlayer();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // With the reside menu open, Back closes it instead of leaving the screen.
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In drawer mode the toggle handles the home button first; if it consumes the event,
        // nothing below runs.
        if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home)
        {
            if (config.getMenuType().equals("24")) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            } else {
                onBackPressed();
            }
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (config.getMenuType().equals("4")) {
            // Syncs the drawer indicator after the activity state is restored, as the drawer
            // toggle requires.
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a return from the background the app config is fetched again asynchronously.
        if (appState.wasInBackground) {
            (new AsyncConfRetrieve(this)).execute();
        }
        // Pairs with the timer started in onPause.
        appState.stopActivityTransitionTimer();

        // An unbound player may still need showing; a bound one is shown again only if it was
        // visible at pause, and without autoplay.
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
            // The visibility is captured before hiding, since hidePlayer would make isShown false.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close the waiting dialog with its screen, even while the feed is still loading
        progressDialog.dismiss();
    }

    /**
     * One carousel cell: the cover image above a centred title in the config's title font colour.
     */
    private class CustomViewGroup extends LinearLayout {
        private ImageView imageView;
        private TextView textView;
        private int position;
        private String titleColor;

        private CustomViewGroup(Context context) {
            super(context);
            super.setOrientation(LinearLayout.VERTICAL);

            titleColor = "#"+config.getTitleFontColor();

            this.imageView = new ImageView(context);
            this.textView = new TextView(context);

            // Covers use 420 by 420 passed through the relative width and height helpers, pushed
            // down by a relative top margin of 200.
            LayoutParams layoutParams = new LayoutParams(Utils.getRelativeWidth(appState, 420), Utils.getRelativeHeight(appState, 420));
            layoutParams.setMargins(0, Utils.getRelativeHeight(appState, 200), 0, 0);
            this.imageView.setLayoutParams(layoutParams);

            LayoutParams textLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRelativeHeight(appState, 60));
            this.textView.setLayoutParams(textLayoutParams);
            this.textView.setGravity(Gravity.CENTER);
            this.textView.setTextColor(Color.parseColor(titleColor));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            addView(this.imageView);
            addView(this.textView);
        }

        private ImageView getImageView() {
            return imageView;
        }

        private void setPosition(int position) {
            this.position = position;
        }

        private TextView getTextView() {
            return textView;
        }
    }

    private class ViewGroupAdapter extends FancyCoverFlowAdapter {

        private MainConfig appState;
        private List<Message> messages;

        public ViewGroupAdapter(MainConfig appState, List<Message> messages) {
            this.messages = messages;
            this.appState  = appState;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public String getItem(int i) {
            // The item is the message's media URL, which getCoverFlowItem loads into the cover
            // image.
            return messages.get(i).getMediaContent();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
            // A new cell is built on each call, and reuseableView is not used.
            CustomViewGroup customViewGroup = new CustomViewGroup(viewGroup.getContext());
            customViewGroup.setLayoutParams(new FancyCoverFlow.LayoutParams(Utils.getRelativeWidth(appState, 620), Utils.getRelativeHeight(appState, 920)));

            // The pixel drawable shows until the URL image is ready.
            UrlImageViewHelper.setUrlDrawable(customViewGroup.getImageView(), getItem(i), R.drawable.pixel);

            customViewGroup.getTextView().setText(messages.get(i).getTitle());
            customViewGroup.getTextView().setTextSize(20);
            customViewGroup.setPosition(i);

            return customViewGroup;
        }
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute()
        {
            // The dialog is cancelable, which only closes the dialog; the task keeps running.
            progressDialog = new ProgressDialog(CoverflowActivity.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Locks on the task instance itself.
            synchronized (this) {
                try {
                    // The cache key combines section position and category, e.g. section_pos 2
                    // with cat_id "7" gives "cat_section_2_cat_id_7".
                    messages = (List<Message>) oc.readObject(getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }

                // A cache miss or a read error both leave messages null, so the feed is fetched
                // over the network and its result is written back under the same key.
                if (messages == null) {
                    messages = Utils.loadFeed(feedURL);
                    try {
                        oc.writeObject(getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id, messages);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Preloads each cover image into UrlImageViewHelper's cache in the background, so
                // the later setUrlDrawable calls can be served from it.
                for (Message msg : messages) {
                    UrlImageViewHelper.loadUrlDrawable(CoverflowActivity.this, msg.getMediaContent());
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result still draws an empty carousel after the toast.
            if (messages.size() <= 0) {
                Toast.makeText(CoverflowActivity.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
            }

            drawCoverflow();

            // The dialog is dismissed only after the carousel has been drawn.
            progressDialog.dismiss();
        }
    }
}
