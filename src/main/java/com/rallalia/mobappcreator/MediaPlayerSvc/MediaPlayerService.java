/*
 * Streams one media URL with MediaPlayer from a foreground service. It is driven by start intents
 * and by same-process clients bound through LocalBinder. onStartCommand dispatches either on the
 * START_PLAY flag or on an integer media_action to play, stop, pause, resume or toggle. Playback
 * is asynchronous: play() prepares and shows a buffering notification, and onPrepared starts
 * playback. Completion, errors and a buffering timeout each release the player and leave the
 * foreground. Outcomes are broadcast locally under MP_SVC, with ResultNr and Msg extras. The
 * isPlaying flag is the shared state, and stop() only acts while it is true.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rallalia.mobappcreator.MainActivity;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;

public class MediaPlayerService extends Service implements OnCompletionListener,OnPreparedListener,OnErrorListener,OnBufferingUpdateListener {
	/**
	 * These codes travel in the media_action extra. A missing extra reads as 0, which matches none
	 * of them.
	 */
	public static final int ACTION_STOP = 10;
	public static final int ACTION_START_PAUSE= 20;
	public static final int ACTION_PAUSE_RECEIVER= 30;
	public static final int ACTION_START_RECEIVER= 40;
	/**
	 * The same ID is used for startForeground and for updates, so each update replaces the
	 * notification.
	 */
	private static int notificationID = 579;//identifier for notification
	public static String START_PLAY="START_PLAY";
	public static final String MP_SVC ="com.rallalia.mobappcreator.MediaPlayerSvc.REQUEST_PROCESSED";
	/**
	 * These are the ResultNr values sent by sendResult.
	 */
	public static final int STOPPED =1;
	public static final int STARTED =2;
	public static final int ERROR_MSG=3;
	/**
	 * This is the number of buffering callbacks allowed while the player is not playing before
	 * playback is abandoned.
	 */
	private static final int MAX_BUFFERING_UPDATES_AT_PREPARING_STATE = 100;
	private int onBufferingUpdateCount;
    private MediaPlayer mediaPlayer = null;
    private String icon,text,title,mediaUrl;
    private int currentSongIndex;
    private boolean isPlaying = false;
    private final IBinder mBinder = new LocalBinder();
    private LocalBroadcastManager broadcaster;
    /**
     * Resuming on ACTION_START_RECEIVER happens only when this flag is set.
     */
    private boolean fromReceiver=false;//when a phone call is interrupting

	@Override
	public void onCreate() { 
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	} 

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * START_PLAY takes precedence over media_action. Because of START_STICKY, the system may
	 * restart the service with a null intent, which the null check ignores.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		if(intent!=null){
			if (intent.getBooleanExtra(START_PLAY,false)) {
				text=intent.getStringExtra("text");
				title=intent.getStringExtra("title");
				icon=intent.getStringExtra("icon");
				mediaUrl=intent.getStringExtra("MediaUrl");
				currentSongIndex=intent.getIntExtra("currentSongIndex",0);
				play(mediaUrl,title,text,icon);
			}else if(intent.getIntExtra("media_action",0)==ACTION_STOP){
				// stop() does nothing unless isPlaying is true, so the flag is forced true to
				// release a paused or preparing player.
				if (!isPlaying()) {isPlaying=true;}// so we can stop the mediaplayer
				stop();
			}else if(intent.getIntExtra("media_action",0)==ACTION_PAUSE_RECEIVER){
				// The pause is marked as call-caused so the idle signal may resume it.
				if(isPlaying()){this.fromReceiver=true;pause();}
			}else if(intent.getIntExtra("media_action",0)==ACTION_START_RECEIVER){
				if(this.fromReceiver){this.fromReceiver=false;start();}
			}else if(intent.getIntExtra("media_action",0)==ACTION_START_PAUSE){
				if (isPlaying()) {pause();}else{start();}
			}
		}
	    return START_STICKY;
	}
   
	 /**
	  * A result of 0 or a null message is left out of the broadcast extras.
	  */
	 public void sendResult(int res,String msg) {
	        Intent intent = new Intent(MP_SVC);
	        if(res!=0){intent.putExtra("ResultNr", res);}
	        if(msg!=null){intent.putExtra("Msg", msg);}
	        broadcaster.sendBroadcast(intent);
	 }
    
    /**
     * Ignored while playing. An existing player is stopped and reset for reuse; otherwise a new
     * one is created.
     */
    private void play(String url, String title, String text,String icon) {
               if(!isPlaying){
            	   	final Uri myUri = Uri.parse(url == null ? "" : url);// no address: the error below
	                if(mediaPlayer == null){ mediaPlayer = new MediaPlayer(); }else{ mediaPlayer.stop(); mediaPlayer.reset();}
	                // The timeout count restarts for each play attempt.
	                onBufferingUpdateCount=0;
	                try {
		                mediaPlayer.setDataSource(this, myUri);
	                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                    mediaPlayer.setOnPreparedListener(this);
	                    mediaPlayer.setOnBufferingUpdateListener(this);
	    				mediaPlayer.setOnErrorListener(this);
	    				mediaPlayer.setOnCompletionListener(this);
	    				mediaPlayer.prepareAsync();
	                } catch (IllegalArgumentException | SecurityException | IllegalStateException
                                    | IOException e) {
	                	// A synchronous setup failure goes through onError as unknown/IO. That
	                	// releases the player and broadcasts ERROR_MSG, and the return skips going
	                	// foreground.
	                	onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
	                	return;
	                }

	                // The "Buffering..." text stays until onPrepared posts "Now Playing".
	                startForeground(notificationID,getNotification(title, "Buffering...", icon));
               }
    }
    
    /**
     * Tapping the notification reopens MainActivity, clearing activities above it. The single Stop
     * action sends ACTION_STOP back to this service.
     */
    private Notification getNotification(String title,String text,String icon){
        //Start Activity
		Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0,notificationIntent , 0);
		
		Intent stopIntent=new Intent(this,MediaPlayerService.class);
		
		stopIntent.putExtra("media_action",MediaPlayerService.ACTION_STOP);
		// PendingIntent matching ignores extras, so the distinct action keeps this intent from
		// sharing a PendingIntent with the pause intent under request code 0.
		stopIntent.setAction("ACTION_STOP");
		PendingIntent piStop=PendingIntent.getService(this,0,stopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent pauseIntent=new Intent(this,MediaPlayerService.class);
		pauseIntent.putExtra("media_action",MediaPlayerService.ACTION_START_PAUSE);
		pauseIntent.setAction("ACTION_START_PAUSE");
		@SuppressWarnings("unused")
		PendingIntent piPause=PendingIntent.getService(this,0,pauseIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
    	return new NotificationCompat.Builder(getApplicationContext())
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.icon)
        .setContentIntent(pi)
        .addAction(R.drawable.ic_action_stop, "Stop", piStop)
        .setWhen(0)
        .build();
    }
    
	/**
	 * The notification is reposted under the shared ID, replacing the current one.
	 */
	private void updateNotification(String title,String text,String icon){
    	Notification notification = getNotification(title,text,icon);
	    NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(notificationID, notification);
    }
	
    @SuppressWarnings("unused")
	private void updateNotificationButton(){
    	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent pauseIntent=new Intent(this,MediaPlayerService.class);
		pauseIntent.putExtra("media_action",MediaPlayerService.ACTION_START_PAUSE);
		pauseIntent.setAction("ACTION_START_PAUSE");
		PendingIntent piPause=PendingIntent.getService(this,0,pauseIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		String title="Play";int ic=R.drawable.ic_action_pause;
		if (isPlaying()){title="Pause";ic=R.drawable.ic_action_play;}
    	  mNotificationManager.notify(notificationID, new NotificationCompat.Builder(getApplicationContext())
    	                  .addAction(ic, title, piPause).build());
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
		isPlaying = true;// so we can stop the mediaplayer, paused or preparing too
		stop();
    }
    
    /**
     * Releases the player fully and removes the foreground notification. A later start() finds no
     * player and replays from play().
     */
    private void stop(){
        if(isPlaying){
            isPlaying = false;
            if(mediaPlayer != null){
            	mediaPlayer.stop();
            	mediaPlayer.reset();
            	mediaPlayer.release();
            	mediaPlayer=null;
            }
            stopForeground(true);
        }
    }
    
    /**
     * Resumes an existing player in place. After a release, it restarts the stored URL from the
     * beginning.
     */
    public void start(){
        if(mediaPlayer != null){
            isPlaying = true;
            mediaPlayer.start();
        }else{play(mediaUrl,title,text,icon);}
    }
    
    /**
     * Clearing the flag makes the getters report -1 and turns stop() into a no-op until the flag
     * is set again.
     */
    public void pause(){
        isPlaying = false;
        mediaPlayer.pause();
    }
    
    public boolean isPlaying(){
        return isPlaying;
    }
    
    /**
     * Duration and position read -1 whenever isPlaying is false, including while paused or
     * preparing. seekMpTo is ignored then.
     */
    public int getMpDuration() {return isPlaying?mediaPlayer.getDuration():-1;}
    public int getCurrentSongIndex() {return currentSongIndex;}
    public long getMpCurrentPosition() {return isPlaying?mediaPlayer.getCurrentPosition():-1;}
    public void seekMpTo(int msec) {if(isPlaying){mediaPlayer.seekTo(msec);}}
    
	@Override
	public void onPrepared(MediaPlayer mp) {
		sendResult(STARTED,null);
		updateNotification(title, "Now Playing: \""+text+"\"", icon);
		isPlaying = true;                    
		mp.setOnBufferingUpdateListener(null);// the buffering timeout is for the preparing state only
		mp.start();
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases everything, then tells listeners playback STOPPED.
		stop();
		sendResult(STOPPED,null);
	}
   
    /**
     * Bound clients in the same process receive the service instance directly.
     */
    public class LocalBinder extends Binder {
    	public MediaPlayerService getService() {return MediaPlayerService.this;}
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder sb=new StringBuilder();
		sb.append("Media Player Error: ");
		boolean mustStop=false;
		switch(what){
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:mustStop=true;sb.append("Server Died");break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:mustStop=true;sb.append("Not Valid for Progressive Playback");break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:mustStop=true;sb.append("Unknown");break;
			default: sb.append(" Non standard ("); sb.append(what); sb.append(")");break;
		}
		sb.append(" ("+what+") ");
		sb.append(extra);
		if(mustStop){
	        // This acts only while a player exists, so an error after release broadcasts nothing.
	        if(mediaPlayer != null){mediaPlayer.reset(); mediaPlayer.release();mediaPlayer = null;isPlaying = false;
	        sendResult(ERROR_MSG,sb.toString());stopForeground(true);}
		}
		return true;
	}

	   @Override
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {
	        if (!mp.isPlaying()) {
	            if(onBufferingUpdateCount > MAX_BUFFERING_UPDATES_AT_PREPARING_STATE){ 
                    // Give up after too many buffering updates without playback starting
	                if(mediaPlayer != null){
	                	 mediaPlayer.stop();
	                	 mediaPlayer.reset();
	                	 mediaPlayer.release();
	                	 mediaPlayer=null;
	                	 isPlaying = false;
	                	 sendResult(ERROR_MSG,"Timeout trying to play media");
	                	 stopForeground(true);
	                }
	            }
	            onBufferingUpdateCount +=1;
	        }
	    }
}
