/*
 * Gives Unity access to GCM registration, unregistration, test sends and delivery of incoming
 * payloads. Static lifecycle hooks keep a foreground flag that receivedNotification returns to the
 * broadcast receiver. Each network operation is started on the UI thread through
 * runSafelyOnUiThread as an AsyncTask. The blocking GCM call runs in doInBackground, and
 * onPostExecute reports the outcome via UnitySendMessage. Registration and sender ids persist in a
 * private SharedPreferences file. register skips the network when an id is stored, and test sends
 * require a stored sender id.
 */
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

public class GoogleCloudMessagingPlugin extends GoogleCloudMessagingPluginBase {
	
	public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * It is static so the static lifecycle hooks can set it without an instance.
	 * receivedNotification reads it to choose its return value.
	 */
	private static boolean  _isAppInForeground;
	
	private GoogleCloudMessaging _gcmInstance;
	private SharedPreferences _prefs;
	private String _registrationId;
	private String _gcmSenderId;
	/**
	 * Gives each upstream message an increasing id: "1" for the first send, then "2", and so on,
	 * for the life of this object.
	 */
	private AtomicInteger _messageIdMaker = new AtomicInteger();
	/**
	 * checkForNotifications prefers this intent over the one that started the activity.
	 */
	private Intent _lastIntent;
	
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";
    
    /**
     * The flag is only accurate if the host activity forwards onStart and onResume (true) and
     * onStop and onPause (false).
     */
    public static void onStart() {
    	_isAppInForeground = true;
    }
    
    public static void onResume() {
    	_isAppInForeground = true;
    }
    
    public static void onStop() {
    	_isAppInForeground = false;
    }
    public static void onPause() {
    	_isAppInForeground = false;
    }
    
    // keep the latest intent so checkForNotifications can read its extras
    
    public static void onNewIntent(Intent intent) {
    	Log.i("Prime31","got new intent: "+intent);
    	// Stores the intent on the object returned by instance(), since this method is static.
    	instance()._lastIntent = intent;
    }
    
    /**
     * Created lazily on first use, which requires getActivity() to be non-null at that point.
     */
    private GoogleCloudMessaging gcmInstance() {
    	if (_gcmInstance == null) {
    		_gcmInstance = GoogleCloudMessaging.getInstance(this.getActivity());
    	}
    	
    	return _gcmInstance;
    }
    
    private SharedPreferences prefsInstance() {
    	if (_prefs == null) {
    		// The file is named after this class and opened in private mode. Registration,
    		// unregistration and sending all read and write this same store.
    		_prefs = getActivity().getSharedPreferences(GoogleCloudMessagingPlugin.class.getSimpleName(), Context.MODE_PRIVATE);
        }
        return _prefs;
	}
    
