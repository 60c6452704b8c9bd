/*
 * Login screen. It styles the action bar from the app config, then checks the email and password
 * when the button is pressed. If both pass, it posts them, together with the app's user, hash,
 * token and login section id, from an AsyncTask. A reply with status "ok" returns RESULT_OK to the
 * caller and closes the screen. Otherwise it toasts the server's description, or a generic message
 * when there is none. The click handler and the task share the desc, email, pass and post_ok
 * fields.
 */
package com.rallalia.mobappcreator.Login;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.FormValidation;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LoginFormView extends ActionBarActivity {
	private MainConfig appState;
	/**
	 * email and pass are captured in the click handler before the task starts, and the task reads
	 * them on its background thread.
	 */
	private String desc,email,pass;
	private ProgressDialog progressDialog;
	private String progress_text;
	private String section_id;
	/**
	 * Set only by the task and read in onPostExecute to choose between finishing and showing an
	 * error.
	 */
	private Boolean post_ok = false; 
	private WebService webService;
	private EditText mEmailText, mPasswordText;
	private Drawable navbarDraw;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		//Get config state
		appState = Utils.getAppConfig(this); 	
		//Set webservice class
		webService = new WebService("https://api.builder.example/api/v3/");
		
		//Get section ID
		section_id = appState.getWs().getLoginVCSection().getSectionID();
		
		//Set progess text
		progress_text = appState.getWs().getLoginVCSection().getWaitingMessage();
		
		//Get app colors
		String navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		
		//Get the right image 
		//0 - icon , 1- navbar image
		Drawable iconDraw= Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		
		//Set to action bar
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(R.string.login_form_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		
		getSupportActionBar().setLogo(iconDraw); 
		
		// A configured nav bar image replaces the plain colour background set just above.
		if (!appState.getWs().getConfig().getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw); 
		}
		
		setContentView(R.layout.login_form_view);
		
		Button btnLogin = (Button) findViewById(R.id.login_form_button);
		mEmailText = (EditText) findViewById(R.id.email_edit);
		mPasswordText = (EditText) findViewById(R.id.password_edit);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				email = mEmailText.getText().toString();
				pass = mPasswordText.getText().toString();
				
				// Checks run in order and stop at the first failure: the email must be present and
				// match the regex, then the password must be 4 to 20 characters long, so "abc" is
				// rejected.
				if (!FormValidation.isEmailAddress(email, true)){
					//Toast msg
					Toast.makeText(LoginFormView.this,getResources().getString(R.string.login_form_wrong_email), Toast.LENGTH_LONG).show();
				}else{
					if (!FormValidation.textLimit(pass,4 ,20)){
						//Toast msg
						Toast.makeText(LoginFormView.this,getResources().getString(R.string.login_form_wrong_password), Toast.LENGTH_LONG).show();
					}else{
						new postTask().execute();	
					}
				}
				
			}
		});
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like back. Every item, handled or not, returns true.
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
		}

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The config is reloaded only after the app has been in the background. The transition
		// timer is started in onPause and stopped here, so a move between the app's own screens
		// does not count as leaving.
		if(appState.wasInBackground ){
			new AsyncConfRetrieve(LoginFormView.this).execute();
		}
		appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}
	
	//POST TASK
	private class postTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LoginFormView.this);
			progressDialog.setMessage(progress_text); 
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			// The lock is the task instance itself.
			synchronized (this) {
				
				//Build request params
				Map<String, String> params = new HashMap<String, String>();
				
				// Cleared before each request so an error text from an earlier attempt is not
				// shown again.
				desc = "";
				params.put("m","loginModule_login");
				params.put("email", email);
				params.put("password",pass);
				params.put("user",appState.getUser_2());
				params.put("hash",appState.getHash());
				params.put("token",appState.getWs().getConfig().getToken());
				params.put("secID",section_id);
				
				
				// An empty method name posts to the base URL itself. WebService returns null on an
				// I/O error or a non-2xx status.
				String response = webService.webPost("", params);
				
				if ( response != null ){
					JSONParser parser = new JSONParser();
					JSONObject jsonObject = null;
					Object obj;
					String api_res="";	
					// If the body is not a JSON object, has no status, or the parse throws,
					// neither branch below matches; for example, a body of "[]" fails the cast and
					// leaves jsonObject null, which ends in the generic toast.
					try{
						obj = parser.parse(response);
						jsonObject = (JSONObject) obj;
						api_res = jsonObject.get("status").toString();
					
					//Ignore parse errors
					}catch(Exception e){}
					
					if ( jsonObject != null &&  api_res.equals("ok")){
						post_ok = true;
					}else if ( jsonObject != null && api_res.equals("err") ){
						// Any status other than "ok" or "err" leaves desc empty.
						desc = jsonObject.get("description").toString();
					}
				}
				
			}
			return null;
			
		}

		@Override
		protected void onPostExecute(Void result) {		
			// The dialog is dismissed before either outcome, because it is not cancelable.
			progressDialog.dismiss();
			if (post_ok) {
				//Logged in: back to LoginVC
				setResult(RESULT_OK);
				finish();
				
			} else {
				// An empty desc means no usable server reply, so the generic could_not_obtain_data
				// text is shown.
				if (!desc.equals("")){
					Toast.makeText(LoginFormView.this, desc, Toast.LENGTH_LONG).show();		
				}else{
					Toast.makeText(LoginFormView.this, getResources().getString(R.string.could_not_obtain_data), Toast.LENGTH_LONG).show();				
				}
			}
		}
	}
	
}
