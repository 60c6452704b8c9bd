/*
 * Fetches a fresh app configuration from the web service in the background and, if it changed,
 * downloads its files and restarts the app to show it. doInBackground runs only for a final build
 * when no retrieval is flagged as running. It sends a "getConfig" request built from the stored
 * config, device and location, then parses the reply. The reply is stored under "appConfig" only
 * when both download and rename succeed, and that success sets redraw. onPostExecute then
 * relaunches MainActivity on the UI thread. The constructor casts its context to Activity, so it
 * must be given one.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.rallalia.mobappcreator.HelperClasses.ConnectionDetector;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AsyncConfRetrieve extends AsyncTask<Void, Integer, Void> {

	private WebService webService;
	private MainConfig appState;
	private ConnectionDetector cd;
	private Context mContext;
	private SharedPreferences prefs;
	private Activity activity;
	/**
	 * Full reply parsed by Gson, handed to the download and rename helpers.
	 */
	private WSResponse ws;
	/**
	 * Set only from the result of committing the new reply; read on the UI thread after the
	 * background work ends.
	 */
	private Boolean redraw = false;

	public AsyncConfRetrieve(Context context) {
		this.mContext = context;
		// A non-Activity context fails here with ClassCastException.
		this.activity = (Activity) mContext;
		this.webService = new WebService(
				"https://admin.appbuilder.example/api/v3/"
				);
		this.appState = Utils.getAppConfig(context);
		this.cd = new ConnectionDetector(context);
		this.prefs = context.getSharedPreferences("mobappcreator_store",
				Context.MODE_PRIVATE);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected Void doInBackground(Void... theparams) {
		if (MainConfig.FINAL_APP && !appState.getRetrievingConf()) {

			synchronized (this) {
				if (!cd.isConnectedToInternet()) {
					// no internet connection
				} else {
					Map<String, String> params = new HashMap<String, String>();
					// lastUpdate and token come from the config already loaded, so that config
					// must exist before this task runs.
					params.put("lastUpdate", appState.getWs().getConfig()
							.getLastUpdate());
					if (MainConfig.FINAL_APP) {
						params.put("appType", "Android");
					} else {
						params.put("appType",
								"AndroidViewer");
					}
					params.put("appVer", appState.getAppVersion());
					params.put("osVersion", appState.getOsVersion());
					params.put("device", appState.getDeviceInfo());
					params.put("lat", String.valueOf(appState.getLat()));
					params.put("lon", String.valueOf(appState.getLng()));
					params.put("m", "getConfig");
					params.put("coreVer", "1");
					params.put("token", appState.getWs().getConfig().getToken());
					params.put("user", appState.getUser_2());
					params.put("hash", appState.getHash());

					String response = webService.webGet("", params);

					// A null reply stores nothing and leaves redraw false.
					if (response != null) {
						String configJson = "";
						String appUpdated = "";
						JSONParser parser = new JSONParser();
						JSONObject jsonObject;

						// If parsing fails or "config" is absent (null.toString throws),
						// configJson stays empty.
						try {
							jsonObject = (JSONObject) parser.parse(response);
							configJson = ((JSONObject) jsonObject.get("config")).toString();
						} catch (Exception ve) {
							configJson = "";
						}

						// Example: a reply with no "config" object gives configJson "" and so
						// appUpdated "1", which skips the update.
						if (!configJson.equals("")) {
							try {
								jsonObject = (JSONObject) parser.parse(response);
								appUpdated = ((JSONObject) jsonObject.get("config"))
										.get("appUpdated").toString();
							} catch (Exception ve) {
								appUpdated = "";
							}
						} else {
							appUpdated = "1";
						}

						// A missing appUpdated key throws on toString and leaves "", so that case
						// still proceeds to the update.
						if (!appUpdated.equals("1")) {
							try {
								// Any exception below, such as a null config, is swallowed and
								// leaves redraw false.
								ws = new Gson().fromJson(response,
										WSResponse.class);
								if (ws.getConfig().getMessage() == null) {
									// On failed download the stored config is cleared first; the
									// rename result is then ignored.
									if (!Utils.downloadAppFiles(mContext,
											appState, ws)) {
										prefs.edit().putString("appConfig", "")
												.commit();
										if (!Utils.renameDownloadedFiles(
												mContext, appState, ws)) {

										}
									} else {
										if (!Utils.renameDownloadedFiles(
												mContext, appState, ws)) {
											prefs.edit()
													.putString("appConfig", "")
													.commit();
										} else {
											// Stores the raw reply as the new config; redraw is
											// true only if the commit succeeded.
											this.redraw = prefs.edit()
													.putString("appConfig",
															response).commit();
										}
									}
								}
							} catch (Exception e) {

							}
						}
					} else {
						// connection to WS failed
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.redraw) {
			prefs.edit().putBoolean("showSplash", false).commit();
			Intent i = new Intent(activity, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK only exists from API 11, so older systems fall back to
			// CLEAR_TOP.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			activity.startActivity(i);
			activity.finish();
			// Ends the current process after launching the new task, so no in-memory state from
			// the old config carries over.
			System.exit(0);
		}
	}

}
