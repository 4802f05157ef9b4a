/*
 * Stores an incoming URI as the deep link in AnalyticsPrefs and returns true only when it was
 * stored; a null URI, a content or file scheme, an empty string, or any thrown error gives false
 * instead.
 */
package com.galdetor.analytics.events;

import android.content.Context;
import android.net.Uri;

import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.core.util.Logger;

public class DeepLinkExtractor {

    public static boolean extract(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }

        try {
            String scheme = uri.getScheme();
            // Content and file URIs refer to local data rather than a link into the app, so they
            // are rejected before anything is written.
            if ("content".equals(scheme) || "file".equals(scheme)) {
                Logger.logDebug("DeepLinkExtractor", "uri is not deep link scheme: " + scheme);
                return false;
            }

            String uriString = uri.toString();
            if (uriString == null || uriString.isEmpty()) {
                return false;
            }

            AnalyticsPrefs.setDeepLink(context, uriString);
        } catch (Throwable e) {
            Logger.logException(e);
            return false;
        }

        return true;
    }
}
