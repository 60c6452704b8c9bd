/*
 * Shows a single tweet within a section, built from Intent extras: the poster's names, avatar and
 * message. onCreate styles the window and action bar from MainConfig and the section, builds a
 * link-aware message view and places it in the tweet_view layout. Tapped links come back through
 * onTextLinkClick, which opens a web view or another TwitterVC. A floating media player is
 * attached when the app has a media section. onPause hides the player and onResume shows it again,
 * while the config's activity transition timer is started on pause and stopped on resume.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_56674_83124.R;

public class TweetVC extends ActionBarActivity implements TextLinkClickListener {
	private ClickableTextView messageView;

	//Global params
	int section_pos;

	//Media Player elements
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the player was visible at the last onPause; onResume shows it again only when this
	 * is true.
	 */
	private boolean flmpShown;
	
	MainConfig appState;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private Drawable navbarDraw;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Extras must be present; section_pos indexes the config's section list.
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		
		String message = b.getString("message");
		String user = b.getString("user");
		String scr_name = b.getString("scr_name");
		String image_url = b.getString("image_url");
				
		//Setup globals + layout
		appState = Utils.getAppConfig(this);
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, 
				Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		
		String title = appState.getWs().getSections().get(section_pos).getName();
		
		// An empty section color yields just "#", and then the app-wide navigation bar color is
		// used instead.
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		if(navBarColor.equals("#"))
			navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		
		String titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		String descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A non-empty nav bar image replaces the color background set above.
		if(!appState.getWs().getConfig().getAppNavBarAndroidImage().equals("")){			
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, 
					Utils.makeImageURL(appState, appState.getWs().getConfig().getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		// Created before setContentView and added to the tweet_message layout only at the end of
		// onCreate.
		messageView = new ClickableTextView(this, null);
		messageView.setOnTextLinkClickListener(this);
		messageView.gatherLinksForText(message);
		messageView.setTextColor(android.graphics.Color.BLACK);
		messageView.setLinkTextColor(android.graphics.Color.BLUE);
		messageView.setPadding(7, 7, 7, 7);
		MovementMethod m = messageView.getMovementMethod();
		
		// Links respond to taps only with LinkMovementMethod, so it is installed unless one is
		// already set or links are not clickable.
		if ((m == null || !(m instanceof LinkMovementMethod)) && (messageView.getLinksClickable())) {
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// The layout must be set before the findViewById calls here and in showFlyPlayer can find
		// the background and player views.
		setContentView(R.layout.tweet_view);
		
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);	
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
		
		//Setup Media Player
		showFlyPlayer();
				
		TextView username = (TextView) findViewById(R.id.tweet_user);
		TextView screen_name = (TextView) findViewById(R.id.tweet_scr_name);
		
		username.setTextColor(Color.parseColor(descColor));
		username.setText("@"+user);
		
		screen_name.setTextColor(Color.parseColor(titleColor));
		screen_name.setText(scr_name);
		
		RoundedImageView image = (RoundedImageView) findViewById(R.id.tweet_logo);
		image.setCornerRadius(50f);
		UrlImageViewHelper.setUrlDrawable(image, image_url, R.drawable.pixel);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.tweet_message);
		ll.addView(messageView);
	}
	
	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		//Transition to a new view on click:
		Bundle b = new Bundle();
		b.putInt("section_pos", section_pos);
		
		Intent i;
		// Strings starting with "http" open WebBrowserView as html_url; any other link text goes
		// to TwitterVC as twitter_query, and section_pos is forwarded in both cases.
		if(clickedString.startsWith("http")){
			i = new Intent(this, WebBrowserView.class);
			b.putString("html_url", clickedString);
		}
		else{
			b.putString("twitter_query", clickedString);
			i = new Intent(this, TwitterVC.class);
		}
		i.putExtras(b);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for every item, so no selection reaches the default handling.
		return true;
	}
	
    //Starts Fly player to a selected track + starts that track.
    public void startFlyPlayer(int curSong) {
    	// The player view is looked up once and kept; later calls reuse it.
    	if(flmp == null){
    		flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
    	}
		flmp.initPlayer();
		flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
	
	/**
	 * Acts only when the app has a media player section (getMpSection() is not -1) and no player
	 * is attached yet; otherwise it does nothing.
	 */
	public void showFlyPlayer() {
		//Show minified player:
		if(appState.getMpSection() != -1 && flmp == null){
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
    }
	
    @Override
	protected void onResume() {
		super.onResume();
		// After a return from the background, the config is fetched again asynchronously.
		if(appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
		// A player is created here if none exists yet; an existing one is shown again, without
		// autoplay, only if it was visible before the pause.
		if(flmp == null)
			showFlyPlayer();
		else if(flmpShown) {
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    appState.startActivityTransitionTimer();
	    
	    if(flmp != null){
	    	// Visibility is read before hidePlayer is called, so onResume can restore the state
	    	// the user left.
	    	flmpShown = flmp.isShown();
	    	flmp.hidePlayer();
	    }
	}
}
