/*
 * Registers, on its first broadcast, a phone-state listener that tracks call state. When a media
 * player section is configured, an incoming ring sends ACTION_PAUSE_RECEIVER to the media player
 * service. A return to idle sends ACTION_START_RECEIVER.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;

public class CallReceiver extends BroadcastReceiver{
	Context context;
	MainConfig appState;
	TelephonyManager telManager;
	boolean noCallListenerYet=true;
	 @Override
	 public void onReceive(Context context, Intent intent){
	  // The listener reads context and appState, so both are stored before it is registered.
	  this.context=context;
	  appState=Utils.getAppConfig(context);
	  // The flag keeps later broadcasts to this same instance from registering the listener again.
	  if(noCallListenerYet){
		   telManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		   telManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		   noCallListenerYet=false;//only do it the first time
	  }
	 }
	 // Create a new PhoneStateListener
	 private final PhoneStateListener phoneListener = new PhoneStateListener() {
	  @Override
	  public void onCallStateChanged(int state, String incomingNumber) {
		try{
	   switch (state) {
	    // Idle sends a resume request. The service acts on it only if the ringing pause set its
	    // fromReceiver flag, so music the user paused stays paused.
	    case TelephonyManager.CALL_STATE_IDLE: {
	    	if(appState.getMpSection()!=-1){
				Intent sIntent=new Intent(context,MediaPlayerService.class);
				sIntent.putExtra("media_action",MediaPlayerService.ACTION_START_RECEIVER);
				sIntent.setAction("ACTION_START_RECEIVER");
				context.startService(sIntent);
		    }
	     break;
	    }
	    // Only ringing pauses. Off-hook falls to default and does nothing.
	    case TelephonyManager.CALL_STATE_RINGING: {
	    	if(appState.getMpSection()!=-1){
	    		Intent sIntent=new Intent(context,MediaPlayerService.class);
	    		sIntent.putExtra("media_action",MediaPlayerService.ACTION_PAUSE_RECEIVER);
	    		sIntent.setAction("ACTION_PAUSE_RECEIVER");
	    		context.startService(sIntent);
		    }
	    	break;
	    }
	    default:
	     break;
	   }
	  }catch(Exception ex){
		  // errors while notifying the media player service are ignored
	  }
	 }
	};
}
