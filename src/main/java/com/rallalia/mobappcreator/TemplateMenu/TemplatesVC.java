/*
 * Activity where the user browses template previews and picks one, returning its token to the
 * caller. onCreate prepares the getTemplates request, the layout and the select button, then
 * starts LoadViewTask. The task reads the templates from the object cache, falling back to the web
 * service and caching the result. onPostExecute then builds the pager and circle indicator on the
 * UI thread. The select button returns RESULT_OK with the token of the page showing and finishes.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.google.gson.Gson;
import com.mobappcreator.app_56674_83124.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TemplatesVC extends FragmentActivity
{
	private ImageFragmentAdapter mAdapter;
	private ViewPager mPager;
    private WebService webService;
	private MainConfig appState; // Global state of the application
    /**
     * Query parameters for the getTemplates call, built from the user and hash in appState.
     */
    private Map<String, String> params;
    private TemplateWS tWS;
    private ObjectCache oc;
    private ProgressBar progressBar;
    
	@Override
	public void onCreate(Bundle savedInstanceState)	
	{
		super.onCreate(savedInstanceState);
		// Request window feature
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		oc=new ObjectCache();

		appState = Utils.getAppConfig(this);
		
		//Prepare WS parameters
		webService = new WebService("https://admin.builder-service.example/api/v3/");
		params = new HashMap<String,String>();
		params.put("m", "getTemplates");
		params.put("user", appState.getUser_2());
		params.put("hash", appState.getHash());
		
		//Load the main view
		setContentView(R.layout.templates_view);
		
		//Progress bar shown while a template image loads
		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		
		Button btnSelect=(Button) findViewById(R.id.select_btn);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mPager stays null until templates load, and for good if loading fails.
				if(mPager==null)
					return; // no templates loaded (yet)
				Intent returnIntent = new Intent();
				// The pager index is also the index into the template list, since the adapter maps
				// them one to one.
				returnIntent.putExtra("token",tWS.getTemplates().get(mPager.getCurrentItem()).getToken());
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		
		new LoadViewTask().execute();		
	}
	
	private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
		@Override
        protected void onPreExecute() {
        }
    
		// Hacemos las operaciones en segundo plano
        protected Void doInBackground(Void... parms) 
        {
            synchronized(this)
            {
				//Try to obtain the templates from cache
				try {
					// A cached copy wins, so once templates are cached, later openings skip the
					// web service. A read error leaves tWS null and falls through to the network.
					tWS=(TemplateWS) oc.readObject(getApplicationContext(), "templates_section");
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
	            if(tWS==null){
	            	//Load templates from the web service
	            	String response = webService.webGet("", params);
	            	// Gson returns null for a null response, which onPostExecute then reports with
	            	// a toast.
	            	tWS = new Gson().fromJson(response, TemplateWS.class);
	            	try {
						oc.writeObject(getApplicationContext(), "templates_section", tWS);
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
                
                return null;
            }
        }
        
        protected void onProgressUpdate(Integer... values){
        }
        
        @Override
         protected void onPostExecute(Void result) {
			// Runs on the UI thread; the pager is built only when at least one template arrived.
			if(tWS!=null && tWS.getTemplates()!=null && tWS.getTemplates().size()>0){
				mAdapter = new ImageFragmentAdapter(getSupportFragmentManager(),tWS);
		 		mPager = (ViewPager)findViewById(R.id.pager);
		 		mPager.setAdapter(mAdapter);
		 		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		 		indicator.setViewPager(mPager);
		 		indicator.setSnap(true);
		 		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		 			
		 			// Lets the first onPageScrolled call pass without hiding the progress bar.
		 			private boolean scrolledBefore = false;
		 			
		 			@Override
		 			public void onPageSelected(int position) {
		 			}
		 			
		 			@Override
		 			public void onPageScrollStateChanged(int state) {
		 				// The bar shows again whenever the pager settles, and any later scroll
		 				// hides it.
		 				if(state==ViewPager.SCROLL_STATE_IDLE)
		 					progressBar.setVisibility(View.VISIBLE);
		 			}
		 			
		 			@Override
		 			public void onPageScrolled(int position, float positionOffset,
		 					int positionOffsetPixels) {
		 				if(scrolledBefore)
		 					progressBar.setVisibility(View.GONE);
		 				scrolledBefore = true;
		 			}
		 		});
		 		
			}
			else{
				Toast.makeText(TemplatesVC.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}	
	     }
    }
	

	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  // A fade animation replaces the default transition when leaving.
	  overridePendingTransition(R.anim.fadein_fast, R.anim.fadeout_fast);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//If this application was in background, get the Config again to apply the latest changes
		if(appState.wasInBackground){
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer(); // To detect if the user is in foreground
	}
}
