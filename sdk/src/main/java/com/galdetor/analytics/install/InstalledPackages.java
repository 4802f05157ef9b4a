/*
 * Produces the installed user-package list for a request at most once per 12 hours, and only when
 * the set differs from the one last sent. collectInstalledPackages calls refreshPackages, which
 * checks and stamps the stored update time, reads packages through InstalledApps and passes them
 * to getChangedPackages. A null result means that nothing was due or nothing changed.
 */
package com.galdetor.analytics.install;

import android.content.Context;

import com.galdetor.core.util.InstalledApps;
import com.galdetor.core.util.Logger;

import java.util.NavigableSet;

import org.json.JSONArray;

/**
 * Collect Packages
 */
public class InstalledPackages
{
    /**
     * Set by the first collectInstalledPackages call; while it is set, later calls return null
     * without reading packages.
     */
    private static boolean running = false;

    public static JSONArray collectInstalledPackages(Context context ){
        if (running) {
            return null;
        }
        running = true;

        long currentTime = System.currentTimeMillis();

        JSONArray packagesJson= refreshPackages(context, currentTime );

        if ( Logger.isDebugEnabled() && packagesJson != null ){
            long elapse = System.currentTimeMillis() - currentTime;
            Logger.logDebug("InstalledPackage", String.format("installed packages count:%d, elapsed:%d", packagesJson.length(), elapse ) );
        }

        return packagesJson;
    }

    /**
     * Set.hashCode sums the element hash codes, so an unchanged set of names gives the same hash
     * and yields null. A first run with no stored hash always sends.
     */
    public static JSONArray getChangedPackages( Context context, NavigableSet<String> packages ){
        JSONArray packagesJson = null;
        int packageHash = 0;
        boolean shouldSend = false;

        if ( !AnalyticsPrefs.hasPackagesHash( context ) ) {
            shouldSend = true;
        } else {
            packageHash =  AnalyticsPrefs.getPackagesHash( context );
            if ( packageHash != packages.hashCode() ){
                shouldSend = true;
            }
        }
        if ( shouldSend ){
            AnalyticsPrefs.setPackagesHash(context, packages.hashCode() );
            packagesJson = new JSONArray( packages );
        }

        return packagesJson;
    }

    /**
     * 检查应用安装包列表是否需要更新
     */
    private static boolean isUpdateDue(Context context, long currentTime  ){
        // With nothing stored, lastUpdated reads as 0, so on a first run the difference is the
        // whole current time and an update is due.
        long lastUpdated = AnalyticsPrefs.getPackagesLastUpdated( context );
        // 43200000 ms is 12 hours.
        long diffMillis = (currentTime - lastUpdated);
        return diffMillis > 43200000;// 超过12小时需要更新
    }

    public static JSONArray refreshPackages(Context context, long currentTime ){
        JSONArray packagesJson = null;

        try {
            if ( isUpdateDue(context, currentTime)){
                Logger.logDebug("InstalledPackage", "update installed packages" );
                // The timestamp is written before the packages are read, so a failure while
                // reading them still waits another 12 hours before the next attempt.
                AnalyticsPrefs.setPackagesLastUpdated(context, currentTime);

                NavigableSet<String> packages = InstalledApps.getUserPackages( context );
                packagesJson = getChangedPackages(context, packages );
            }
        } catch(Throwable ex){
            Logger.logException(ex);
        }

        return packagesJson;
    }
}
