/*
 * Opens a web page in a full-screen WebView, styled from the app config: the app icon as the logo,
 * the window background colour, and an action bar colour or image. A progress dialog stays up
 * until a page finishes loading. The back key and the up arrow step back through the page history
 * before leaving. onResume and onPause bracket the activity with the app's transition timer, and
 * the config is fetched again when the app was in the background.
 */
package com.rallalia.mobappcreator;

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

/**
 * In-app browser for the link in extra "html_url" (header, footer and menu links,
 * navigate.push pages, links in tweets). The optional extra "section_pos" gives the
 * navigation bar colour of the section it was opened from.
 */
public class WebBrowserView extends ActionBarActivity {

	private ProgressDialog progressDialog;
	private MainConfig appState;
	private JSONConfig config;
	private Drawable iconDraw, navbarDraw;
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("html_url");
		// -1 means no section was given; the app-wide colour is then used.
		int section_pos = extras.getInt("section_pos", -1);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor())));

		// The section's colour is tried first, and the app colour is the fallback. For example,
		// section "" gives "#", so config "FF0000" gives "#FF0000"; section "336699" gives
		// "#336699".
		String navBarColor = "#";
		if (section_pos != -1)
			navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		if (navBarColor.equals("#"))
			navBarColor = "#" + config.getNavigationBarColor();
		getSupportActionBar().setLogo(iconDraw);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A configured bar image replaces the colour background set just above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		wv = new WebView(this);
		setContentView(wv);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setJavaScriptEnabled(true);
		// The dialog is indeterminate and cancelable, so the user can dismiss it before the page
		// loads.
		progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}
		});
		wv.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up acts like back, and every item is reported as handled.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the page history first
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasInBackground is read before the timer is stopped. When it is set, the config is
		// fetched again in the background.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it does not outlive the activity's window.
		progressDialog.dismiss();
		super.onDestroy();
	}
}
