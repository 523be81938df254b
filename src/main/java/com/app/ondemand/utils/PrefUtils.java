/*
 * Wraps SharedPreferences reads and writes in static calls. The *SharedPref methods fix the file
 * to SHARED_PREF_NAME and delegate to the *Pref methods, which take the file name as an argument.
 * Those methods open the file in private mode and write through commit, so each write is stored
 * synchronously before the call returns. Every method checks the context first: with a null
 * context, writes do nothing and reads return the given default.
 */
package com.app.ondemand.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Preference utility functions to simplify code.
 * 
 */
public class PrefUtils {

	/**
	 * Name of the file behind every *SharedPref method; the *Pref methods accept any other name.
	 */
	private static String SHARED_PREF_NAME = "SHARED_PREF_NAME";
	
	public static void putStringSharedPref(Context context, String key, String value) {
		PrefUtils.putStringPref(context, SHARED_PREF_NAME, key, value);
	}
	
	public static void putIntSharedPref(Context context, String key, int value) {
		PrefUtils.putIntPref(context, SHARED_PREF_NAME, key, value);
	}
	
	public static void putLongSharedPref(Context context, String key, long value) {
		PrefUtils.putLongPref(context, SHARED_PREF_NAME, key, value);
	}
	
	public static void putBooleanSharedPref(Context context, String key, boolean value) {
		PrefUtils.putBooleanPref(context, SHARED_PREF_NAME, key, value);
	}
	
	public static String getStringSharedPref(Context context, String key, String def) {
		return PrefUtils.getStringPref(context, SHARED_PREF_NAME, key, def);
	}
	
	public static int getIntSharedPref(Context context, String key, int def) {
		return PrefUtils.getIntPref(context, SHARED_PREF_NAME, key, def);
	}
	
	public static long getLongSharedPref(Context context, String key, long def) {
		return PrefUtils.getLongPref(context, SHARED_PREF_NAME, key, def);
	}
	
	public static boolean getBooleanSharedPref(Context context, String key, boolean def) {
		return PrefUtils.getBooleanPref(context, SHARED_PREF_NAME, key, def);
	}
	
	/**
	 * The three keys end up removed in a single commit rather than set to empty, because the
	 * editor's remove for a key replaces the earlier put for that key.
	 */
	public static void clearParamsSharedPref(Context context, String key1, String key2, String key3) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key1, "");
			edit.putString(key2, "");
			edit.putString(key3, "");
			edit.remove(key1).remove(key2).remove(key3);
			edit.commit();
			
		}
	}
	/**
	 * Same as putStringParamsPref on the default file; pass empty keys for unused pairs.
	 */
	public static void putStringParamsSharedPref(Context context, String key1, String value1, String key2, String value2, String key3, String value3) {
		PrefUtils.putStringParamsPref(context, SHARED_PREF_NAME, key1, value1, key2, value2, key3, value3);
	}

	/**
	 * key1 is always written, while key2 and key3 are written only when non-empty. For example,
	 * keys ("a", "", "c") store values under a and c only. All puts share one editor, so a single
	 * commit stores them together.
	 */
	public static void putStringParamsPref(Context context, String prefName, String key1, String value1, String key2, String value2, String key3, String value3) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = pref.edit().putString(key1, value1);
			if (!TextUtils.isEmpty(key2)) {
				editor.putString(key2, value2);
			}
			if (!TextUtils.isEmpty(key3)) {
				editor.putString(key3, value3);
			}

			editor.commit();
		}
	}

	/**
	 * Each single-value put opens its own editor and commits immediately.
	 */
	public static void putStringPref(Context context, String prefName, String key, String value) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			pref.edit().putString(key, value).commit();
		}
	}

	public static void putIntPref(Context context, String prefName, String key, int value) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			pref.edit().putInt(key, value).commit();
		}
	}
	
	public static void putLongPref(Context context, String prefName, String key, long value) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			pref.edit().putLong(key, value).commit();
		}
	}

	public static void putBooleanPref(Context context, String prefName, String key, boolean value) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			pref.edit().putBoolean(key, value).commit();
		}
	}

	/**
	 * The default is returned both for a null context and for a missing key. A key stored as
	 * another type makes SharedPreferences throw ClassCastException instead; the same holds for
	 * the int, long and boolean readers below.
	 */
	public static String getStringPref(Context context, String prefName, String key, String def) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			return pref.getString(key, def);
		}
		return def;
	}

	public static int getIntPref(Context context, String prefName, String key, int def) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			return pref.getInt(key, def);
		}
		return def;
	}
	
	public static long getLongPref(Context context, String prefName, String key, long def) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			return pref.getLong(key, def);
		}
		return def;
	}

	public static boolean getBooleanPref(Context context, String prefName, String key, boolean def) {
		if(context != null) {
			SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			return pref.getBoolean(key, def);
		}
		return def;
	}
	

}
