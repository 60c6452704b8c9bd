/*
 * Handles a GCM intent handed over by the wakeful broadcast receiver and turns it into a
 * status-bar notification. Send errors and server-side deletions are reported with the extras'
 * text. For a normal message, the "message" extra is also saved in private preferences under
 * "pushMessage". Every notification opens MainActivity when tapped. The wake lock is released at
 * the end for every message type.
 */
package com.rallalia.mobappcreator.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.rallalia.mobappcreator.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mobappcreator.app_56674_83124.R;

public class GcmIntentService extends IntentService {
    
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);        
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // An intent with empty extras posts nothing but still releases the wake lock below.
        if (!extras.isEmpty()) {  
            
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String message = extras.getString("message");
                SharedPreferences appInstallInfo = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);				
				// commit writes synchronously, so the message is stored before the notification
				// appears.
				appInstallInfo.edit().putString("pushMessage", message).commit();
                sendNotification(message);
            }
              
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }    

    /**
     * Builds the notification with the older Notification API. It carries the app name as title,
     * auto-cancels on tap, and uses the default sound and vibration.
     */
    private void sendNotification(String message){
    	
    	int icon = R.drawable.icon;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();
        
    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = new Notification(icon, tickerText, when);
    	
    	Context context = this;
    	CharSequence contentTitle = context.getString(R.string.app_name);
    	CharSequence contentText = message;
    	Intent notificationIntent = new Intent(context, MainActivity.class);  
    	// Tapping brings an existing MainActivity to the front, clearing activities above it,
    	// rather than stacking a new instance.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    	
    	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
    	// A fixed id of 0 means each new notification replaces the previous one.
    	mNotificationManager.notify(0, notification);
    	
    }

}
