/*
 * Opens one content entry, given by the String extra "contentID", on the screen that matches its
 * section type. onCreate first tries a cached JSONContent stored under "content_<id>". If none is
 * found, GetDataTask fetches the entry on a background thread, caches it and then calls
 * launchContent. launchContent fills a Bundle, starts the target activity and finishes this one,
 * so the transparent launcher never stays on screen. progressDialog is shared by the task and
 * onDestroy.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.PhotoViewModule.PhotoViewController;
import com.rallalia.mobappcreator.PhotoViewModule.SwypePhotoView;
import com.google.gson.Gson;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ContentLauncher extends Activity {
	/**
	 * is_map and is_video are set from the subtype in launchContent; connected and validData are
	 * written on the background thread and read in onPostExecute.
	 */
	private Boolean is_map = false;
	private Boolean is_video = false;
	private Boolean connected = false;
	private Boolean validData = false;
	private int thumbWidth;
	private int contentID;
	
	private MainConfig appState;
	private JSONContent content;
	private ProgressDialog progressDialog;
	private WebService webService;
	/**
	 * Item dates are parsed with df and compared against current_time, which is taken once in
	 * onCreate, so the elapsed time is measured from when this screen opened.
	 */
	private SimpleDateFormat df;
	private long current_time;
	private String extra_info;
	private ObjectCache oc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Requesting a window feature has to happen before any content is set on the window.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// A non-numeric contentID throws NumberFormatException here.
		contentID =  Integer.parseInt(getIntent().getExtras().getString("contentID"));
		appState = Utils.getAppConfig(this);
		oc = new ObjectCache();
    	webService = new WebService("https://admin.builder.example/api/v3/");
    	thumbWidth = Utils.getRelativeWidth(appState, 120, 1);
    	df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	current_time = System.currentTimeMillis();
    	
    	try {
    		// Any read failure is swallowed and leaves content null, so the network path below is
    		// taken instead.
    		content = (JSONContent) oc.readObject(getApplicationContext(), "content_" + contentID);
		} catch (IOException | ClassNotFoundException e) {
		}
    	
    	if (content == null) {
			new GetDataTask().execute();
    	} else {
    		launchContent();
    	}
	}

	/**
	 * Requires content with a non-null section and item. Every target except the MainActivity
	 * fallback receives section_pos and section_id.
	 */
	private void launchContent() {
		Intent theIntent = null;
		
		Bundle bundle = new Bundle();
		String theType = content.getSection().getType();
		String theSubtype = content.getSection().getSubtype();
		JSONItem theObject = content.getItem();
		
		int section_pos = appState.getSectionPos(theObject.getSectionID());
		bundle.putInt("section_pos", section_pos);
		bundle.putString("section_id", theObject.getSectionID());
		
		// A TableViewController with subtype "link" goes to LinksModule with only the section
		// keys. Every other subtype goes to DetailActivity with the full bundle.
		if (theType.equals("TableViewController")) {
			if (theSubtype.equals("link")) {
				theIntent = new Intent(this, LinksModule.class);
				theIntent.putExtras(bundle);
			} else {
		      	if (theSubtype.equals("map")) {
		      		is_map = true;
		      	}
		      	if (theSubtype.equals("video")) {
		      		is_video = true;
		      	}
		      	
		    	bundle.putString("html_data", theObject.getDescription());
				bundle.putString("title", theObject.getTitle());
				bundle.putString("img_url", theObject.getImage());
				bundle.putInt("msg_pos", 0);
				bundle.putBoolean("isMap", is_map);
				bundle.putBoolean("isVideo", is_video);
				bundle.putString("guid", theObject.getId());
				bundle.putString("date", theObject.getDate());

		      	bundle.putString("extras", theObject.getExtras());
		      	
		      	// isEvent is only put for events, so for other subtypes the key is absent.
		      	if (theSubtype.equals("event")) {
		      		bundle.putBoolean("isEvent", true);
		      	}
		      	
		      	if (is_map) {
		      		if (theObject.getDistance() != null) {
		      			// Whole kilometres are truncated. For example, "2.7" gives 2 and "2km".
		      			// "0.45" truncates to 0, so it is recomputed as 450 and shown as "450m".
		      			int distance = (int) Float.parseFloat(theObject.getDistance());
		      			String km_m = "km";
		      			if (distance == 0) {
		      				distance = (int) (Float.parseFloat(theObject.getDistance()) * 1000);
		      				km_m = "m";
		      			}
		      			extra_info = theObject.getAddress() + " (" + distance + km_m + ")";
		      			bundle.putString("extraInfo", extra_info);
		      		}
		      	} else {
		      		Date d = null;
		      		
		      		try {
		      			d = df.parse(theObject.getDate());
		       		} catch (ParseException | NullPointerException e) {
		       		}
		      		// If the date is null or unparseable, d stays null and extraInfo is stored as
		      		// null.
		      		if (d != null) {
				    	// Milliseconds become whole seconds: a 90,000 ms gap passes 90 to
				    	// Utils.getTimeAsString.
				    	extra_info = Utils.getTimeAsString(this, (int) ((current_time - d.getTime()) / 1000), true);
		      		}

			    	bundle.putString("extraInfo", extra_info);
		      	}

		      	if (is_video) {
		      		Uri videoUri = Uri.parse(theObject.getMedia());
		      		String videoImage = theObject.getImage();
		      		// The video id is the "v" query parameter of the media URL, so a query of
		      		// v=abc yields "abc".
		      		String videoId = videoUri.getQueryParameter("v");
		      		bundle.putString("videoId", videoId);
		      		bundle.putString("videoImage", videoImage);
		      	}
		      	
		      	// Each list holds exactly one entry, this item's own coordinates, address and
		      	// title. They are put for every non-link table subtype, not only maps.
		      	ArrayList<String> data_store_lng = new ArrayList<String>(1);
		      	ArrayList<String> data_store_lat = new ArrayList<String>(1);
		      	ArrayList<String> data_store_address = new ArrayList<String>(1);
		      	ArrayList<String> data_store_title = new ArrayList<String>(1);
		      	
		      	data_store_lng.add(theObject.getLng());
		      	data_store_lat.add(theObject.getLat());
		      	data_store_address.add(theObject.getAddress());
		      	data_store_title.add(theObject.getTitle());
		      	
		      	bundle.putStringArrayList("map_data_address", data_store_address);
		      	bundle.putStringArrayList("map_data_lng", data_store_lng);
		      	bundle.putStringArrayList("map_data_lat", data_store_lat);
		      	bundle.putStringArrayList("map_data_title", data_store_title);

				theIntent = new Intent(this, DetailActivity.class);

				theIntent.putExtras(bundle);
			}
		} else if (theType.equals("PhotoViewController")) {
			if (theSubtype.equals("swipe")) {
				theIntent = new Intent(this, SwypePhotoView.class);
			} else {
				theIntent = new Intent(this, PhotoViewController.class);
			}
		 	theIntent.putExtras(bundle);
		} else if (theType.equals("AlbumViewController")) {
			theIntent = new Intent(this, PlaylistActivity.class);
			theIntent.putExtras(bundle);
	    } else {
	    	// An unknown section type falls back to MainActivity, and no bundle is attached.
	    	theIntent = new Intent(this, MainActivity.class);
	    }
		
		startActivity(theIntent);
		
		// Finishing here removes the launcher, so Back from the target returns to the screen
		// before it.
		finish();
	}
	
	/**
	 * Shows a non-cancelable progress dialog, fetches and validates the entry off the main thread,
	 * then either launches it or reports failure.
	 */
	private class GetDataTask extends AsyncTask<Void, Integer, Void> {
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ContentLauncher.this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
			// The custom layout replaces the dialog's default content once it is shown.
			progressDialog.setContentView(R.layout.progress_dialog_style);
	    }

		@Override
		protected Void doInBackground(Void... params) {
			synchronized(this) {
				Map<String, String> postVars = new HashMap<String, String>();
				String response = "";
				// "m" selects the getContent call. The other values identify the app and user and
				// pass display widths and location.
				postVars.put("m", "getContent");
				postVars.put("contentID", "" + contentID);
				postVars.put("appID", appState.getWs().getConfig().getAppID());
				postVars.put("user", appState.getUser_2());
				postVars.put("hash", appState.getHash());
				postVars.put("imageWidth", "" + appState.getDisplayWidth());
				postVars.put("thumbWidth", "" + thumbWidth);
				postVars.put("lat", "" + appState.getLat());
				postVars.put("lng", "" + appState.getLng());
				postVars.put("token", appState.getWs().getConfig().getToken());

				// A null response leaves connected false, which onPostExecute treats as a failure.
				response = webService.webGet("", postVars);
				
				if (response != null) {
					connected = true;

					JSONParser parser = new JSONParser();
					JSONObject json = null;

					String api_res = "";
					
					try {
						// A reply that is not a JSON object throws here and leaves json null, so
						// it is rejected. When there is no "config" key, get returns null and
						// toString throws, so api_res stays "" and the reply is accepted. For
						// example, {"section":…,"item":…} is accepted and {"config":…} is not.
						Object obj = parser.parse(response);
						json = (JSONObject) obj;
						Object objNew = json.get("config");
						api_res = objNew.toString();
					} catch(Exception e) {
					}

					if(json != null && api_res.equals("")) {
						Gson gson = new Gson();
						content = gson.fromJson(response, JSONContent.class);

						validData = true;
						
						try {
							// Caching under the same key lets the next launch of this id skip the
							// network; write errors are ignored.
							oc.writeObject(getApplicationContext(), "content_" + contentID, content);
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}
		
	    protected void onPostExecute(Void result) {
	    	progressDialog.dismiss();
	    	
	    	// Either failure shows a toast and closes the screen without launching anything.
	    	if (!connected || !validData) {
				Toast.makeText(ContentLauncher.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
				
	    		finish();
	    	} else {
				launchContent();
	    	}
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// close the waiting dialog with its screen, even while the feed is still loading
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
