package com.cytalix.fantasy.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shared settings live in the app's default preferences. Secure ones (the access token) live in
 * their own private preferences file. Getters without a default give null, 0 or false when the key
 * is missing.
 */
public class PublicSettings {

    private static final String SECURE_PREFERENCES_FILE = "secure_preferences";

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences getSecurePreferences(Context context) {
        return context.getSharedPreferences(SECURE_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static String getSecurePreferenseString(String key, Context context) {
        return getSecurePreferences(context).getString(key, null);
    }

    public static void setSecurePreferenseString(String key, String value, Context context) {
        getSecurePreferences(context).edit().putString(key, value).commit();
    }

    public static String getSharedPreferenseString(String key, Context context) {
        return getSharedPreferences(context).getString(key, null);
    }

    public static String getSharedPreferenseString(String key, String defaultValue, Context context) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so the getters give their default again.
     */
    public static void setSharedPreferenseString(String key, String value, Context context) {
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static int getSharedPreferenseInt(String key, int defaultValue, Context context) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setSharedPreferenseInt(String key, int value, Context context) {
        getSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getSharedPreferenseBoolean(String key, Context context) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    public static void setSharedPreferenseBoolean(String key, boolean value, Context context) {
        getSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
