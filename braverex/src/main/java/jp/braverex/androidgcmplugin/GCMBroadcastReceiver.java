/*
 * Handles incoming Google Cloud Messaging broadcasts and ignores null, send-error and deleted
 * message types. For a real message, it turns the intent extras into a JSON string and first
 * offers it to the plugin for Unity. If the plugin does not report a foreground delivery, it posts
 * a system notification instead. Tapping that notification relaunches the app's launcher activity
 * with the JSON in its extras.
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

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    static final String TAG = "PushPlugin-GCMReceiver";
	/**
	 * Every notification is posted under this one id, so a newer push replaces the one already
	 * shown rather than adding another.
	 */
	public static final int NOTIFICATION_ID = 101;
	
	
	/**
	 * Copies every extra into a map that JSONObject can serialize; any exception, such as a null
	 * bundle, is logged and yields "{}", so callers get a string in either case.
	 */
	private String jsonize( Bundle b )
	{
		try
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			for( String key : b.keySet() )
				map.put( key, b.get( key ) );
			return new JSONObject( map ).toString();
		}
		catch( Exception e )
		{
			Log.i( TAG, "Error creating JSON" + e.getMessage() );
			return "{}";
		}
		

	}
	
	
	@Override
    public void onReceive( Context context, Intent intent )
    {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( context );
		Bundle extras = intent.getExtras();
		String messageType = gcm.getMessageType( intent );
		Log.i( TAG, "recieved broadcast. message type from bundle is " + messageType );
		
		// we are only interested in non-null messages. null is usually received from sending push types that we
		// shouldnt actually do anything with
		if( messageType == null )
		{
			Log.i( TAG, "received a null message type so we arent interested. aborting" );
		}
		else if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) )
		{
			Log.i( TAG, "received a send error so aborting" );
		}
		else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) )
		{
			Log.i( TAG, "received a message deleted so aborting" );
		}
		else
		{
			Log.i( TAG, "received a proper push notification." );

			String json = jsonize( extras );
			boolean isUnityReady = false;
			// receivedNotification returns true only when the Unity message went out and the app
			// is flagged as in the foreground; any exception leaves the flag false, so the
			// notification is posted locally instead.
			try
			{
				isUnityReady = GoogleCloudMessagingPlugin.instance().receivedNotification( json );
			}
			catch( Exception e ){}

			if( isUnityReady )
			{
				Log.i( TAG, "got notification while running. sending to Unity" );	
			}
			else
			{
				Log.i( TAG, "got notification while we are NOT running so posting now" );
	        	// Failures while building or posting the notification are only logged, so
	        	// onReceive finishes either way.
	        	try
	        	{
					sendNotification( context, extras, json );
				}
				catch( Exception e )
				{
					Log.i( TAG, "Exception creating and sending notification: " + e );		
				}
			}
		}
    }
    
    
    private void sendNotification( Context context, Bundle extras, String fullJson )
    {
    	// Resolves the launcher activity of this package so the notification tap opens the app's
    	// normal entry point.
    	String launcher = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() ).getComponent().getClassName();
    	ComponentName comp = new ComponentName( context.getPackageName(), launcher );
    	
    	// Clicking the notification itself will simply launch the app
    	Intent notificationIntent = new Intent().setComponent( comp );

    	// checkForNotifications reads this "notificationData" key when the app is launched from
    	// the notification.
    	notificationIntent.putExtra( "notificationData", fullJson );
    	
    	// we now have an intent so create it and pass that
    	PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );
		mBuilder.setContentIntent( contentIntent );
		mBuilder.setAutoCancel( true );
		mBuilder.setSmallIcon( context.getApplicationInfo().icon );
		
		// grab the title from the application info
		mBuilder.setContentTitle( context.getApplicationInfo().loadLabel( context.getPackageManager() ) );
		
		// set the message from the payload
		if( extras.containsKey( "message" ) )
			mBuilder.setContentText( extras.getString( "message" ) );
		else
			mBuilder.setContentText("");

		// the ticker text is always set, falling back to a default
		String tickerText = "Push Notification Received (default tickerText)";
		// Only the default sound is requested; vibration and lights are not enabled here.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		// When the payload has a "message" extra it becomes the ticker; otherwise the fixed
		// default text stays.
		if( extras.containsKey( "message" ) )
		{
			tickerText = extras.getString( "message" );
		}
		mBuilder.setTicker( tickerText );
		
		// set the time of the message
		mBuilder.setWhen( System.currentTimeMillis() );
		
		// finally, build and send the notification
		mNotificationManager.notify( NOTIFICATION_ID, mBuilder.build() );
		
		Log.i( TAG, "notification posted" );
    }     

}
