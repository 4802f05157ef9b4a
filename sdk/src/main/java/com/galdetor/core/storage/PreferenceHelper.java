/*
 * Static wrappers over SharedPreferences. Each write opens its own editor and commits with apply,
 * so the value is visible in memory at once and reaches disk later. putLong and putString treat
 * null as removal; putInt and putBoolean take primitives, so they always write.
 */
package com.galdetor.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes to a private preferences file; a null value removes its key, so readers fall back to
 * their defaults.
 */
public class PreferenceHelper {

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * A boxed Long, so callers can pass null to clear the key.
     */
    public static void putLong(SharedPreferences prefs, String key, Long value) {
        if (value == null) {
            removeValue(prefs, key);
        } else {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        if (value == null) {
            removeValue(prefs, key);
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void removeValue(SharedPreferences prefs, String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Erases every key in that preferences file, not just those one caller wrote.
     */
    public static void clearAll(SharedPreferences prefs) {
        prefs.edit().clear().apply();
    }
}
