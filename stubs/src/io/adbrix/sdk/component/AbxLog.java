/*
 * Stand-in for the outside ad SDK's logger, which can't be had here: it writes the throwable to
 * the Android log.
 */
package io.adbrix.sdk.component;

import android.util.Log;

public class AbxLog {
    private static final String TAG = "abxrm";

    public static void w(Throwable throwable, boolean verbose) {
        Log.w(TAG, String.valueOf(throwable), verbose ? throwable : null);
    }
}
