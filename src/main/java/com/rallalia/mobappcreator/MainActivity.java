package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.Login.LoginVC;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.TemplateMenu.TemplatesVC;
import com.google.gson.Gson;
import com.mobappcreator.app_56674_83124.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: builds the global state, loads the saved config (or the one shipped
 * in the assets), shows the splash, refreshes the config
 * (published app) or lets the user pick a template (viewer), then the login module,
 * the startup sections not seen yet, and the home screen of the menu type.
 */
public class MainActivity extends Activity {

	private static final int LOGIN_REQUEST = 1;
	private static final int STARTUP_REQUEST = 2;
	private static final int TEMPLATE_REQUEST = 3;
	private static final int SPLASH_TIME = 2000;

	private MainConfig appState;
	private SharedPreferences prefs;
	private WSResponse ws;
	private int startup_pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// device data and user id are set by MainConfig; the saved config is taken back by getAppConfig
		appState = Utils.getAppConfig(this);
		prefs = getSharedPreferences("mobappcreator_store", MODE_PRIVATE);

		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				appState.setLat(location.getLatitude());
				appState.setLng(location.getLongitude());
				break;
			}
		}

		if (appState.getWs() == null) {
			// first start: the config the app ships, kept as the current config text
			String appConfig = readAsset("appConfig.json");
			ws = new Gson().fromJson(appConfig, WSResponse.class);
			ws.setSections(ws.getSections());
			appState.setWs(ws);
			prefs.edit().putString("appConfig", appConfig).commit();
			// its files are fetched as a new config's are, before any refresh (AsyncTasks run one at a time)
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					if (Utils.downloadAppFiles(MainActivity.this, appState, ws))
						Utils.renameDownloadedFiles(MainActivity.this, appState, ws);
					return null;
				}
			}.execute();
		}
		ws = appState.getWs();

		if (MainConfig.FINAL_APP) {
			new AsyncConfRetrieve(this).execute();
		}

		// AsyncConfRetrieve turns the splash off for the restart after a config change
		if (prefs.getBoolean("showSplash", true)) {
			showSplash();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						startApp();
				}
			}, SPLASH_TIME);
		} else {
			prefs.edit().putBoolean("showSplash", true).commit();
			startApp();
		}
	}

	private String readAsset(String name) {
		try {
			InputStream is = getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private void showSplash() {
		JSONConfig config = ws.getConfig();
		FrameLayout splash = new FrameLayout(this);
		splash.setBackgroundColor(Color.parseColor("#" + config.getBackgroundColor()));
		ImageView logo = new ImageView(this);
		logo.setImageDrawable(Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1)));
		splash.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(splash);
	}

	private void startApp() {
		// the viewer app shows the template chosen by the user
		if (!MainConfig.FINAL_APP)
			startActivityForResult(new Intent(this, TemplatesVC.class), TEMPLATE_REQUEST);
		else
			openLogin();
	}

	private void openLogin() {
		startup_pos = ws.getMenuSectionsSize();
		if (ws.hasLoginModule())
			startActivityForResult(new Intent(this, LoginVC.class), LOGIN_REQUEST);
		else
			openStartupSections();
	}

	// Opens, one after the other, the startup sections whose page changed since it was last closed
	private void openStartupSections() {
		while (startup_pos < ws.getStartupSectionsSize()) {
			JSONSections section = ws.getSections().get(startup_pos);
			SharedPreferences sectionPrefs = getSharedPreferences("startup_section_" + section.getSectionID(), MODE_PRIVATE);
			startup_pos++;
			if (!sectionPrefs.getString("hash", "").equals(section.getStartup_hash())) {
				Intent intent = new Intent(this, PluginVCActivity.class);
				intent.putExtra("section_pos", startup_pos - 1);
				intent.putExtra("startup_section", true);
				startActivityForResult(intent, STARTUP_REQUEST);
				return;
			}
		}
		openHome();
	}

	private void openHome() {
		String menuType = ws.getConfig().getMenuType();
		Intent intent;
		if (menuType.equals("0") || menuType.equals("4") || menuType.equals("24")) {
			// tabs, side menu and ResideMenu live inside every module screen
			intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", 0);
		} else if (menuType.equals("6")) {
			intent = new Intent(this, ListMenu.class);
		} else {
			intent = new Intent(this, GridMenuActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == TEMPLATE_REQUEST) {
			new TemplateConfRetrieve().execute(data.getStringExtra("token"));
		} else {
			openStartupSections();
		}
	}

	// Loads the config of the template chosen in the viewer app
	private class TemplateConfRetrieve extends AsyncTask<String, Integer, Void> {
		private WSResponse templateWs;

		@Override
		protected Void doInBackground(String... token) {
			appState.setRetrievingConf(true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("lastUpdate", "");
			params.put("appType", "AndroidViewer");
			params.put("appVer", appState.getAppVersion());
			params.put("osVersion", appState.getOsVersion());
			params.put("device", appState.getDeviceInfo());
			params.put("lat", String.valueOf(appState.getLat()));
			params.put("lon", String.valueOf(appState.getLng()));
			params.put("m", "getConfig");
			params.put("coreVer", "1");
			params.put("token", token[0]);
			params.put("user", appState.getUser_2());
			params.put("hash", appState.getHash());
			String response = new WebService("https://admin.appbuilder.example/api/v3/").webGet("", params);
			if (response != null) {
				try {
					templateWs = new Gson().fromJson(response, WSResponse.class);
					if (templateWs.getConfig().getMessage() == null
							&& Utils.downloadAppFiles(MainActivity.this, appState, templateWs)
							&& Utils.renameDownloadedFiles(MainActivity.this, appState, templateWs))
						prefs.edit().putString("appConfig", response).commit();
					else
						templateWs = null;
				} catch (Exception e) {
					templateWs = null;
				}
			}
			appState.setRetrievingConf(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (templateWs == null) {
				Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			ws = templateWs;
			ws.setSections(ws.getSections());
			appState.setWs(ws);
			openLogin();
		}
	}
}
