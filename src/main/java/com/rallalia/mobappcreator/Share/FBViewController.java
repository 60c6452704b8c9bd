/*
 * Shows the user's Facebook friends for one configured section, lets the user pick some, and sends
 * them an invitation through the Facebook requests dialog. onCreate styles the action bar from the
 * section and app config and builds a tab, drawer or reside menu from the menu type. It then
 * either loads the friends list at once or sets a flag so onSessionStateChanged loads it when the
 * session opens. addUser and removeUser keep the selection and the bottom button's label in step,
 * and tapping the button sends the invitation to everyone selected. The floating media player is
 * restored on resume and hidden on pause.
 */
package com.rallalia.mobappcreator.Share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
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
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FBViewController extends ActionBarActivity implements IResideMenuCallback {
	private MainConfig appState;
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the floating player was visible at the last onPause, so onResume can show it again.
	 */
	private boolean flmpShown;
	private ResideMenu resideMenu;
	/**
	 * Set when onCreate finds no open session; the first opened state clears it and loads the
	 * friends once.
	 */
	boolean pickFriendsWhenSessionOpened;	
	private UiLifecycleHelper lifecycleHelper;
	/**
	 * Selected friend ids and display names, kept as parallel lists in selection order.
	 */
	private ArrayList<String> ids, names;
	private TextView myButton;
	/**
	 * Same ids as `ids`, used for fast membership checks and to reject duplicates in addUser.
	 */
	private HashSet<String> selectedIds;
    private ListView lv;
    private ProgressDialog progressDialog;
    
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private Drawable backgroundDraw, iconDraw, navbarDraw;
    private int section_pos;
    
	// JSON files
	private JSONConfig config;
	private JSONSections section;
	String progress_text;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index of this screen's section in the configured section list; it also picks the
        // background and highlights the menu entry.
        section_pos = getIntent().getExtras().getInt("section_pos");
		
        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);
        
        // get the right UI Image Views to show
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        getWindow().setBackgroundDrawable(backgroundDraw);
        getSupportActionBar().setLogo(iconDraw);

        progress_text = section.getWaitingMessage();
        String title = section.getName();
        // An empty section colour gives just "#", which the next check catches; for example ""
        // falls back to "#" plus the app-wide colour, while "3366FF" becomes "#3366FF".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#"))
        	navBarColor = "#" + config.getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A configured navigation bar image replaces the colour set just above.
        if (!config.getAppNavBarAndroidImage().equals("")) {
        	navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
        	getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }
        
        // Menu type "0" uses the tab layout; other types use the plain layout, with "24" adding a
        // reside menu and "4" adding a side drawer.
        if (config.getMenuType().equals("0")) {
        	setContentView(R.layout.fb_login_fragment_activity_tab);
    		TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
    		TabMenu tbm = new TabMenu(this, appState, mTabHost);
    		tbm.setupViews(section_pos);
        } else {
        	setContentView(R.layout.fb_login_fragment_activity);
	        if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
	        	if (config.getMenuType().equals("24")) {
	        		getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
	        		InitResideMenu rsm = new InitResideMenu(FBViewController.this, section_pos); 
	        		resideMenu = rsm.getResideMenu();
	        		resideMenu.attachToActivity(FBViewController.this);
	        		rsm.setupMenu(Utils.getMenuItems(appState));
	        		rsm.setMenuClickCallback(FBViewController.this);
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
		showFlyPlayer();

        myButton = (TextView) findViewById(R.id.bottom_title);
        myButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Joins the selected ids with a comma after each one, so ids "1" and "2" give
        		// "1,2,".
        		StringBuffer userIDS = new StringBuffer();
        		for (String userID : ids)
        			userIDS.append(userID + ",");
        		sendRequestDialog(userIDS.toString());
        	}
        });
        
        selectedIds = new HashSet<String>();
        ids = new ArrayList<String>();
    	names = new ArrayList<String>();
    	
    	lv = (ListView) findViewById(R.id.iconContainer);
    	lv.setDivider(null);
    	lv.setDividerHeight(2);

        // The helper reports session changes to the same handler as ensureOpenSession, so either
        // path can start the pending friends load.
        lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChanged(session, state, exception);
            }
        });
        // Must run before ensureOpenSession so the helper is tracking the session when the open is
        // started.
        lifecycleHelper.onCreate(savedInstanceState);

        if (ensureOpenSession()) {
        	getFriendsList();
        } else {
        	pickFriendsWhenSessionOpened = true;  	
        }
        
    }
	
	/**
	 * Returns true only when a session is already open; otherwise it starts opening one, with the
	 * login UI allowed, and returns false so the caller waits for the callback.
	 */
	private boolean ensureOpenSession() {
	    if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
	    	Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
	                onSessionStateChanged(session, state, exception);
	            }
	        });
	        return false;
	    }
	    return true;
	}
	
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // Clearing the flag first stops later state changes, such as token refreshes, from
        // reloading the list.
        if (pickFriendsWhenSessionOpened && state.isOpened()) {
            pickFriendsWhenSessionOpened = false;
            getFriendsList();
        }
	}
	
	/**
	 * Shows a progress dialog, then runs the friends Graph request on a background connection with
	 * caching turned off. On success the list gets an FBFriendsAdapter for the users; on error a
	 * toast is shown. Either way the dialog is dismissed.
	 */
	private void getFriendsList() {
		progressDialog = new ProgressDialog(FBViewController.this);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		
	    Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
	         @Override
	         public void onCompleted(List<GraphUser> users, Response response) {
        		 if (response.getError() == null) {
        			 lv.setAdapter(new FBFriendsAdapter(FBViewController.this, appState, users));
        		 } else Toast.makeText(getApplicationContext(), "Hubo un error obteniendo la lista de Amigos de Facebook", Toast.LENGTH_SHORT).show();
        		 progressDialog.dismiss();
	         }
	    });

	    HttpURLConnection connection = Request.toHttpConnection(request);
	    connection.setUseCaches(false);
	    RequestBatch rb = new RequestBatch(request);
	    Request.executeConnectionAsync(connection, rb);
	}
	
	
	/**
	 * Opens the requests dialog with the section's mail body as the message and userId as the "to"
	 * recipients. Cancelling or failing does nothing, and a toast appears only when the result
	 * carries a request id.
	 */
	public void sendRequestDialog(String userId) {
		Bundle params = new Bundle();
        params.putString("message", section.getMailBody());
        params.putString("to", userId);

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FBViewController.this, Session.getActiveSession(), params))
        		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
        		@Override
        		public void onComplete(Bundle values, FacebookException error) {
        			if (error != null) {
        				if (error instanceof FacebookOperationCanceledException) {
                        	// User clicked the Cancel button
        				} 
        			} else {
        				final String requestId = values.getString("request");
        				if (requestId != null) {
        					Toast.makeText(getApplicationContext(), getResources().getString(R.string.invitation_sent), Toast.LENGTH_SHORT).show();
        				}
        			}   
        		}
        	 })
        	 .build();
        requestsDialog.show();
	}
	
	/**
	 * Ignores an id that is already selected. The label names the newest pick: one pick gives
	 * invite_to with that name, two give invite_more with the name, 1 and "", and five give the
	 * name, 4 and "s".
	 */
	public void addUser(String userID, String name) {
		Resources r = this.getResources();
		if (selectedIds.add(userID)) {
			ids.add(userID);
			names.add(name);
			if (ids.size() == 1) {
				myButton.setText(String.format(r.getString(R.string.invite_to), name));
			} else if (ids.size() == 2) {
				myButton.setText(String.format(r.getString(R.string.invite_more), name, 1, ""));
			} else if (ids.size() > 2) {
				myButton.setText(String.format(r.getString(R.string.invite_more), name, ids.size()-1, "s"));
			}
		}
	}
	
	public boolean userExists(String userID) {
		return selectedIds.contains(userID);
	}

	/**
	 * Removes the id and the first equal name, then rebuilds the label from the first remaining
	 * name with the same count rules as addUser, or shows the empty prompt when nothing is left.
	 */
	public void removeUser(String userID, String name) {
		Resources r = this.getResources();
		ids.remove(userID);
		names.remove(name);
		selectedIds.remove(userID);
		if (ids.size() == 0) {
			myButton.setText(r.getString(R.string.select_friends_to_invite));
		} else if (ids.size() == 1) {
			myButton.setText(String.format(r.getString(R.string.invite_to), names.get(0)));
		} else if (ids.size() == 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), names.get(0), 1, ""));
		} else if (ids.size() > 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), names.get(0), ids.size()-1, "s"));
		}
	}
	
	@Override		
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the login activity's result to the active session so an open started by
		// ensureOpenSession can finish.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onSideNavigationItemClick(int position) {
		// Radio sections play in the floating player on this screen; any other section opens
		// through ModuleLauncher with no animation and closes this activity.
		if (appState.getWs().getSections().get(position).getType().equals("RadioVC")) {
			appState.setMpSection(position);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", position);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	/**
	 * Looks up the player view only once, then starts playback from song index curSong.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// Only runs when a radio section has been chosen (-1 means none) and the player has not
		// been set up yet, and shows it in its minified form.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
	public void onBackPressed() {
	    // With the reside menu, Back closes an open menu before leaving the screen.
	    if (config.getMenuType().equals("24")) {
	    	if (resideMenu.isOpened())
	    		resideMenu.closeMenu();
	    	else
	    		super.onBackPressed();
	    } else
	    	super.onBackPressed();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        switch(item.getItemId()) {
        case android.R.id.home:
        	if (config.getMenuType().equals("24")) {
        		resideMenu.openMenu(0);
        	} else 
        		onBackPressed();
        	break;
        }

        return true;
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In reside mode every touch goes through the reside menu so it can track swipes.
		if (config.getMenuType().equals("24"))
			return resideMenu.dispatchTouchEvent(ev);
		else return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Brings the drawer toggle's icon in line with the drawer's restored open or closed state.
	    if (config.getMenuType().equals("4"))
	    	toggle.syncState();
	}

	@Override
	protected void onResume() {
        super.onResume();
		AppEventsLogger.activateApp(this);
		// After a return from the background, the app config is fetched again asynchronously.
		if (appState.wasInBackground) {
	        new AsyncConfRetrieve(this).execute();
	    } 
        appState.stopActivityTransitionTimer();
        // If no player exists yet, one may be shown now; otherwise it is shown again without
        // autoplay only if it was visible before the pause.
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
		// Starts the timer that tells onResume whether the app went to the background or only
		// moved between its own activities.
		appState.startActivityTransitionTimer();
		if (flmp != null) {
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

}
