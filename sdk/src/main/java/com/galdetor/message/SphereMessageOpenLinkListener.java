package com.galdetor.message;

import android.app.Activity;

/**
 * Opens the link of an in-app message in place of the SDK; returns whether it opened.
 */
public interface SphereMessageOpenLinkListener {
    boolean openLink(Activity activity, String url);
}
