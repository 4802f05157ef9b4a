package com.galdetor.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class DeviceInfo {

    /**
     * The language of the app's current configuration, as a BCP 47 tag such as "ko-KR".
     */
    public static String getLanguageTag(Context context) {
        // Configuration.getLocales exists from API level 24. Index 0 is the locale in use.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale != null ? locale.toLanguageTag() : null;
    }

    /**
     * The shorter side of the display, in pixels.
     */
    public static int getShortestSide(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result does not depend on orientation: 1080x2400 and 2400x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Null when the package manager does not know this app.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 request no optional fields. An unknown package throws NameNotFoundException,
            // which is caught below.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return null;
    }
}
