package jp.braverex.androidgcmplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase
{
	/**
	 * This is static so the receiver can read it through receivedNotification. Start and resume
	 * set it; stop and pause clear it.
	 */
	private static boolean _isAppInForeground;
	private GoogleCloudMessaging _gcmInstance;
	private SharedPreferences _prefs;
	private String _gcmSenderId;
	private String _registrationId;
	private AtomicInteger _messageIdMaker = new AtomicInteger();
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";
	private Intent _lastIntent;
	public static final String EXTRA_MESSAGE = "message";


	public static void onStart()
	{
		_isAppInForeground = true;
	}

	public static void onResume()
	{
		_isAppInForeground = true;
	}

	public static void onStop()
	{
		_isAppInForeground = false;
	}

	public static void onPause()
	{
		_isAppInForeground = false;
	}

	public static void onNewIntent(Intent intent)
	{
		Log.i( "PushPlugin", "got new intent: " + intent );
		// Kept so checkForNotifications prefers the newest intent over the one that launched the
		// activity.
		instance()._lastIntent = intent;
    }


	private GoogleCloudMessaging gcmInstance()
	{
		if( _gcmInstance == null )
			_gcmInstance = GoogleCloudMessaging.getInstance( getActivity() );

		return _gcmInstance;
	}


	private SharedPreferences prefsInstance()
	{
		// The preferences file is named after this class, so renaming the class orphans the stored
		// registration and sender IDs.
		if( _prefs == null )
			_prefs = this.getActivity().getSharedPreferences( GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE );

		return _prefs;
	}


	// sends any push notifications to Unity
	public boolean receivedNotification( String notificationJson )
	{
		// Unity is messaged even when backgrounded. The return value only tells the receiver
		// whether it still needs to post a tray notification; it is false on any exception.
		try
		{
			Log.i( "PushPlugin", "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", notificationJson );
		}
		catch( Exception e )
		{
			Log.i( "PushPlugin", "something wrong happened." );
			return false;
		}

		// the static flags set from the Activity lifecycle callbacks tell whether we really are in the foreground
		return _isAppInForeground;
	}


	// this is necessary to catch the notification payload on app launch. This isnt strictly necessary
	// if you have launchMode set to other than default as you can easily get the Intent extras in the onNewIntent.
	public void checkForNotifications()
	{
		Bundle extras;

		// onNewIntent stores off the latest intent so that when checking for it later
		// we can get it if we need to.
		if( _lastIntent != null )
			extras = _lastIntent.getExtras();
		else
			extras = getActivity().getIntent().getExtras();

		// we check here to see if the key "notificationData" exists
		if( extras != null && extras.containsKey( "notificationData" ) )
		{
			// pass the payload through to the standard notification handler
			receivedNotification( extras.getString( "notificationData" ) );
		}
	}


	public void register( final String gcmSenderId )
	{
		_gcmSenderId = gcmSenderId;

		// check to see if we are already registered
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		if( _registrationId != null )
		{
			UnitySendMessage( "registrationSucceeded", _registrationId );
		}

		// no registration Id so we need to attempt to register with Google. This has to be done in an AsyncTask
		else
		{
			// AsyncTask must be created and executed on the UI thread, so the task is built inside
			// the runnable.
			runSafelyOnUiThread( new Runnable()
			{

				@Override
				public void run()
				{
					new CloudRegistrationTask().execute();
				}
			});
		}
	}


	public void unRegister()
	{
		// check to see if we are already registered
		_registrationId = prefsInstance().getString( PROPERTY_REG_ID, null );
		if( _registrationId == null )
		{
			UnitySendMessage( "unregistrationFailed", "Device was not registered so it cannot be unregistered." );
		}
		else
		{
			runSafelyOnUiThread( new Runnable()
			{

				@Override
				public void run()
				{
					new CloudUnregistrationTask().execute();
				}
			});
		}
	}


	private class CloudRegistrationTask extends AsyncTask<Void,Void,String>
	{

		@Override
		protected String doInBackground( Void... params )
		{
			String msg;
			try
			{
				// register blocks on the network, which is why it runs in doInBackground.
				_registrationId = gcmInstance().register( _gcmSenderId );
				// null is the success marker that onPostExecute checks; any non-null value is
				// reported as a failure message.
				msg = null;

				// Persist the registration ID & sender id - no need to register again.
				SharedPreferences.Editor editor = prefsInstance().edit();
				editor.putString( PROPERTY_REG_ID, _registrationId );
				editor.putString( PROPERTY_GCM_SENDER_ID, _gcmSenderId );
				editor.commit();
			}
			catch( Exception ex )
			{
				msg = ex.getMessage();
			}
			return msg;
		}


		@Override
		protected void onPostExecute( String msg )
		{
			if( msg == null )
			{
				UnitySendMessage( "registrationSucceeded", _registrationId );
			}
			else
			{
				UnitySendMessage( "registrationFailed", msg );
			}
		}
	}


	private class CloudSendMessageTask extends AsyncTask<String,Void,String>
	{

		@Override
		protected String doInBackground( String... messages )
		{
			String msg;

			// The sender ID is read from preferences, so sending works only after a registration
			// has been persisted.
			String gcmSenderId = prefsInstance().getString( PROPERTY_GCM_SENDER_ID, null );
			if( gcmSenderId == null )
			{
				Log.i( "PushPlugin", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error." );
				return "not registered";
			}

			try
			{
				Bundle data = new Bundle();
				data.putString("title", "Test Message Title");
				data.putString("subtitle", "Test Message Subtitle");
				data.putString("tickerText", "Ticker Text Test String");
				data.putString("message", messages[0]);
				// IDs count up from 1 for this plugin instance. The atomic counter keeps them
				// distinct across background threads.
				String msgId = Integer.toString( _messageIdMaker.incrementAndGet() );

				Log.i( "PushPlugin", "sending test to: " + gcmSenderId + "@gcm.googleapis.com with data: " + data.toString() );
				gcmInstance().send( gcmSenderId + "@gcm.googleapis.com", msgId, data );

				msg = "1";
			}
			catch( Exception ex )
			{
				msg = ex.getMessage();
			}
			return msg;
		}


		@Override
		protected void onPostExecute( String msg )
		{
			if( msg == "1" )
			{
				Log.i( "PushPlugin", "Message successfully sent" );
			}
			else
			{
				Log.i( "PushPlugin", "Message failed to send with error: " + msg );
			}
		}
	}


	// Sends a test notification to the app
	public void sendTestMessage( final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				new CloudSendMessageTask().execute( message );
			}
		});
	}


	private class CloudUnregistrationTask extends AsyncTask<Void,Void,String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			// It stays null only when both unregister and the preference cleanup complete.
			String msg = null;
			try
			{
				gcmInstance().unregister();

				// clear out our data and allow the user to register again if they
				// want, starting a completely fresh registration
				SharedPreferences.Editor editor = prefsInstance().edit();
				editor.remove( PROPERTY_REG_ID );
				editor.remove( PROPERTY_GCM_SENDER_ID );
				editor.commit();

				// With the field and the preferences both cleared, the next register call goes to
				// Google again.
				_registrationId = null;
			}
			catch( Exception ex )
			{
				msg = ex.getMessage();
			}
			return msg;
		}


		@Override
		protected void onPostExecute( String msg )
		{
			if( msg == null )
			{
				UnitySendMessage( "unregistrationSucceeded", "" );
			}
			else
			{
				UnitySendMessage( "unregistrationFailed", msg );
			}
   }
	}

	//  Clears all notifications from the notification manager
	public void cancelAll()
	{
		runSafelyOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				NotificationManager nm = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
				// This also removes the receiver's NOTIFICATION_ID notification.
				nm.cancelAll();
			}
		});
	}
}
