/*
 * Adds push-related fields to an outgoing JSON object in place and returns that same object so
 * calls can be chained. The fields are the stored FCM token if there is one, a fixed fetch
 * version, and the stored push consent flags.
 */
package com.galdetor.message.model;

import android.content.Context;

import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.message.storage.MessagePrefs;

import org.json.JSONObject;

public class PushInfo {

    public static JSONObject addFcmToken(Context context, JSONObject json) {

        String token = MessagePrefs.getFcmToken(context);
        if(token != null)
            JSONUtil.putString(json, "fcmToken", token);

        return json;
    }

    public static JSONObject addFetchVersion(Context context, JSONObject json) {

        return JSONUtil.putString(json, "fetch", "1.1");
    }

    /**
     * pushAgree is written only when at least one consent value is stored, with a key for each
     * stored value. An exception is logged and the json is returned with whatever was filled so
     * far.
     */
    public static JSONObject addPushAgree(Context context, JSONObject json) {

        try {

            JSONObject agreeObj;
            boolean info = MessagePrefs.hasPushAgreeInfo(context);
            boolean ad = MessagePrefs.hasPushAgreeAd(context);
            boolean night = MessagePrefs.hasPushAgreeNight(context);

            if(info || ad || night) {
                json.put("pushAgree", agreeObj = new JSONObject());
                if(info)
                    agreeObj.put("info", MessagePrefs.getPushAgreeInfo(context));
                if(ad)
                    agreeObj.put("ad", MessagePrefs.getPushAgreeAd(context));
                if(night)
                    agreeObj.put("night", MessagePrefs.getPushAgreeNight(context));
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return json;
    }
}
