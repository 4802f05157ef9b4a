package com.galdetor.message;

import android.app.Activity;

/**
 * Told when an in-app message is shown, clicked through to a link, or dismissed.
 */
public interface SphereMessageDisplayListener {
    void messageShown(Activity activity, String campaignName);

    void messageClicked(Activity activity, String campaignName, String url);

    void messageDismissed(Activity activity, String campaignName);
}