    private class CloudSendMessageTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String[] params) {
        	// The sender id is only written after a successful registration, so a missing value
        	// means no registration has completed.
        	String gcmSenderId = prefsInstance().getString(PROPERTY_GCM_SENDER_ID, null);
        	if (gcmSenderId == null) {
        		Log.i("Prime31", "gcmSenderId is null which means that you have not yet registered. Aborting to avoid error.");
        		return "not registered";
        	}
        	
            try {
                Bundle data = new Bundle();
                data.putString("title", "Test Message Title");
                data.putString("subtitle", "Test Message Subtitle");
                data.putString("tickerText", "Ticker Text Test String");
                data.putString("message", params[0]);
                String messageId = Integer.toString(_messageIdMaker.incrementAndGet());
                Log.i("Prime31", "sending test to: " + gcmSenderId + "@" + "gcm.googleapis.com" + " with data: " + data.toString());
                // Sends upstream to "<senderId>@gcm.googleapis.com" with a bundle of fixed title,
                // subtitle and ticker strings plus the caller's message.
                gcmInstance().send(gcmSenderId + "@" + "gcm.googleapis.com", messageId, data);
                return "1";
            }
            
            catch (Exception e) {
            	// The exception's message becomes the task result, which onPostExecute logs as the
            	// error.
            	return e.getMessage();
            }
        }

        protected void onPostExecute(String didSendIfThisIsOne) {
            if (didSendIfThisIsOne == "1") {
            	Log.i("Prime31", "Message successfully sent");
            } else {
            	Log.i("Prime31", "Message failed to send with error: " + didSendIfThisIsOne);
            }
        }
    }

    private class CloudRegistrationTask extends AsyncTask<Void, Integer, String> {
        protected String doInBackground(Void[] params) {
            String msg = null;
            try {
                // this is the call to GCM to register us, it runs away from the UI thread
                _registrationId = gcmInstance().register(_gcmSenderId);
              
                // for persistence
                SharedPreferences.Editor editor = prefsInstance().edit();
                editor.putString(PROPERTY_REG_ID, _registrationId);
                editor.putString(PROPERTY_GCM_SENDER_ID, _gcmSenderId);
                // commit writes synchronously, which is acceptable here because this runs on the
                // background thread.
                editor.commit();
            } catch (Exception ex) {
                // A null msg means success; any exception text means failure.
                msg = ex.getMessage();
            }
            return msg;
        }

        protected void onPostExecute(String msg) {
        	// content of "msg" is "null" when success registration etc
        	if (msg == null)
        		UnitySendMessage("registrationSucceeded", _registrationId);
        	else
        		UnitySendMessage("registrationFailed", msg);
        	
        }
    }
    
    private class CloudUnregistrationTask extends AsyncTask<Void, Integer, String> {
    	protected String doInBackground(Void[] params) {
            String msg = null;
            try {
            	gcmInstance().unregister();
                
                // we made it here so registration was removed and lets update our persistent store to match
                SharedPreferences.Editor editor = prefsInstance().edit();
                // Removing both keys makes a later register() perform a fresh network registration
                // and makes sendTestMessage report "not registered".
                editor.remove(PROPERTY_REG_ID);
                editor.remove(PROPERTY_GCM_SENDER_ID);
                editor.commit(); 
                _registrationId = null;
            } catch (Exception ex) {
                msg = ex.getMessage();
            }
            return msg;
        }

        protected void onPostExecute(String msg) {
        	if (msg == null)
        		UnitySendMessage("unregistrationSucceeded", "");
        	else
        		UnitySendMessage("unregistrationFailed", msg);
        }
	}
    
  	// sendet eine Benachrichtigung, wenn Broadcast empfangen wird
    // called from GCMBroadcastReceiver
    
    // sends a notification when the broadcast was received
    // messeage from BroadcastReceiver
    public boolean receivedNotification(String jsonPayload) {
    	// Forwards the payload to Unity first. It returns false if that call throws; otherwise it
    	// returns the foreground flag. On false, GCMBroadcastReceiver posts a system notification.
    	try {
    		 Log.i("Prime31","app IS in the foreground. sending notification to Unity");
    	     UnitySendMessage("notificationReceived", jsonPayload);
    	} catch(Exception e) {
    		Log.i("Prime31","something wrong happened.");
    		return false;
    	}
    	
    	if (_isAppInForeground)
    		return true;
    	
    	return false;
    }
	
    public void checkForNotifications() {
    	// The extra is not removed after it is read, so calling this again with the same intent
    	// forwards the same payload again.
    	Bundle extras = null;
    	if (_lastIntent != null)
    		extras = _lastIntent.getExtras();
    	else
    		extras = getActivity().getIntent().getExtras();
    	
    	if (extras != null && extras.containsKey("notificationData")) {
    		receivedNotification(extras.getString("notificationData"));
    	}
    }
    
    public void register(final String gcmSenderId) {
    	_gcmSenderId = gcmSenderId;
    	// A stored id means an earlier registration succeeded. Unity is then told at once with
    	// that id, and no background task is started.
    	_registrationId = prefsInstance().getString(PROPERTY_REG_ID, null);
    	
    	// we are already successfully registered so notify our C# code right away
    	if (_registrationId != null) {
    		UnitySendMessage("registrationSucceeded", _registrationId);
    		return;
    	}
    	
    	// easy code to run our registration code safely on the UI thread
    	runSafelyOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			new CloudRegistrationTask().execute();
    		}
    	});
    }
    
    public void unRegister() {
    	// Reads the stored id rather than the field, so this check also holds right after a
    	// process restart.
    	_registrationId = prefsInstance().getString(PROPERTY_REG_ID, null);
    	if (_registrationId == null) {
    		UnitySendMessage("unregistrationFailed", "Device was not registered so it cannot be unregistered.");
    		return;
    	}
    	
    	// easy code to run our unregistration code safely on the UI thread
    	runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CloudUnregistrationTask().execute();
            }
        });
    }
    
    public void sendTestMessage(final String message) {
    	// easy code to run our send code safely on the UI thread
    	runSafelyOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			new CloudSendMessageTask().execute(message);
    		}
    	});
    }
    
    public void cancelAll() {
    	// Runs on the UI thread and clears every notification this app has posted, including the
    	// one using NOTIFICATION_ID.
    	runSafelyOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            	notificationManager.cancelAll();
    		}
    	});
    }
    
}
