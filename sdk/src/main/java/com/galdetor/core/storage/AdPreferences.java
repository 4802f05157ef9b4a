package com.galdetor.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetor.core.util.Logger;

/**
 * The SDK's identity store: the generated sphere id and the last advertising id seen.
 */
public class AdPreferences {
    /**
     * Bumped whenever a stored value changes form; upgradeIfNeeded brings older values along.
     */
    private static final int STORAGE_VERSION = 1;

    /**
     * Every value of this class lives in the single com.galdetor.core preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceHelper.getPreferences(context, "com.galdetor.core");
    }

    /**
     * Version 1 is the first stored form, so there is nothing to convert yet; only the version is
     * recorded.
     */
    public static void upgradeIfNeeded(Context context) {
        // A fresh install reads 0 here, so it is stamped with the current version just like an old
        // store.
        int version = getPrefs(context).getInt("storage_version", 0);
        if (version < STORAGE_VERSION) {
            Logger.logDebug("AdPreferences", "storage version " + version + " -> " + STORAGE_VERSION);
            // apply() updates memory at once, so a read right after this sees the new version.
            PreferenceHelper.putInt(getPrefs(context), "storage_version", STORAGE_VERSION);
        }
    }

    public static String getUid(Context context) {
        // Null until setUid stores a value; setUid(null) removes the key, so this returns null
        // again.
        return getPrefs(context).getString("uid", null);
    }

    public static void setUid(Context context, String uid) {
        PreferenceHelper.putString(getPrefs(context), "uid", uid);
    }

    public static String getAdId(Context context) {
        return getPrefs(context).getString("ad_id", null);
    }

    public static void setAdId(Context context, String adId) {
        PreferenceHelper.putString(getPrefs(context), "ad_id", adId);
    }

    public static boolean isLimitAdTracking(Context context) {
        // False until a value has been stored.
        return getPrefs(context).getBoolean("limit_ad_tracking", false);
    }

    public static void setLimitAdTracking(Context context, boolean limitAdTracking) {
        PreferenceHelper.putBoolean(getPrefs(context), "limit_ad_tracking", limitAdTracking);
    }
}
