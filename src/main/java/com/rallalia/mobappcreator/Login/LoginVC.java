/*
 * Shows the login landing screen: a config-driven background, buttons that open the login and
 * register forms, and a swipeable pager of feed messages. onCreate builds feedURL from the login
 * section ID, token, user and hash, then starts LoadViewTask, which fetches messages off the UI
 * thread and binds the pager and its indicator in onPostExecute. A RESULT_OK from either form
 * closes this screen with the same result. onPause and onResume share appState's transition timer,
 * and onResume reloads config through AsyncConfRetrieve when appState.wasInBackground is set.
 */
package com.rallalia.mobappcreator.Login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import org.developerworks.android.Message;

public class LoginVC extends FragmentActivity  {

	private ViewPager mPager;
    private ImageFragmentAdapter mAdapter;
    private MainConfig appState;
    private Drawable menuBackgroundDraw;
	private String section_id;
	private String feedURL;
	private List<Message> messages;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
        // The title feature has to be requested before setContentView below, or the window rejects
        // the request.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
		//Check config state
        appState = Utils.getAppConfig(this); 		
        
        //Get current section ID
	 	section_id = appState.getWs().getLoginVCSection().getSectionID();
        // LoadViewTask reads feedURL, so this URL has to be built before the task is started
        // further down.
        String params = "?m=getFeed&secID="+section_id+"&token="+appState.getWs().getConfig().getToken()+"&user="+appState.getUser_2()+"&hash="+appState.getHash();
        feedURL = "https://api.builder.example/api/v3/"+params;
		
        
		//Set background 
		menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, Utils.LOGIN_POS);
		getWindow().setBackgroundDrawable(menuBackgroundDraw);
        
		setContentView(R.layout.login_view);
		
		Button btnLogin = (Button) findViewById(R.id.login_btn);
		Button btnRegister = (Button) findViewById(R.id.register_btn);
			
            
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Switch VC
				Intent intent = new Intent(LoginVC.this, LoginFormView.class);
				startActivityForResult(intent, 1);				
			}
		});
		
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Switch VC
				Intent intent = new Intent(LoginVC.this, RegisterFormView.class);
				startActivityForResult(intent, 2);				
			}
		});
		
        //Disable signup
        if (appState.getWs().getLoginVCSection().getDisableSignup().equals("1") ){
        	// Signup is hidden by shrinking the register button to zero size; the view stays in
        	// the layout and keeps its click listener.
        	ViewGroup.LayoutParams parms = btnRegister.getLayoutParams(); 
        	parms.width = 0;
        	parms.height = 0;
        	btnRegister.setLayoutParams(parms);
        	
        }
        
		LoadViewTask task = new LoadViewTask();
		task.execute();	
		  
		//Register event
		new AsyncEventRegister(this, "sectionID", section_id).execute();
	 	
	}
	
		
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Both forms report here and requestCode is not checked: a RESULT_OK from request 1 or 2
	    // returns RESULT_OK with an empty intent and closes this screen, while any other result
	    // leaves it open.
	    Intent return_intent = new Intent();
	
	    if (resultCode == RESULT_OK) {
	    	setResult(resultCode, return_intent);
	        finish();
	    }
	    
	}
	
   @Override
    protected void onResume() {
        super.onResume();
        if(appState.wasInBackground ){
        	new AsyncConfRetrieve(LoginVC.this).execute();
        }
        appState.stopActivityTransitionTimer();
    }
   
    @Override
    public void onPause() {
        super.onPause();
        // Started on each pause and stopped again in onResume, so it runs only while this screen
        // is not in front.
        appState.startActivityTransitionTimer();
    }
	
	//LOAD FEED ASYNC TASK
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... theparams) {
			synchronized (this) {

				//Load feed 
				messages = Utils.loadFeed(feedURL);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Void result) {

			// The pager and indicator are wired only when the feed has at least one message; an
			// empty feed leaves them as the layout defines them.
			if (messages.size() > 0){
				mAdapter = new ImageFragmentAdapter(getSupportFragmentManager(), messages);
				mPager = (ViewPager) findViewById(R.id.pager);
				mPager.setAdapter(mAdapter);		 
				//Bind the page indicator 
				CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
				
				//Set page control
				if (appState.getWs().getLoginVCSection().getShowPageControl().equals("1") ){
					indicator.setViewPager(mPager);
					indicator.setSnap(true);
				}else{
					indicator.setVisibility(View.GONE);
				}
			}
		}
	}
	
  

}
