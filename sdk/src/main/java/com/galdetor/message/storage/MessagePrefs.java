/*
 * Provides typed getters and setters over one SharedPreferences file named by PREFS_NAME. The file
 * is fetched through PreferenceHelper on every call, and writes go through its put methods. Each
 * getter supplies the value returned when the key has never been written. The has methods report
 * whether a value is actually stored, which tells a stored value apart from that default.
 */
package com.galdetor.message.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetor.core.storage.PreferenceHelper;

public class MessagePrefs {
    private static final String PREFS_NAME = "com.galdetor.message";

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceHelper.getPreferences(context, PREFS_NAME);
    }

    public static long getSessionTime(Context context) {
        // Returns 0 until a session time has been stored.
        return getPrefs(context).getLong("session_time", 0L);
    }

    public static void setSessionTime(Context context, long sessionTime) {
        PreferenceHelper.putLong(getPrefs(context), "session_time", sessionTime);
    }

    public static long getFetchInterval(Context context) {
        // Returns 13000 when no interval has been stored.
        return getPrefs(context).getLong("fetch_interval", 13000L);
    }

    public static void setFetchInterval(Context context, long fetchInterval) {
        PreferenceHelper.putLong(getPrefs(context), "fetch_interval", fetchInterval);
    }

    public static String getFcmToken(Context context) {
        // Returns null until a token has been stored.
        return getPrefs(context).getString("fcm_token", null);
    }

    public static void setFcmToken(Context context, String token) {
        PreferenceHelper.putString(getPrefs(context), "fcm_token", token);
    }

    public static String getLastModified(Context context) {
        return getPrefs(context).getString("last_modified", null);
    }

    public static void setLastModified(Context context, String lastModified) {
        PreferenceHelper.putString(getPrefs(context), "last_modified", lastModified);
    }

    public static boolean getPushAgreeAd(Context context) {
        // Returns false both when the flag was stored as false and when it was never stored;
        // hasPushAgreeAd separates the two cases.
        return getPrefs(context).getBoolean("push_agree_ad", false);
    }

    public static void setPushAgreeAd(Context context, boolean agree) {
        PreferenceHelper.putBoolean(getPrefs(context), "push_agree_ad", agree);
    }

    public static Boolean hasPushAgreeAd(Context context) {
        // Reports whether the key exists, so it is true even when the stored value is false.
        return Boolean.valueOf(getPrefs(context).contains("push_agree_ad"));
    }

    public static boolean getPushAgreeInfo(Context context) {
        // Unlike the other two consent flags, this one defaults to true when it was never stored.
        return getPrefs(context).getBoolean("push_agree_info", true);
    }

    public static void setPushAgreeInfo(Context context, boolean agree) {
        PreferenceHelper.putBoolean(getPrefs(context), "push_agree_info", agree);
    }

    public static Boolean hasPushAgreeInfo(Context context) {
        return Boolean.valueOf(getPrefs(context).contains("push_agree_info"));
    }

    /**
     * The result is boxed from a primitive, so it is never null; it is false when the flag is
     * unset.
     */
    public static Boolean getPushAgreeNight(Context context) {
        return Boolean.valueOf(getPrefs(context).getBoolean("push_agree_night", false));
    }

    public static void setPushAgreeNight(Context context, boolean agree) {
        PreferenceHelper.putBoolean(getPrefs(context), "push_agree_night", agree);
    }

    public static Boolean hasPushAgreeNight(Context context) {
        return Boolean.valueOf(getPrefs(context).contains("push_agree_night"));
    }
}
