package com.rallalia.mobappcreator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import com.koushikdutta.urlimageviewhelper.HttpUrlDownloader;
import com.koushikdutta.urlimageviewhelper.UrlDownloader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import org.developerworks.android.Message;

public class MainConfig extends Application {

	// true: the published app; false: the builder's viewer app
	public static boolean FINAL_APP = true;

	// An activity switch inside the app is shorter than this; a longer pause means the app went to the background
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	// Height/width ratio from which a screen counts as tall (iPhone 5: 1136/640, older: 960/640)
	private static final float BIG_SCREEN_RATIO = 1.6f;

	public boolean wasInBackground;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;

	private WSResponse ws;
	private boolean retrievingConf = false;
	private String appVersion;
	private String osVersion;
	private String deviceInfo;
	private double lat = 0;
	private double lng = 0;
	private String user_2;
	private String hash;
	private int displayWidth;
	private int displayHeight;
	private int mpSection = -1;
	private List<Message> mpSongs;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		osVersion = Build.VERSION.RELEASE;
		deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;

		// The user id is made once per install and kept
		SharedPreferences prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
		user_2 = prefs.getString("user_2", "");
		if (user_2.equals("")) {
			user_2 = UUID.randomUUID().toString();
			prefs.edit().putString("user_2", user_2).commit();
		}
		hash = Utils.md5(user_2 + getPackageName());

		// images loaded by URL go to the server setting too, like every other request (WebService.localUrl)
		UrlImageViewHelper.getDownloaders().add(0, new HttpUrlDownloader() {
			@Override
			public void download(Context context, String url, String filename, UrlDownloader.UrlDownloaderCallback callback, Runnable completion) {
				super.download(context, WebService.localUrl(url), filename, callback, completion);
			}
		});
	}

	public void startActivityTransitionTimer() {
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				MainConfig.this.wasInBackground = true;
			}
		};
		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
				MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}
		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}
		this.wasInBackground = false;
	}

	public WSResponse getWs() {
		return ws;
	}

	// The config must have had ws.setSections(ws.getSections()) called first
	public void setWs(WSResponse ws) {
		this.ws = ws;
	}

	// Index in getWs().getSections() (menu, startup and off sections) of the section with this id
	public int getSectionPos(String sectionID) {
		ArrayList<JSONSections> sections = ws.getSections();
		for (int i = 0; i < sections.size(); i++) {
			String id = sections.get(i).getSectionID();
			if (id != null && id.equals(sectionID)) {
				return i;
			}
		}
		return 0;
	}

	public boolean getRetrievingConf() {
		return retrievingConf;
	}

	public void setRetrievingConf(boolean retrievingConf) {
		this.retrievingConf = retrievingConf;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getUser_2() {
		return user_2;
	}

	public String getHash() {
		return hash;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public boolean getIsBigScreen() {
		return (float) Math.max(displayWidth, displayHeight)
				/ Math.min(displayWidth, displayHeight) >= BIG_SCREEN_RATIO;
	}

	// Section whose audio the floating player plays; -1: no player
	public int getMpSection() {
		return mpSection;
	}

	public void setMpSection(int mpSection) {
		this.mpSection = mpSection;
	}

	public List<Message> getMpSongs() {
		return mpSongs;
	}

	public void setMpSongs(List<Message> mpSongs) {
		this.mpSongs = mpSongs;
	}
}
