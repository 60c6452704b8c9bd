/*
 * Shows a web page, passed in the launching intent as "html_url", inside a screen styled from the
 * app's shared configuration: window color, navigation bar color or image, an optional tab menu,
 * and the background of the chosen section. Once each page finishes loading, injected JavaScript
 * hides the page's header, footer and version links, and the loading dialog is dismissed. The Back
 * key steps through web history before leaving the activity. A floating media player is shown in
 * small form when the configuration has a media section; it is hidden on pause and shown again on
 * resume only if it was visible. itemAvailable separately asks a remote items API whether a given
 * item can be bought.
 */
package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BuyWebView extends ActionBarActivity {

	/**
	 * Shown at the start of onCreate and dismissed from onPageFinished, so it stays up until the
	 * first page has loaded.
	 */
	private ProgressDialog progressDialog;
	private MainConfig appState;
	private FlyMediaPlayerView flmp;
	/**
	 * Records whether the player was visible when the activity last paused; onResume uses it to
	 * decide whether to show the player again.
	 */
	private boolean flmpShown;
	private Drawable iconDraw, backgroundDraw, navbarDraw;
	private WebView wv;
	private JSONConfig config;
	private JSONSections section;
	/**
	 * Index into the configured sections list; it selects the title, bar color and background, and
	 * is also passed to the tab menu.
	 */
	private int section_pos;
	private String mlID;


	/**
	 * Returns true for every item, not only home, so no item reaches the superclass; only home
	 * triggers back navigation.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			 onBackPressed();

			return true;
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = Utils.getAppConfig(this) ;
		progressDialog = ProgressDialog.show(this, "", "Loading...", true);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras, because getExtras is read without a null check.
		final String url = extras.getString("html_url");
		section_pos = extras.getInt("section_pos");
		mlID = extras.getString("MLID");
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);

		iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(), appState, section_pos);

		Drawable backDraw = new ColorDrawable(Color.parseColor("#"+ config.getBackgroundColor()));
		this.getWindow().setBackgroundDrawable(backDraw);

		/*NAVBAR*/
		this.getSupportActionBar().setLogo(iconDraw);
		String title = section.getName() ;
		String color = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#", which is the signal to use the app-wide bar
		// color instead.
		if(color.equals("#")){
			//inherit config color
			color = "#" + config.getNavigationBarColor();
		}
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
		this.getSupportActionBar().setTitle(title) ;
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// When a bar image is configured, it replaces the color drawable set just above.
		if(!config.getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState,  Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			this.getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		// Menu type "0" selects the layout that contains a TabHost; any other value uses the plain
		// layout. Both layouts are searched below for main_view, webview and fly_player_view.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.buy_web_view_tab);
			// load tab menu
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.buy_web_view);
		}

		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		// View.setBackground only exists from API 16, so older devices use the deprecated setter.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}

		// This must run after setContentView, because it looks up the player view in the inflated
		// layout.
		showFlyPlayer();
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				// hide the store's header, footer and classic-version link
				wv.loadUrl("javascript:(function() { " +
						"document.getElementsByClassName('ch-header')[0].style.display = 'none';" +
						"document.getElementsByClassName('contentMobile')[0].style.marginTop = '20px' ;" +
						"document.getElementsByClassName('ch-footer')[0].style.display = 'none';" +
						"document.getElementsByClassName('footer-mobile')[0].style.display = 'none';" +
						"document.getElementsByClassName('link-version-clasica')[0].style.display = 'none' ;" +
						"})()");
				// Each later page load calls dismiss again on a dialog that is already closed.
				progressDialog.dismiss();
			}

		});
		wv.loadUrl(url);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back moves through web history first; only when there is no history does the activity
		// handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Finds the view lazily if needed, then initialises it before forcing play and choosing the
	 * song index, and only then toggles the player.
	 */
	public void startFlyPlayer(int curSong) {
		if(flmp == null){
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}

		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer(){
		// A media section of -1 means there is none; the null check stops the player from being
		// set up twice.
		if((appState.getMpSection() != -1) && (flmp == null)){
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}


	protected void onResume() {
		super.onResume();
		if(appState.wasInBackground){
			AsyncConfRetrieve mt = new AsyncConfRetrieve(this);
			mt.execute();
		}
		// Stops the timer that onPause started, so moving between activities is not counted as
		// going to the background.
		appState.stopActivityTransitionTimer();
		if(flmp == null){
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
			// The visibility is saved before hidePlayer, which would otherwise make isShown report
			// false.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}


	/**
	 * Blocks the calling thread on network I/O. It returns true only when the item's status is
	 * "active" and available_quantity is above 0; a non-200 reply, an exception or an unparsable
	 * body gives false. For example, "active" with quantity 0 gives false.
	 */
	public boolean itemAvailable(String MLID){

		String responseBody = null;
		JSONObject jsonObject = null;
		boolean ret = false;
		String action =  "items/";
    /*----------------------MAKE CALL TO API------------------------------*/
		action = action + MLID;
		String urlString = "https://api.mercadolibre.com/" + action;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();

			// Connect and read each time out after 10 seconds.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
				responseBody = "";
				String line;

				while ((line = br.readLine()) != null) {
					// Lines are joined without separators, so line breaks are dropped; the JSON
					// still parses.
					responseBody = responseBody + line;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}


		JSONParser parser = new JSONParser();
		if (responseBody == null) {
			ret = false;
		} else {
			try {
				jsonObject = (JSONObject) parser.parse(responseBody);
			} catch (Exception e) {
			}

			// Parse errors are swallowed above, so a null object here means the body was not valid
			// JSON.
			if (jsonObject == null) {
				return false;
			}

			String status = jsonObject.get("status").toString();
			int availableQuantity = Integer.parseInt(jsonObject.get("available_quantity").toString());

			if (status.equals("active") && availableQuantity > 0) {
				ret = true;
			}
		}
		return ret;
	}
}
