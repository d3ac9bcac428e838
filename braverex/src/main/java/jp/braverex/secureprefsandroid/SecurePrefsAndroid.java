/*
 * Reads every entry in the app's private SharedPreferences file, which is named after the package,
 * and formats it for Unity as a list of key:type pairs.
 */
package jp.braverex.secureprefsandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Set;

public class SecurePrefsAndroid {
	
	public String getAllPrefs() {
		Map<String, ?> allPrefs = allPrefs();
		Set<String> setKeys = allPrefs.keySet();

		StringBuffer buf = new StringBuffer();
		for(String key : setKeys) {
			buf.append(key);
			buf.append(":");
			// Long also reports int and Double reports float, while Boolean or string-set values
			// report null. For example, lv=3 and name="a" give "lv:int,name:string,", with each
			// pair ending in a comma.
			if(allPrefs.get(key) instanceof Integer)
				buf.append("int");
			else if(allPrefs.get(key) instanceof Long)
				buf.append("int");
			else if(allPrefs.get(key) instanceof Double)
				buf.append("float");
			else if(allPrefs.get(key) instanceof Float)
				buf.append("float");
			else if(allPrefs.get(key) instanceof String)
				buf.append("string");
			else
				buf.append("null");
			buf.append(",");
		}
		
		return buf.toString();
	}
	
	public Map<String, ?> allPrefs() {
		// Requires UnityPlayer.currentActivity to be set.
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Activity.MODE_PRIVATE);
		return sp.getAll();
	}

}
