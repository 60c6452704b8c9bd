/*
 * Plays the video given by the launching Intent's data URI full-screen, with a centred loading
 * spinner and caption until playback is ready. onCreate sets the window flags, builds the view,
 * checks the URI, wires completion and prepared listeners, starts playback and logs a section
 * event using the section_id extra. The activity finishes itself when the URI is unusable or when
 * the video ends. onDestroy stops playback, and the resume/pause pair refreshes the config and
 * drives the app's activity transition timer.
 */
package com.rallalia.mobappcreator.VideoPlayer;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

public class VideoPlayerActivity extends Activity{
	private MainConfig appState;
	protected VideoView mVideoView;
	protected ProgressBar mProgressBar;
	protected TextView mProgressMessage;
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		// Requires extras holding section_id, which is used only for the event registered after
		// playback starts.
		String section_id = getIntent().getExtras().getString("section_id");
		
		// requestWindowFeature must run before setContentView, which happens in setupViewWithXML.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		appState = Utils.getAppConfig(this);
		
		setupViewWithXML();
		
		// keep screen on while playing video
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// show progress bar, hide when finish buffering
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressMessage.setText("Loading...");
		
		Uri lVideoIdUri = getIntent().getData();
		
		if(lVideoIdUri == null){
			finish();
			return;
		}
		
		// The parsed string only decides whether to go on: a missing scheme-specific part, or one
		// that is exactly "//", ends the activity, while playback uses the URI itself.
		String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
		if (lVideoIdStr == null) {
			finish();
			return;
		}
		
		if (lVideoIdStr.startsWith("//")) {
			if (lVideoIdStr.length() > 2) {
				lVideoIdStr = lVideoIdStr.substring(2);
			} else {
				finish();
				return;
			}
		}
		
		mVideoView.setVideoURI(lVideoIdUri);
		
		// listening to finish the video
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer pMp) {
				finish();
			}
		});
		// setup media controller
		MediaController lMediaController = new MediaController(this);
		mVideoView.setMediaController(lMediaController);
		// A timeout of 0 keeps the controller visible until it is hidden.
		lMediaController.show(0);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer pMp) {
				mProgressBar.setVisibility(View.GONE);
				mProgressMessage.setVisibility(View.GONE);
			}
		});
		
		mVideoView.requestFocus();
		mVideoView.start();		
		
		// Register an event for this section
		new AsyncEventRegister(this, "sectionID", section_id).execute();		
	}
	
	/**
	 * Adds the spinner and caption to the XML layout in code; the caption is placed below the
	 * spinner by the hard-coded id 4, so the two ids must stay in step.
	 */
	private void setupViewWithXML() {
		setContentView(R.layout.video_player_view);
		mVideoView = (VideoView)findViewById(R.id.myvideoview);
		RelativeLayout lRelLayout = (RelativeLayout)findViewById(R.id.video_rel_view);
		// Create ProgressBar element
		mProgressBar = new ProgressBar(this);
		// Set Indeterminate
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setEnabled(true);
		mProgressBar.setId(4);
		RelativeLayout.LayoutParams lProgressBarLayoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		LayoutParams.WRAP_CONTENT);
		lProgressBarLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(lProgressBarLayoutParms);
		lRelLayout.addView(mProgressBar);
		// Create a progress TextView
		mProgressMessage = new TextView(this);
		mProgressMessage.setId(5);
		RelativeLayout.LayoutParams lProgressMsgLayoutParms = new
		RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lProgressMsgLayoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lProgressMsgLayoutParms.addRule(RelativeLayout.BELOW, 4);
		mProgressMessage.setLayoutParams(lProgressMsgLayoutParms);
		mProgressMessage.setTextColor(Color.LTGRAY);
		mProgressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mProgressMessage.setText("...");
		lRelLayout.addView(mProgressMessage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		
		// Clears the keep-screen-on flag set in onCreate and drops the view reference.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mVideoView = null;
	}
	
	/**
	 * Replaces the caption text; any exception from doing so is ignored.
	 */
	public void updateProgress(final String pProgressMsg) {
		try {
			mProgressMessage.setText(pProgressMsg);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Refetches the config after a return from the background, then stops the transition timer
		// that onPause starts.
		if(appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    appState.startActivityTransitionTimer();
	}
}
