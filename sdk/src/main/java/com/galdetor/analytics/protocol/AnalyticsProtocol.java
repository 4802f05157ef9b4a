/*
 * Static helpers build an analytics API request by adding one section at a time to a shared
 * JSONObject. The sections are attribution, user id, session, events, assets, deep link, packages,
 * properties, install referrer and script version. Each helper reads from AnalyticsPrefs,
 * UserProperties, SessionInfo or its argument, adds its key only when there is something to send,
 * and returns the request so calls can be chained. putDeepLink also consumes the stored link, so
 * calling it changes stored state.
 */
package com.galdetor.analytics.protocol;

import android.content.Context;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.events.SessionTracker;
import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.analytics.install.UserProperties;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics的 API Request 协议
 */
public class AnalyticsProtocol
{

    public static JSONObject putAttribution(Context context, JSONObject request){
        JSONObject attidJson  = AnalyticsPrefs.getAttributionId(context);
        if ( attidJson != null && attidJson.length() > 0 ){
            JSONUtil.putObject(request, "attid", attidJson );
        }

        return request;
    }

    /**
     * Reads the property "#userId" and sends it under "userId"; a missing or non-string value adds
     * nothing.
     */
    public static JSONObject putUserId(JSONObject request, UserProperties userProperties){
        String uid = userProperties.getUserString("#userId");
        if ( uid != null ){
            JSONUtil.putString( request, "userId", uid );
        }

        return request;
    }

    /**
     * 将会话信息插入 Api Request 协议中
     */
    public static final JSONObject putSession(JSONObject request, SessionTracker.SessionInfo sessionInfo ){
        // A null session adds nothing, and "stmo" appears only when SphereConfig reports a custom
        // sync interval.
        if ( sessionInfo != null ){
            JSONUtil.putString(request, "sid", sessionInfo.sessionId );
            JSONUtil.putLong(request, "sno", sessionInfo.sessionCount );
            JSONUtil.putLong(request, "seq", sessionInfo.updateCount );
            JSONUtil.putLong(request, "date", sessionInfo.lastActiveTime );
            JSONUtil.putLong(request, "duration", sessionInfo.getDuration() );
            if (SphereConfig.getInstance().hasCustomSyncInterval()){
                JSONUtil.putLong(request, "stmo", SphereConfig.getInstance().getSyncInterval() );
            }
        }

        return request;
    }

    /**
     * 将事件插入 request 中
     */
    public static final JSONObject putEvents(JSONObject request, JSONArray events ){

        // Null or empty event arrays add no "events" key; otherwise the result of
        // JSONUtil.putObject is returned.
        if ( events != null && events.length() > 0 ){
            return JSONUtil.putObject(request,  "events", events );
        }

        return request;
    }

    /**
     * 插入属性到Api Request中
     */
    public static final JSONObject putAsset(JSONObject request, JSONObject asset ){

        if ( asset != null && asset.length() > 0 ){
            return JSONUtil.putObject(request, "asset", asset );
        }

        return request;
    }

    public static boolean isNotEmpty(String input){
        if (input == null){
            return false;
        }
        if (input.length() == 0){
            return false;
        }

        return true;
    }

    public static JSONObject putDeepLink(Context context, JSONObject request){
        String link = AnalyticsPrefs.getDeepLink( context );
        if ( link != null ){
            // The stored link is cleared before it is added, so each deep link goes out in at most
            // one request. An empty stored link is cleared and only logged.
            AnalyticsPrefs.setDeepLink(context, null); // 清空 link
            if (isNotEmpty(link)) {
                JSONUtil.putString(request, "deepLink", link);
            } else {
                Logger.logInfo("AnalyticsProtocol", "putDeepLink, skipped deep link: " + link);
            }
        }

        return request;
    }

    public static final JSONObject putPackages(JSONObject request, JSONArray packages ){

        JSONObject result = request;

        // Unlike events, an empty package array is still added, because from InstalledPackages
        // only null means there is no package update.
        if ( packages != null ){
            result = JSONUtil.putObject(request, "pkgs", packages);
        }

        return result;
    }

    public static final JSONObject putProperties(JSONObject request, JSONObject props ){
        if ( props != null && props.length() > 0 ){
            return JSONUtil.putObject( request, "prop", props );
        }

        return request;
    }

    /**
     * 将 referrer 信息插入到 request 协议
     */
    public static JSONObject putInstall(Context context, JSONObject request){
        // An empty referrer, as written by AnalyticsPrefs.clearReferrer, counts as no referrer.
        String referrer = AnalyticsPrefs.getReferrer(context);
        if ( referrer != null && !referrer.isEmpty() ){
            try {
                JSONObject install = new JSONObject();
                JSONUtil.putString( install, "referrer", referrer );

                // Stored times are scaled by 1000 before sending, so an unset time, read as -1, is
                // sent as -1000.
                JSONUtil.putLong(install, "clicked", AnalyticsPrefs.getReferrerClickTime(context) * 1000L );
                JSONUtil.putLong(install, "begined", AnalyticsPrefs.getReferrerInstallTime(context) * 1000L);

                // request.put can throw JSONException, which is logged and leaves the request
                // without an "install" key.
                request.put("install", install );
            } catch (Exception ex ){
                Logger.logException(ex);
            }
        }

        return request;
    }

    /**
     * Adds "script" only when a non-empty version was stored, because getWebScriptVersion
     * otherwise returns an empty string.
     */
    public static JSONObject putScript(Context context, JSONObject request){
        String script = AnalyticsPrefs.getWebScriptVersion(context);
        if ( !(script == null || script.isEmpty())){
            JSONUtil.putObject(request, "script", script );
        }

        return  request;
    }
}
