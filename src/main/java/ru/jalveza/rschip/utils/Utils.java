/*
 * Reads and writes two user settings: the chosen locale, kept in the given activity's private
 * preferences, and the push-enabled flag, kept in the default shared preferences.
 */
package ru.jalveza.rschip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {

	/**
	 * Returns an empty string until a locale has been saved.
	 */
	public static String getCurrLocale(Activity activity) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getString("CURR_LOCALE", "");
	}

	public static void setCurrLocale(Activity activity, String locale) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putString("CURR_LOCALE", locale).commit();
	}
	
	/**
	 * Defaults to true when the flag has never been saved.
	 */
	public static boolean isPushEnabled(Context context) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("PUSH_ENABLED", true);
    }

	public static void setPushEnabled(Context context, boolean isEnabled) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("PUSH_ENABLED", isEnabled).commit();
	}
}
