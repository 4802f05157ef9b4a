package com.galdetor.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StringEncoder {

    /**
     * Base64 of the UTF-8 bytes, on one line.
     */
    public static String encode(String value) {
        // NO_WRAP leaves out line breaks. Example: "hi" gives "aGk=". A null value throws.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String generateId() {
        // A random UUID in its 36-character hyphenated form, different on every call.
        return UUID.randomUUID().toString();
    }

    /**
     * Opens the url with a VIEW intent; false when there is no activity or nothing handles it.
     */
    public static boolean openUrl(Activity activity, String url, boolean newTask) {
        if (activity == null || url == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (newTask) {
                // Without this flag, the target starts in the calling activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // ActivityNotFoundException, thrown when nothing handles the url, lands here and gives
            // false.
            Logger.logException(t);
        }
        return false;
    }
}
