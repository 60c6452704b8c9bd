/*
 * Runs a Facebook OAuth implicit-grant login inside a WebView and returns the resulting access
 * token to the calling activity. onCreate reads the section position, redirect URI, app id and
 * permissions from the intent extras, styles the action bar from the section or app config, clears
 * cookies and loads the Facebook dialog URL. The WebView client waits for a redirected page whose
 * URL begins with redirect_uri. It then finishes with RESULT_OK and an appToken extra, or with
 * RESULT_CANCELED, an empty appToken and an error_desc extra. onPause and onResume pair the shared
 * config's transition timer calls, and onResume reloads the config after a return from background.
 */
package com.rallalia.mobappcreator.PluginModule;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

public class FBAuthenticationActivity extends ActionBarActivity {
	@SuppressLint({ "DefaultLocale", "SdCardPath", "SetJavaScriptEnabled" })
	
	// Defining Weapp State for configuration
    private MainConfig appState;	
	private WebView webv;
    
	private JSONConfig config;
    private Drawable backgroundDraw, iconDraw, navbarDraw;
    private JSONSections section;
    private int section_pos;
    
    /**
     * error_desc starts empty in onCreate, is filled by the WebView client, and is sent back as
     * the error_desc extra when the login is cancelled.
     */
    private String appId, permissions, redirect_uri, error_desc;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saves application state to object
		appState = Utils.getAppConfig(this);
		
        // Reads the data passed to this activity
        Bundle b = getIntent().getExtras();

        // Current clicked section position
        section_pos = b.getInt("section_pos");
        // Callers must supply these extras; redirect_uri is later matched as a prefix of the
        // finished page URL.
        redirect_uri = b.getString("redirect_uri");	// Redirect URI
        appId = b.getString("appId");	// Facebook app id
        permissions = b.getString("permissions");	// Permissions
	
		// Setting the Section Config from Section position
        section = appState.getWs().getSections().get(section_pos);
        
        config = appState.getWs().getConfig();

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1)); //loads icon drawable from file

        // Loads background drawable from file
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

        // Sets the color values for the background with params from config
		Drawable bgDrawColor = new ColorDrawable( Color.parseColor( "#" + config.getBackgroundColor()));
		
		// Sets the window background color
		getWindow().setBackgroundDrawable(bgDrawColor);

		// Sets the ActionBar logo
		getSupportActionBar().setLogo(iconDraw);

		// Removes NavBar
		if(section.getHideNavBar().equals("1")){
			getSupportActionBar().hide();
		}

        // User override app config with section. Otherwise use app config
		String colorStr = "#" + section.getNavigationBarColor();
		// Only the "#" prefix remains when the section gives an empty color, so the app-wide
		// navigation bar color is used instead; e.g. section "" and config "336699" give
		// "#336699".
		if(colorStr.equals("#")) {
			colorStr = "#" + config.getNavigationBarColor();
		}
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorStr)));
        getSupportActionBar().setTitle("Facebook");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Checks for config navbar image then loads background for ActionBar
        if(!config.getAppNavBarAndroidImage().equals("")){
            // When set, this image replaces the color drawable applied just above as the action
            // bar background.
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }
        error_desc = "";
        
        webv = new WebView(this);   	// Creates new webview content
        
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every stored cookie so the Facebook dialog starts without the cookies of an
        // earlier login.
        cookieManager.removeAllCookie();
        
        webv.getSettings().setSaveFormData(false);
        webv.getSettings().setSavePassword(false);
        webv.getSettings().setJavaScriptEnabled(true);
    	setContentView(webv);
        webv.setWebViewClient(new WebViewClient() {
            // Holds the first URL started since the last reset; onPageFinished compares against it
            // to tell a redirected load from a direct one, and it is cleared only when the two
            // differ.
            String pendingUrl = null;
            
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(pendingUrl == null) {
                    pendingUrl = url;
                }
            }

            public void onPageFinished(WebView view, String url) {
                // A finished URL equal to pendingUrl does nothing and leaves pendingUrl set.
                if(!url.equals(pendingUrl)) {
                    // The page was reached through a redirect; check whether it is the OAuth redirect
                    if(url.startsWith(redirect_uri)){
                    	Intent returnIntent = new Intent();
                    	Uri uri = Uri.parse(url);
                    	// An error_description query parameter means Facebook reported a failure,
                    	// and its text becomes the cancel reason.
                    	error_desc = uri.getQueryParameter("error_description");
                    	if(error_desc == null) {
                    		// The token is passed in the URL fragment
                    		Uri fbUri = Uri.parse("http://w/?" + uri.getFragment());
                    		String fbToken = fbUri.getQueryParameter("access_token");
                    		if(fbToken != null) {
                    			returnIntent.putExtra("appToken", fbToken);
        		            	setResult(RESULT_OK, returnIntent);
        		            	// The return after the transition keeps the cancel branch below
        		            	// from also running.
        		            	finish();
                    			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    			pendingUrl = null;
                    			return;
                    		} else {
                    			error_desc = "Invalid access token";
                    		}
                    	} 
    	            	// Reached for an error_description or a missing token; the caller receives
    	            	// an empty appToken plus the reason.
    	            	returnIntent.putExtra("appToken", "");
    	            	returnIntent.putExtra("error_desc", error_desc);
    	            	setResult(RESULT_CANCELED, returnIntent);
    	            	finish();
                        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    }
                    pendingUrl = null;
                }
            }
        });
        // The scope parameter is appended only when permissions is non-null and non-empty;
        // redirect_uri and appId are inserted as given.
        webv.loadUrl("https://m.facebook.com/v2.0/dialog/oauth?redirect_uri=" + redirect_uri + "&client_id=" + appId + "&response_type=token"
                + (permissions != null && !permissions.equals("") ? "&scope=" + permissions : ""));
	    
	}
	
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the push-down animation on every back exit, including the action bar home button.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    int itemId = item.getItemId();
	    if (itemId == android.R.id.home) {
	        onBackPressed();
	    }
	    // Returns true for every item, so no menu selection is passed on.
	    return true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		// wasInBackground is read from the shared config; when set, the configuration is fetched
		// again asynchronously.
		if (appState.wasInBackground) {
			// Reloads the configuration after returning from background
			new AsyncConfRetrieve(this).execute();
		}
		// Stopping the timer here pairs with startActivityTransitionTimer in onPause, which runs
		// as this activity leaves the foreground.
		appState.stopActivityTransitionTimer();
	}
	
	public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }
}
