/*
 * Stops the media player service when audio becomes noisy, such as headphones being unplugged. Any
 * other action is ignored.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {

	public IntentReceiver(){}
	@Override
	public void onReceive(Context ctx,Intent intent)
	{
	  if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
	  {
				Intent myIntent=new Intent(ctx,MediaPlayerService.class);
			    ctx.stopService(myIntent);
	  }
	}
}
