/*
 * Lists the installed packages that lack the system flag, via the PackageManager.
 */
package com.galdetor.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.NavigableSet;
import java.util.TreeSet;

public class InstalledApps {

    /**
     * Sorted names of the installed packages that are not system apps.
     */
    public static NavigableSet<String> getUserPackages(Context context) {
        // A TreeSet keeps the names in natural string order and drops duplicates.
        NavigableSet<String> packages = new TreeSet<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // Updated system apps still carry FLAG_SYSTEM, so they are left out as well.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }
}
