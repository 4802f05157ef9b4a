package com.galdetor.core.payload;

import android.content.Context;

import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.message.storage.MessageCache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields that the requests to the collector and the inbox share.
 */
public class PayloadBuilder {

    /**
     * The sphere id, the advertising id, the app key, the SDK version and the platform.
     */
    public static JSONObject addIds(Context context, JSONObject json) {
        AdvertisingIdHelper helper = AdvertisingIdHelper.getInstance();
        // sphereId is written on every call; adid and adTracking are only added when a non-empty
        // advertising id exists, so those two keys are present or absent together.
        JSONUtil.putString(json, "sphereId", helper.getGeneratedId(context));
        String adId = helper.getAdId(context);
        if (adId != null && !adId.isEmpty()) {
            JSONUtil.putString(json, "adid", adId);
            JSONUtil.putBoolean(json, "adTracking", helper.isAdTrackingEnabled());
        }
        JSONUtil.putString(json, "appKey", helper.getAppKey());
        // Both the name and the code are literals, so a release has to change them together.
        JSONUtil.putString(json, "version", "1.3.2");
        JSONUtil.putInt(json, "versionCode", 1302);
        JSONUtil.putString(json, "platform", "android");
        return json;
    }

    /**
     * Lists the id and modified time of each cached campaign, so the inbox can answer an unchanged
     * one with its metadata alone. Adds nothing when no campaign is cached.
     */
    public static JSONObject addCampaigns(Context context, JSONObject json) {
        String payload = MessageCache.getPayload(context);
        // A missing cached payload, or one without a campaigns array, becomes null here and the
        // request carries no campaigns key.
        JSONArray cached = payload != null ? JSONUtil.optJSONArray(JSONUtil.parseJson(payload.getBytes()), "campaigns") : null;
        if (cached == null || cached.length() == 0) {
            return json;
        }
        JSONArray campaigns = new JSONArray();
        for (int i = 0; i < cached.length(); i++) {
            // Entries that are not objects or have no metadata are skipped. A metadata object
            // without id or modified sends "" and 0, the org.json opt defaults.
            JSONObject metadata = JSONUtil.optJSONObject(cached.optJSONObject(i), "metadata");
            if (metadata != null) {
                JSONObject campaign = new JSONObject();
                JSONUtil.putString(campaign, "id", metadata.optString("id"));
                JSONUtil.putLong(campaign, "modified", metadata.optLong("modified"));
                campaigns.put(campaign);
            }
        }
        // If every entry was skipped, an empty array is still added.
        return JSONUtil.putObject(json, "campaigns", campaigns);
    }
}
