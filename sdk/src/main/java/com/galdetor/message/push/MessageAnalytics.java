/*
 * Reads and writes the key/value fields of campaign push messages. parseNotification turns a
 * string-map payload into a PushNotification, and the Bundle getters read single fields back from
 * extras. Every Bundle getter returns null for a null bundle or a missing key. putAppState and
 * getAppState share one extra name through Keys, so a value written to an Intent can be read back
 * from its extras.
 */
package com.galdetor.message.push;

import android.content.Intent;
import android.os.Bundle;

import com.galdetor.message.model.PushNotification;

import java.util.Map;

public class MessageAnalytics {

    public static final class Keys {
        public static final String APP_STATE = "sphere_analytics_app_state";
        public static final String BODY = "sphere_analytics_body";
        public static final String CAMPAIGN_ID = "sphere_analytics_campaign_id";
        public static final String CAMPAIGN_NAME = "sphere_analytics_campaign_name";
        public static final String CHANNEL_ID = "sphere_analytics_channel_id";
        /**
         * Fallback channel key, read only when CHANNEL_ID is absent; if both are present, the
         * CHANNEL_ID value wins.
         */
        public static final String CHANNEL_ID_COMPAT = "channel_id";
        public static final String D_ID = "sphere_analytics_id";
        public static final String IMAGE = "sphere_analytics_img";
        public static final String LINK_AOS = "sphere_analytics_link_aos";
        public static final String TEST_ID = "sphere_analytics_test_id";
        public static final String TITLE = "sphere_analytics_title";
        public static final String TYPE = "sphere_analytics_type";
    }

    public static final class Values {
        public static final String CAMPAIGN = "campaign";
    }

    /**
     * A null map, a missing type key, or any type other than exactly "campaign" gives null.
     * Otherwise absent body, title, image or link fields become null in the notification.
     */
    public static PushNotification parseNotification(Map<String, String> map) {
        String channelKey;
        // hasAnalyticsType is checked first because it handles a null map; short-circuiting keeps
        // map.get from running on null.
        if (!hasAnalyticsType(map) || !isCampaign(map.get(Keys.TYPE))) {
            return null;
        }
        String channelId = null;
        String body = map.containsKey(Keys.BODY) ? map.get(Keys.BODY) : null;
        String title = map.containsKey(Keys.TITLE) ? map.get(Keys.TITLE) : null;
        String image = map.containsKey(Keys.IMAGE) ? map.get(Keys.IMAGE) : null;
        String link = map.containsKey(Keys.LINK_AOS) ? map.get(Keys.LINK_AOS) : null;
        PushNotification pushNotification = new PushNotification(title, body, image, link);
        // Prefer the SDK-specific channel key, fall back to the plain one
        if (map.containsKey(Keys.CHANNEL_ID)) {
            channelKey = Keys.CHANNEL_ID;
        } else if (map.containsKey(Keys.CHANNEL_ID_COMPAT)) {
            channelKey = Keys.CHANNEL_ID_COMPAT;
        } else {
            channelKey = null;
        }
        // channelKey is null only when neither channel key exists, so no lookup is made.
        if (channelKey != null) {
            channelId = map.get(channelKey);
        }
        // A key present with a null value still leaves channelId null, so setChannelId is skipped
        // and the notification keeps whatever channel it had by default.
        if (channelId != null) {
            pushNotification.setChannelId(channelId);
        }
        return pushNotification;
    }

    public static boolean hasAnalyticsType(Map<String, String> map) {
        if (map != null) {
            return map.containsKey(Keys.TYPE);
        }
        return false;
    }

    public static boolean hasAnalyticsType(Bundle bundle) {
        if (bundle != null) {
            return bundle.containsKey(Keys.TYPE);
        }
        return false;
    }

    /**
     * Calling equals on the constant means a null type returns false instead of throwing.
     */
    public static boolean isCampaign(String type) {
        return Values.CAMPAIGN.equals(type);
    }

    public static String getLinkAos(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.LINK_AOS, null);
        }
        return null;
    }

    public static String getId(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.D_ID, null);
        }
        return null;
    }

    public static String getCampaignId(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.CAMPAIGN_ID, null);
        }
        return null;
    }

    public static String getCampaignName(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.CAMPAIGN_NAME, null);
        }
        return null;
    }

    public static String getTestId(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.TEST_ID, null);
        }
        return null;
    }

    /**
     * A null intent is ignored without error, and a null appState is still written as an extra.
     */
    public static void putAppState(Intent intent, String appState) {
        if (intent != null) {
            intent.putExtra(Keys.APP_STATE, appState);
        }
    }

    public static String getAppState(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString(Keys.APP_STATE, null);
        }
        return null;
    }
}
