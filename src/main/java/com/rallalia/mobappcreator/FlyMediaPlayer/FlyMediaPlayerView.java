/*
 * Drives a slide-in audio player panel that plays either one radio stream or a list of message
 * audio files through a bound MediaPlayerService. initPlayer must run before showPlayer: it loads
 * the app config, creates the Utilities helper, tints the launcher icon and builds the broadcast
 * receiver. showPlayer then builds the playlist, binds the service, registers that receiver and
 * animates the panel in, and hidePlayer undoes the binding and registration. Playback starts by
 * sending intents to the service, which reports started, stopped or error results back as local
 * broadcasts that swap the spinner for the play button, start the 100 ms progress loop or advance
 * the playlist. currentSongIndex, the shuffle and repeat flags and songsList are shared between
 * the button handlers, the receiver and the service connection.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.developerworks.android.Message;

/**
 * Acts as its own seek bar listener, registered in initView, so dragging the bar halts the refresh
 * loop and releasing it seeks the service.
 */
public class FlyMediaPlayerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private Context mContext = null;
    private MainConfig appState;

    private LinearLayout flyPlayer, flyPlayerIcon;
    private View outsideView;
    private TextView songTitleLabel, songSubTitleLabel;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    private ImageButton btnPlay;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnRepeat;
    private ImageButton btnShuffle;
    private SeekBar songProgressBar;
    private Handler mHandler;
    private Utilities utils;
    /**
     * Position in songsList that is played next. It is changed by the next and previous buttons,
     * by serviceStopped and by setCurrentSongIndex, and read when the service connects.
     */
    private int currentSongIndex = 0;
    /**
     * Shuffle and repeat are kept mutually exclusive by their click handlers: switching one on
     * switches the other off.
     */
    private boolean isShuffle = false;
    private boolean isRepeat = false;
    private ImageView songThumb;
    private ImageView playerBack;
    private ImageView playerIcon;
    private ImageView playerClose;
    private ProgressBar progressBar;

    /**
     * Rebuilt by getPlayList on every showPlayer, so its indices line up with messages for
     * non-radio sections.
     */
    private ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

    private BroadcastReceiver receiver;
    private List<Message> messages;
    /**
     * Index into the app's section list. It is set in showPlayer, and initPlayer reads it for the
     * tint colour before showPlayer has run.
     */
    private int section_pos;
    /**
     * One-shot flag read in onServiceConnected. False suppresses starting playback for a single
     * connection and is then reset to true.
     */
    private boolean autoplay = true;
    /**
     * One-shot flag read in onServiceConnected. True pauses whatever the service plays and
     * restarts at currentSongIndex, then it is cleared.
     */
    private boolean forceplay = false;
    private MediaPlayerService mService;
    /**
     * True from onServiceConnected until hidePlayer or onServiceDisconnected. The play button
     * checks it before touching mService.
     */
    boolean mBound = false;

    public FlyMediaPlayerView(Context context) {
        super(context);
        load(context);
    }

    public FlyMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context);
    }

    private void load(Context context) {
        // In the layout editor nothing is inflated and mContext stays null, so the preview shows
        // an empty layout.
        if(!isInEditMode()){
            mContext = context;
            initView();
        }
    }

    private void initView(){
        // Clears any existing children so the inflated player layout is the only content of this
        // view.
        this.removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.fly_media_player, this, true);
        flyPlayer = (LinearLayout)findViewById(R.id.player);
        flyPlayerIcon = (LinearLayout)findViewById(R.id.player_icon_view);
        outsideView = findViewById(R.id.outside_view);
        playerIcon = (ImageView)findViewById(R.id.player_icon);
        playerClose = (ImageView)findViewById(R.id.player_close);
        songThumb = (ImageView)findViewById(R.id.songThumb);
        playerBack = (ImageView)findViewById(R.id.player_back);
        btnPlay = (ImageButton)findViewById(R.id.btnPlay);
        btnNext = (ImageButton)findViewById(R.id.btnNext);
        btnPrevious = (ImageButton)findViewById(R.id.btnPrevious);
        btnRepeat = (ImageButton)findViewById(R.id.btnRepeat);
        btnShuffle = (ImageButton)findViewById(R.id.btnShuffle);
        songProgressBar = (SeekBar)findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView)findViewById(R.id.songTitle);
        songSubTitleLabel = (TextView)findViewById(R.id.songSubTitle);
        songCurrentDurationLabel = (TextView)findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView)findViewById(R.id.songTotalDurationLabel);
        progressBar = (ProgressBar)findViewById(R.id.marker_progress);

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);

        // setImageAlpha exists only from Jelly Bean on. Older devices get a zero-length
        // AlphaAnimation held with fillAfter at 0.7. Newer ones use 200 on the 0 to 255 scale,
        // roughly 0.78.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            final AlphaAnimation alpha = new AlphaAnimation(0.7F, 0.7F);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            playerBack.startAnimation(alpha);
        }
        else {
            playerBack.setImageAlpha(200);
        }

        playerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayer();
            }
        });

        playerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening from the icon disables autoplay, so connecting to an idle service shows
                // the current song without starting it.
                setAutoPlay(false);
                togglePlayer();
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Does nothing until the service is bound. Otherwise it toggles pause and start
                // and shows the icon for the action now available.
                if(mBound) {
                    // check for already playing
                    if(mService.isPlaying()){

                        mService.pause();
                        // Changing button image
                        btnPlay.setImageResource(R.drawable.btn_play);

                    }else{
                        // Resume song

                        mService.start();
                        // Changing button image
                        btnPlay.setImageResource(R.drawable.btn_pause);

                    }
                }
            }
        });

        /**
         * Next button click event
         * Plays the next song, wrapping around to the first one
         * */
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check if next song is there or not
                if(mBound && mService.isPlaying()){

                    mService.pause();
                }
                // Wraps around. With 3 songs, index 2 moves to 0 and index 1 moves to 2. It
                // assumes the list is not empty.
                if(currentSongIndex < (songsList.size() - 1)){
                    currentSongIndex = currentSongIndex + 1;
                }else{
                    // play first song
                    currentSongIndex = 0;
                }
                // The description is set from the same index straight away, not from the service,
                // so the labels change before playback has begun.
                playSong(currentSongIndex);
                setSongDescription(currentSongIndex);
            }
        });

        /**
         * Previous button click event
         * Plays the previous song, wrapping around to the last one
         * */
        btnPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check if previous song is there or not
                if(mBound && mService.isPlaying()){

                    mService.pause();
                }
                // Wraps backwards. With 3 songs, index 0 moves to size minus 1, which is 2.
                if(currentSongIndex > 0){
                    currentSongIndex = currentSongIndex - 1;
                }else{
                    // play last song
                    currentSongIndex = songsList.size() - 1;
                }
                playSong(currentSongIndex);
                setSongDescription(currentSongIndex);
            }
        });

        /**
         * Button Click event for Repeat button
         * Toggles the repeat flag
         * */
        btnRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check for repeat is ON or OFF
                if(isRepeat){
                    // make repeat to false
                    isRepeat = false;
                    Toast.makeText(mContext, "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                }else{
                    // make repeat to true
                    isRepeat = true;
                    Toast.makeText(mContext, "Repeat is ON", Toast.LENGTH_SHORT).show();
                    // make shuffle to false
                    isShuffle = false;
                    // Both images are reset so the buttons match the flags after shuffle is
                    // cleared.
                    btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                }
            }
        });

        /**
         * Button Click event for Shuffle button
         * Toggles the shuffle flag
         * */
        btnShuffle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check for shuffle is ON or OFF
                if(isShuffle){
                    // make shuffle to false
                    isShuffle = false;
                    Toast.makeText(mContext, "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                }else{
                    // make shuffle to true
                    isShuffle= true;
                    Toast.makeText(mContext, "Shuffle is ON", Toast.LENGTH_SHORT).show();
                    // make repeat to false
                    isRepeat = false;
                    btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                }
            }
        });
    }

    public void initPlayer(){

        appState = Utils.getAppConfig(mContext);
        utils = new Utilities();

        // The section colour is stored without its hash. If it is empty the string is just "#",
        // and the app-wide navigation bar colour is used instead.
        String scolor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
        if(scolor.equals("#")) scolor = "#" + appState.getWs().getConfig().getNavigationBarColor();

        Drawable mDrawable = getResources().getDrawable(R.drawable.player_icon);
        ColorFilter cfOverlay = new PorterDuffColorFilter( Color.parseColor(scolor), PorterDuff.Mode.MULTIPLY );
        // mutate keeps the MULTIPLY tint on this drawable instance only, instead of on state
        // shared with other uses of the same resource.
        mDrawable.mutate().setColorFilter(cfOverlay);
        playerIcon.setImageDrawable(mDrawable);


        // A configured background replaces the default image at full opacity, cropped to fill,
        // with the same API split as the default alpha in initView.
        if (!appState.getWs().getConfig().getAppPlayerBackgroundImage().equals("")) {
            UrlImageViewHelper.setUrlDrawable(playerBack, Utils.makeImageURL(appState, appState.getWs().getConfig().getAppPlayerBackgroundImage(), 1, -1), R.drawable.player_back);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                final AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
                alpha.setDuration(0);
                alpha.setFillAfter(true);
                playerBack.startAnimation(alpha);
            }
            else {
                playerBack.setImageAlpha(255);
            }
            playerBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // a receiver the shown player still has registered goes before it is replaced
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing ResultNr extra reads as 0. Any value that matches none of the three
                // service constants is ignored.
                int nr = intent.getIntExtra("ResultNr", 0);
                // Playback has begun, so the spinner shown by playSong gives way to the play
                // button. The bar is reset to a 0 to 100 scale to match the percentage the refresh
                // loop writes.
                if (nr == MediaPlayerService.STARTED) {
                    btnPlay.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    songProgressBar.setProgress(0);
                    songProgressBar.setMax(100);
                    updateProgressBar();
                } else if (nr == MediaPlayerService.STOPPED) {
                    // The song ended, so serviceStopped picks the next index from the repeat and
                    // shuffle flags and plays it.
                    serviceStopped(true);
                } else if (nr == MediaPlayerService.ERROR_MSG) {
                    // On an error the player goes back to its idle look, and the service's message
                    // is shown.
                    serviceStopped(false);
                    Toast.makeText(mContext, intent.getStringExtra("Msg"), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    public ArrayList<HashMap<String, String>> getPlayList() {
        ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

        // A radio section yields a single entry built from the section itself, so next and
        // previous would always land on index 0.
        if (appState.getWs().getSections().get(section_pos).getType().equals("RadioVC")) {
            HashMap<String, String> song = new HashMap<String, String>();

            song.put("songThumb", Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getIcon(), 0, section_pos));
            // The player cover, when set, overrides the section icon as the thumbnail.
            if (!appState.getWs().getSections().get(section_pos).getPlayerCover().equals("")){
                song.put("songThumb", Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getPlayerCover(), 0, section_pos));
            }

            song.put("subTitle", "Streaming");
            if (!appState.getWs().getSections().get(section_pos).getPlayerStreamingDescription().equals("")) {
                song.put("subTitle", appState.getWs().getSections().get(section_pos).getPlayerStreamingDescription());
            }

            song.put("songTitle", appState.getWs().getSections().get(section_pos).getName());
            song.put("songPath", appState.getWs().getSections().get(section_pos).getURL());

            songsList.add(song);
        } else {
            // Without messages the list stays empty. Callers that index into it need at least one
            // entry.
            if (messages != null) {
                for (Message msg : messages) {
                    HashMap<String, String> song = new HashMap<String, String>();

                    song.put("songThumb", msg.getMediaContent());
                    song.put("subTitle", msg.getDescription());

                    song.put("songTitle", msg.getTitle());

                    // The audio URL is built from the user id, the app hash and the message's
                    // media value as query parameters.
                    song.put("songPath", "https://admin.appbuilder.example/api/v3/?m=getFile&user="+appState.getUser_2() + "&hash=" + appState.getHash() + "&audio="+ msg.getMedia());

                    // Adding each song to SongList
                    songsList.add(song);

                }
            }
        }

        return songsList;
    }

    public void playSong(int songIndex) {
        // The pause image is set now but hidden behind the spinner. The STARTED broadcast makes it
        // visible once the service actually plays.
        btnPlay.setImageResource(R.drawable.btn_pause);
        btnPlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(mContext, MediaPlayerService.class);
        intent.putExtra(MediaPlayerService.START_PLAY, true);
        // The service receives the URL, title, thumbnail, app name and index. setSongDescription()
        // later reads the index back through getCurrentSongIndex.
        intent.putExtra("MediaUrl", songsList.get(songIndex).get("songPath"));
        intent.putExtra("text", songsList.get(songIndex).get("songTitle"));

        intent.putExtra("title", appState.getWs().getConfig().getAppName());
        intent.putExtra("icon", songsList.get(songIndex).get("songThumb"));
        intent.putExtra("currentSongIndex", songIndex);

        mContext.startService(intent);

        // Records a play event: the message guid for list items, the section id for a radio
        // stream. This relies on songsList and messages sharing indices.
        if (!appState.getWs().getSections().get(section_pos).getType().equals("RadioVC")) {
            new AsyncEventRegister(mContext, "itemID", messages.get(songIndex).getGuid()).execute();
        } else {
            new AsyncEventRegister(mContext, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();
        }
    }

    public void setSongDescription(int songIndex) {
        songTitleLabel.setText(songsList.get(songIndex).get("songTitle"));
        songSubTitleLabel.setText(songsList.get(songIndex).get("subTitle"));
        UrlImageViewHelper.setUrlDrawable(songThumb, songsList.get(songIndex).get("songThumb"), R.drawable.pixel);
    }

    public void setSongDescription() {
        // Uses the index held by the service, so it requires mService to be connected.
        setSongDescription(mService.getCurrentSongIndex());
    }

    /**
     * Periodically refreshes the time labels and the progress bar
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Reads the service on every tick, so the loop is only posted after onServiceConnected or
        // the STARTED broadcast.
        public void run() {
            long totalDuration = mService.getMpDuration();
            long currentDuration = mService.getMpCurrentPosition();

            // Displaying Total Duration time
            songTotalDurationLabel.setText(""+utils.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            songCurrentDurationLabel.setText(""+utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = utils.getProgressPercentage(currentDuration, totalDuration);
            // Radio streams hide the seek bar, so only the time labels are updated for them.
            if (!appState.getWs().getSections().get(section_pos).getType().equals("RadioVC")) {
                songProgressBar.setProgress(progress);
            }

            // Running this again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    public void updateProgressBar() {
        // The task posts itself again every 100 ms. It keeps running until removeCallbacks is
        // called in hidePlayer or onStartTrackingTouch.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * Stops the refresh loop while the user drags, so it does not move the thumb under their
     * finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removed again before reposting, so at most one copy of the loop stays queued.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mService.getMpDuration();
        // The bar's 0 to 100 position and the total duration go through progressToTimer, and the
        // result is what seekMpTo receives.
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mService.seekMpTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    public void serviceStopped(boolean restart) {
        // True means the previous song finished and the next one should play. False means an
        // error, which only resets the controls.
        if (restart) {
            // check if repeat is ON or OFF
            if(!isRepeat){
                // check if shuffle is on
                if(isShuffle){
                    // shuffle is on - play a random song
                    Random rand = new Random();
                    // The expression reduces to nextInt(size). With 5 songs it yields 0 to 4,
                    // which can be the song that just ended.
                    currentSongIndex = rand.nextInt((songsList.size() - 1) - 0 + 1) + 0;
                }else{
                    // no repeat or shuffle ON - play next song
                    if(currentSongIndex < (songsList.size() - 1)){
                        currentSongIndex = currentSongIndex + 1;
                    }else{
                        // play first song
                        currentSongIndex = 0;
                    }
                }
            }
            // With repeat on, the index was left unchanged, so the same song plays again.
            playSong(currentSongIndex);

        } else {
            // Idle look after an error: play image visible, spinner hidden.
            btnPlay.setImageResource(R.drawable.btn_play);
            btnPlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only stored here. It takes effect when the service next connects or a song advances.
     */
    public void setCurrentSongIndex(int cur){ this.currentSongIndex=cur; }

    /**
     * Sets the one-shot autoplay flag that onServiceConnected reads.
     */
    public void setAutoPlay(boolean autoplay) {
        this.autoplay = autoplay;

    }

    /**
     * Sets the one-shot forceplay flag that onServiceConnected reads.
     */
    public void setForcePlay(boolean forceplay) {
        this.forceplay = forceplay;
    }

    public void showPlayer() {
        // The section and the songs come from the shared app config each time, so a different
        // section can be shown without rebuilding the view.
        section_pos = appState.getMpSection();
        messages = appState.getMpSongs();
        songsList = getPlayList();

        Intent intent = new Intent(mContext, MediaPlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed. The playback decisions happen in
        // onServiceConnected once the binding arrives.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        //  Receiver (from MediaPlayerService)
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,
                new IntentFilter(MediaPlayerService.MP_SVC));

        // A fresh Handler per show, because hidePlayer drops the previous one.
        mHandler = new Handler();

        // Radio hides the seek bar and repeat with GONE. Next and previous use INVISIBLE, which
        // keeps their layout space.
        if (appState.getWs().getSections().get(section_pos).getType().equals("RadioVC")) {
            songProgressBar.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            btnNext.setVisibility(View.INVISIBLE);
            btnPrevious.setVisibility(View.INVISIBLE);
        } else {
            // The controls are restored only when a radio section hid them earlier.
            if (!songProgressBar.isShown()) {
                songProgressBar.setVisibility(View.VISIBLE);
                btnRepeat.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnPrevious.setVisibility(View.VISIBLE);
            }
        }

        // The icon slides out, the outside overlay fades in and the panel slides in from the left.
        flyPlayerIcon.setVisibility(View.GONE);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_out_to_left);
        flyPlayerIcon.startAnimation(myFadeInAnimation);


        outsideView.setVisibility(View.VISIBLE);
        Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_fade_in);
        outsideView.startAnimation(myFadeOutAnimation);

        flyPlayer.setVisibility(View.VISIBLE);
        Animation myFadeTransition = AnimationUtils.loadAnimation(getContext(), R.anim.player_in_from_left);
        flyPlayer.startAnimation(myFadeTransition);
    }

    public void hidePlayer() {
        // The guard ensures unbind and unregister run only while the panel is visible, matching
        // the bind and register done by showPlayer.
        if(isShown()){

            // what showPlayer bound and registered, whether connected yet or not
            mContext.unbindService(mConnection);
            // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here.
            mBound = false;

            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);

            // Stopping the refresh loop before dropping the handler keeps the task from posting
            // again after the panel closes.
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler = null;
            }

            // Reverse of showPlayer: the icon slides back in, the overlay fades out and the panel
            // slides out.
            flyPlayerIcon.setVisibility(View.VISIBLE);
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_in_from_left);
            flyPlayerIcon.startAnimation(myFadeInAnimation);

            outsideView.setVisibility(View.GONE);
            Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_fade_out);
            outsideView.startAnimation(myFadeOutAnimation);

            flyPlayer.setVisibility(View.GONE);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_out_to_left);
            flyPlayer.startAnimation(fadeOutAnimation);
        }
    }

    public void showMinifiedPlayer() {
        // Shows the floating icon only when neither the full panel nor the icon is visible
        // already.
        if(!isShown() && !flyPlayerIcon.isShown()){
            flyPlayerIcon.setVisibility(View.VISIBLE);
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.player_in_from_left);
            flyPlayerIcon.startAnimation(myFadeInAnimation);
        }
    }

    public void togglePlayer() {
        // The open or closed state comes from the panel's visibility, through the isShown override
        // below.
        if(isShown()){
            hidePlayer();
        } else {
            showPlayer();
        }
    }

    @Override
    public boolean isShown() {
        // View.isShown also checks ancestors, so this reports false whenever the panel or any
        // parent is not visible.
        return flyPlayer.isShown();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MediaPlayerService, cast the IBinder and get its instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            // The binder is cast to the service's local binder, so the service must run in this
            // process.
            mService = binder.getService();
            mBound = true;

            // Forced play always restarts at currentSongIndex, even if the service is already
            // playing another song.
            if (forceplay) {
                forceplay = false;
                if(mService.isPlaying()) {
                    mService.pause();
                }
                playSong(currentSongIndex);
                setSongDescription(currentSongIndex);
            } else {

                // Reattaching to a song that is already playing: the pause button and refresh loop
                // are restored without restarting it.
                if (mService.isPlaying()) {
                    btnPlay.setImageResource(R.drawable.btn_pause);
                    btnPlay.setVisibility(View.VISIBLE);
                    updateProgressBar();
                } else {
                    // An idle service starts the current song, unless autoplay was switched off
                    // for this single connection.
                    if(autoplay) {
                        playSong(currentSongIndex);
                    } else {
                        autoplay = true;
                    }


                    // When no playback was requested, the spinner is hidden and the button shows
                    // the play image.
                    if (!progressBar.isShown()) {
                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }

                // The labels follow the service's own index, which may differ from
                // currentSongIndex.
                setSongDescription();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service connection is lost. mService keeps its last reference,
            // but the play button no longer uses it.
            mBound = false;
        }
    };
}
