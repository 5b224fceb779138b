/*
 * Wraps one private SharedPreferences file with typed get and set helpers and a fixed set of key
 * names. The keys cover login, search criteria, subscriptions, message filters, session and
 * display flags. Every setter opens an editor, writes one change and applies it. Getters fall back
 * to "", 0 or false when a key is absent.
 */
package com.m123.chat.android.library.application;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * These strings are the names stored on disk. They must stay exactly as written, spelling
     * included, or values saved under the old name are no longer read.
     */
    public static final String KEY_PREFS_PASSWORD = "PREFERENCES_PASSWORD";

    public static final String KEY_PREFS_LOGIN = "PREFERENCES_LOGIN";

    public static final String KEY_PREFS_CRITERIA_TYPE = "PREFERENCES_CRITERIA_TYPE";

    public static final String KEY_PREFS_CRITERIA_COUNTRY_LABEL = "PREFERENCES_CRITERIA_COUNTRY_LABEL";

    public static final String KEY_PREFS_CRITERIA_COUNTRY_ISO3 = "PREFERENCES_CRITERIA_COUNTRY_IOS3";

    public static final String KEY_PREFS_CRITERIA_DEPARTMENT_IDENTIFIER = "PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER";

    public static final String KEY_PREFS_CRITERIA_DEPARTMENT_LABEL = "PREFERENCES_CRITERIA_DEPARTMENT_LABEL";

    public static final String KEY_PREFS_CRITERIA_MINDISTANCE = "PREFERENCES_CRITERIA_MINDISTANCE";

    public static final String KEY_PREFS_CRITERIA_MAXDISTANCE = "PREFERENCES_CRITERIA_MAXDISTANCE";

    public static final String KEY_PREFS_CRITERIA_BYDISTANCE = "PREFERENCES_CRITERIA_BYDISTANCE";

    public static final String KEY_PREFS_CRITERIA_BYCOUNTRYANDDPT = "PREFERENCES_CRITERIA_BYCOUNTRYANDDPT";

    public static final String KEY_PREFS_CRITERIA_SEX = "PREFERENCES_CRITERIA_SEX";

    public static final String KEY_PREFS_CRITERIA_MAXAGE = "PREFERENCES_CRITERIA_MAXAGE";

    public static final String KEY_PREFS_CRITERIA_MINAGE = "PREFERENCES_CRITERIA_MINAGE";

    public static final String KEY_PREFS_CRITERIA_SERVICE_TYPE = "PREFERENCES_SERVICE_TYPE";

    public static final String KEY_PREFS_CRITERIA_NICKNAME = "PREFERENCES_CRITERIA_NICKNAME";

    public static final String KEY_PREFS_CRITERIA_ONLY_WITH_ALBUMS = "PREFERENCES_CRITERIA_NLY_WITH_ALBUMS";

    public static final String KEY_PREFS_CRITERIA_WITH_PROFILE_PICTURE = "PREFERENCES_CRITERIA_PROFIL_PICTURE";

    public static final String KEY_PREFS_CRITERIA_KEYWORD = "PREFERENCES_CRITERIA_KEYWORD";

    public static final String KEY_PREFS_CONNECTED_GENDER= "PREFERENCES_CONNECTED_LIST_GENDER";

    public static final String KEY_PREFS_MSG_SUBSCRIBER = "PREFERENCES_MSG_SUBSCRIBER";
    public static final String KEY_PREFS_PP_SUBSCRIBER = "PREFERENCES_PP_SUBSCRIBER";
    public static final String KEY_PREFS_VOICE_SUBSCRIBER = "PREFERENCES_VOICE_SUBSCRIBER";
    public static final String KEY_PREFS_MSG_PRICE = "PREFERENCES_MSG_PRICE";
    public static final String KEY_PREFS_PP_PRICE = "PREFERENCES_PP_PRICE";
    public static final String KEY_PREFS_VOICE_PRICE = "PREFERENCES_VOICE_PRICE";

    public static final String KEY_PREFS_FILTER_MSG_GENDER = "PREFERENCES_FILTER_MSG_GENDER";

    public static final String KEY_PREFS_FILTER_MSG_MINAGE = "PREFERENCES_FILTER_MSG_MINAGE";

    public static final String KEY_PREFS_FILTER_MSG_MAXAGE = "PREFERENCES_FILTER_MSG_MAXAGE";

    public static final String KEY_PREFS_FILTER_MSG_COUNTRIES_ISO3 = "PREFERENCES_FILTER_MSG_COUNTRIES_IOS3";

    public static final String KEY_PREFS_FILTER_MSG_WITH_PROFIL_PICTURE = "PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE";

    public static final String KEY_PREFS_NOTIFICATIONS_TOKEN_ID = "PREFERENCES_NOTIFICATIONS_TOKEN_ID";

    public static final String KEY_PREFS_SESSION_ID = "PREFERENCES_SESSION_ID";

    public static final String KEY_PREFS_AUTOLOGIN = "PREFERENCES_AUTO_LOGIN";

    public static final String KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW = "PREFERENCES_WIDGET_NEWMESSAGES_NOT_SHOW";

    public static final String KEY_PREFS_NOAD_SUBSCRIBER = "PREFERENCES_NOAD_SUBSCRIBER";

    public static final String KEY_PREFS_NOAD_PRICE = "PREFERENCES_NOAD_PRICE";

    public static final String KEY_PREFS_MY_PROFILE_NOTIFICATIONS = "PREFERENCES_PROFILE_NOTIFICATIONS";

    /**
     * Every instance opens this same file name, so all AppPreferences objects read and write the
     * same data.
     */
    private static final String PREFS_NAME = "PREFERENCES";

    public static final String KEY_PREFS_PROFILE_PICTURE_CENSORED_NOT_SHOW = "PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW";

    public static final String KEY_PREFS_GPS_ACTIVATION_NOT_SHOW = "PREFERENCES_GPS_ACTIVATION_NOT_SHOW";

    public static final String KEY_PREFERENCES_RATING_REVIEW_DISPLAY_COUNT = "PREFERENCES_RATING_REVIEW_DISPLAY_COUNT";
    public static final String KEY_PREFERENCES_RATING_REVIEW_NOT_DISPLAY = "PREFERENCES_RATING_REVIEW_NOT_DISPLAY";

    public static final String KEY_PREFS_PROFILE_VIBRATOR = "PREFERENCES_PROFILE_VIBRATOR";

    private SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        // Android hands back one SharedPreferences object per file name within a process, so
        // writes made through one instance are visible to the others at once.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);//.MODE_PRIVATE attribut d'accès des donnés
    }

    public void setStringPrefs(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background. A read
        // made right after this call already sees the new value.
        editor.apply();
    }

    public String getStringPrefs(String key){
        // A missing key and a stored empty string both come back as "", so callers cannot tell the
        // two apart. Reading a key that was stored with another type throws ClassCastException.
        return sharedPreferences.getString(key,"");
    }

    public void setIntPrefs(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getIntPrefs(String key){
        // A missing key returns 0, which cannot be told apart from a stored 0.
        return sharedPreferences.getInt(key,0);
    }

    public void setBooleanPrefs(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBooleanPrefs(String key){
        return getBooleanPrefs(key, false);
    }

    public boolean getBooleanPrefs(String key, boolean defaultValue){
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Removes one key, so its getter falls back to the default again.
     */
    public void clearPrefs(String key){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes every key in the file, including login, password and session values.
     */
    public void clearPrefs() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
