/*
 * Reports one app event to the web service in the background and ignores the reply. Without
 * internet nothing is sent. Otherwise one "eventRegister" GET carries the app type, version,
 * device, location, app ID, user and hash. It also carries one key/value pair chosen by the
 * caller.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.os.AsyncTask;

import com.rallalia.mobappcreator.HelperClasses.ConnectionDetector;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.util.HashMap;
import java.util.Map;

public class AsyncEventRegister extends AsyncTask<Void, Integer, Void> {

	private WebService webService;
	/**
	 * Used as the parameter name, not a value.
	 */
	private String registerType;
	private String registerData;
	private MainConfig appState;
	private ConnectionDetector cd;

	public AsyncEventRegister(Context context, String registerType, String registerData) {
		this.registerData = registerData;
		this.registerType = registerType;
		this.webService = new WebService(
				"https://admin.appbuilder.example/api/v3/"
				);
		this.appState = Utils.getAppConfig(context);
		this.cd = new ConnectionDetector(context);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected Void doInBackground(Void... theparams) {
		synchronized (this) {
			if (!cd.isConnectedToInternet()) {
				// no internet connection
			} else {
				Map<String, String> params = new HashMap<String, String>();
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
				params.put("m", "eventRegister");
				params.put("appID", appState.getWs().getConfig().getAppID());
				params.put("user", appState.getUser_2());
				params.put("hash", appState.getHash());

				// Added last, so a registerType equal to an existing key such as "m" replaces that
				// value.
				params.put(registerType, registerData);

				// The response and any failure are discarded; there is no retry.
				webService.webGet("", params);

			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

	}
}
