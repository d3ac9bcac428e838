/*
 * Receives GCM broadcast intents and ignores any whose message type is null, a send error or a
 * deleted-messages notice. For a real push, onReceive turns the intent extras into a JSON string
 * and offers it to the plugin through receivedNotification. If that call returns false or throws,
 * sendNotification posts a system notification instead. Tapping that notification opens the
 * package's launch activity with the JSON under "notificationData", where the plugin's
 * checkForNotifications reads it back.
 */
package jp.braverex.androidgcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	static final String TAG = "Prime31-GCMReceiver";
	/**
	 * Every posted notification uses this one id, so a new push replaces the one already shown
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 101;
	
	/**
	 * Copies each extra into a map and serializes it with JSONObject, so extras {message="hi"}
	 * become {"message":"hi"}. Key order follows the HashMap. Any exception, such as a null bundle
	 * failing on keySet, is logged and yields "{}", so callers get a JSON string in every case.
	 */
	private String jsonize(Bundle extras) {
		try {
			Map<String, Object> json = new HashMap<String, Object>();
			for (String key : extras.keySet()) {
				json.put(key, extras.get(key));
			}
		    return new JSONObject(json).toString();
		} catch(Exception e) {
			Log.i(TAG,"Error creating JSON" + e.getMessage());
		}
		return "{}";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		Bundle extras = intent.getExtras();
		
		// getMessageType gives null for intents that are not GCM messages, which the next check
		// filters out.
		String messageType = gcm.getMessageType(intent);
        Log.i(TAG, "recieved broadcast. message type from bundle is " + messageType);
        
        if (messageType == null) {
            Log.i(TAG, "received a null message type so we arent interested. aborting");
            return;
        }
        
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.i(TAG, "received a send error so aborting");
            return;
        }
        
        if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            // this just means that one or more messages were deleted which is completely opaque to us. lets bail
            Log.i(TAG, "received a message deleted so aborting");
            return;
        }
        
        Log.i(TAG, "received a proper push notification.");
        
        // hand the payload to the plugin; if the app is not in the foreground, post a notification instead
        String payload = this.jsonize(extras);
        // It starts as false, so if the plugin call throws, the code falls through to posting a
        // notification.
        boolean didSendNotification = false;
		try {
			didSendNotification = GoogleCloudMessagingPlugin.instance().receivedNotification(payload);
		} catch(Exception e) {
		}
		if(didSendNotification) {
			Log.i(TAG,"got notification while running. sending to Unity");
		} else {
			Log.i(TAG,"got notification while we are NOT running so posting now");
			try {
				sendNotification(context, extras, payload);
			} catch(Exception e) {
				Log.i(TAG,"Exception creating and sending notification: "+e);
			}
		}
		
	}
	
	/**
	 * Builds an explicit intent for the launch activity's component and wraps it in a
	 * PendingIntent with request code 0 and FLAG_CANCEL_CURRENT. Any earlier pending intent is
	 * replaced, so a tap delivers the newest payload. If the package has no launch intent,
	 * getLaunchIntentForPackage returns null; the resulting exception is caught in onReceive.
	 */
	private void sendNotification(Context context, Bundle extras, String payload) {
		
		// get the class of the launch activity of this package
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String className = launchIntent.getComponent().getClassName();
        
        ComponentName comp = new ComponentName(context.getPackageName(), className);
        @SuppressWarnings("all")
        Intent intent = new Intent().setComponent(comp);
        // checkForNotifications in the plugin reads the payload back under this key.
        intent.putExtra("notificationData", payload);
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        NotificationManager noteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        @SuppressWarnings("all")
        NotificationCompat.Builder build = new NotificationCompat.Builder(context);
        build.setContentIntent(pintent);
        build.setAutoCancel(true);
        build.setSmallIcon(context.getApplicationInfo().icon);
        build.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        
        // if we got a message key then use it otherwise leave the text empty
        if (extras.containsKey("message"))
        	build.setContentText(extras.getString("message"));
        else
        	build.setContentText("");
        
        // ticker
        String tickerText = "Push Notification Received (default tickerText)";
        
        // sound
        build.setDefaults(Notification.DEFAULT_SOUND);
        // Without a "message" extra, the ticker keeps the default text above while the content
        // text stays empty.
        if (extras.containsKey("message"))
        	tickerText = extras.getString("message");
        build.setTicker(tickerText);
        
        // current time
        build.setWhen(System.currentTimeMillis());
        
        noteManager.notify(NOTIFICATION_ID, build.build());
        Log.i(TAG,"notification posted");
        
	}
}
