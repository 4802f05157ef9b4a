/*
 * Static accessors store the analytics module's install-time settings as single keys in one shared
 * preferences file. These cover referrer data, attribution, deep link, package-list hash and
 * timestamp, metadata hash, language, version code, the collection switch and the sending
 * interval. Every method goes through getPrefs: writes use PreferenceHelper, and reads go straight
 * to SharedPreferences with a fixed default. AnalyticsProtocol and InstalledPackages read values
 * written here, so each key string must match between its setter and its getter.
 */
package com.galdetor.analytics.install;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetor.core.storage.PreferenceHelper;
import com.galdetor.core.util.Logger;

import org.json.JSONObject;

/**
 *  分析模块相关设置项
 */
public class AnalyticsPrefs
{
    public static void setMetaHash( Context context, int value ){
        PreferenceHelper.putInt(getPrefs(context), "meta_hash", value );
    }

    public static void setInstallTime( Context context, long value ){
        PreferenceHelper.putLong(getPrefs( context ), "install_time", value );
    }

    public static void setEventSendingInterval( Context context, Long value ){
        PreferenceHelper.putLong(getPrefs(context),"event_sending_interval", value );
    }

    public static void setAppLanguage( Context context, String value ){
        PreferenceHelper.putString(getPrefs(context), "app_language", value );
    }

    /**
     * The attribution JSON is kept as its serialized string. A null or empty object deletes the
     * key instead of storing "{}", so getAttributionId then returns null.
     */
    public static void setAttributionId(Context context, JSONObject value){

        try {
            if ( value != null && value.length() > 0 ){
                PreferenceHelper.putString(getPrefs(context),"attribution_id", value.toString() );
            } else {
                PreferenceHelper.removeValue(getPrefs(context),"attribution_id");
            }
        } catch(Throwable ex){
            Logger.logException(ex);
        }
    }

    public static void setEnableCollection(Context context, boolean value) {
        PreferenceHelper.putBoolean(getPrefs(context), "enable_collection", value);
    }

    /**
     * Lets callers tell an unset package hash from a stored hash of 0, because getPackagesHash
     * returns 0 in both cases.
     */
    public static boolean hasPackagesHash( Context context ){
        return getPrefs(context).contains("packages_hash");
    }

    /**
     * Every setting in this class shares the "com.galdetor.analytics" preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceHelper.getPreferences(context, "com.galdetor.analytics" );

    }

    public static void setPackagesHash( Context context, int packageHash ){
        PreferenceHelper.putInt( getPrefs(context), "packages_hash", packageHash );
    }

    public static void setPackagesLastUpdated( Context context, long packagesLastUpdated ){
        PreferenceHelper.putLong(getPrefs(context), "packages_last_updated", packagesLastUpdated);
    }

    public static void setDeepLink(Context context, String deepLink){
        PreferenceHelper.putString(getPrefs(context), "deep_link", deepLink);
    }

    public static void setMetaUpdated( Context context, boolean metaUpdated ){
        PreferenceHelper.putBoolean(getPrefs(context), "meta_updated", metaUpdated );
    }

    public static void setReferrerClickTime( Context context, long value ){
        PreferenceHelper.putLong(getPrefs(context), "referrer_click_tme", value );
    }
    public static void setReferrer( Context context, String value ){
        PreferenceHelper.putString(getPrefs(context), "referrer", value );
    }

    public static boolean hasReferrer( Context context ){
        return getPrefs(context).contains("referrer");
    }

    public static String getAppLanguage( Context context ){
        return getPrefs(context).getString("app_language", null );
    }

    public static void setReferrerInstallTime( Context context, long value ){
        PreferenceHelper.putLong(getPrefs(context), "referrer_install_tme", value );
    }

    /**
     * Null or empty versions are ignored, so the last stored version stays in place.
     * getWebScriptVersion falls back to an empty string only when nothing was ever stored.
     */
    public static void setWebScriptVersion( Context context, String scriptVersion ){
        if (scriptVersion != null && ! "".equals(scriptVersion) ) {
            PreferenceHelper.putString(getPrefs(context), "web_script_Version", scriptVersion);
        }
    }

    /**
     * Parses the stored string back into an object. An absent or empty value gives null, and a
     * string that fails to parse is logged and also gives null.
     */
    public static JSONObject getAttributionId(Context context){
        try {
            String value = getPrefs(context).getString( "attribution_id", null );

            if ( value != null) {
                if (!value.isEmpty()) {
                    return new JSONObject( value );
                }
            }

        } catch(Throwable ex){
            Logger.logException(ex);
        }

        return null;
    }


    public static void setVersionCode(Context context, long versionCode) {
        PreferenceHelper.putLong(getPrefs(context), "version_code", versionCode);
    }

    public static String getDeepLink(Context context) {
        return  getPrefs(context).getString("deep_link", null);
    }

    /**
     * Collection counts as on unless false was explicitly stored.
     */
    public static boolean isEnableCollection(Context context) {
        return getPrefs(context).getBoolean("enable_collection", true);
    }

    public static Long getEventSendingInterval( Context context ){
        return getPrefs(context).getLong( "event_sending_interval", 500L );
    }

    public static long getInstallTime( Context context ){
        return getPrefs(context).getLong( "install_time", 0L );
    }

    public static int getMetaHash( Context context ){
        return getPrefs(context).getInt("meta_hash", 0 ) ;
    }

    public static boolean isMetaUpdated( Context context ){
        return getPrefs(context).getBoolean("meta_updated", false );
    }

    public static int getPackagesHash( Context context ){
        return getPrefs(context).getInt( "packages_hash", 0 );
    }

    public static long getPackagesLastUpdated( Context context ){
        return getPrefs(context).getLong( "packages_last_updated", 0 );
    }

    public static String getReferrer( Context context ){
        return getPrefs(context).getString( "referrer", null );
    }

    /**
     * Returns -1 when no click time is stored. putInstall multiplies this by 1000, so an unset
     * value goes out as -1000.
     */
    public static long getReferrerClickTime( Context context ){
        return getPrefs(context).getLong( "referrer_click_tme", -1 );
    }

    public static long getReferrerInstallTime( Context context ){
        return getPrefs(context).getLong( "referrer_install_tme", -1 );
    }

    public static long getVersionCode(Context context) {
        return getPrefs(context).getLong( "version_code", 0L );
    }

    public static String getWebScriptVersion(Context context) {
        return getPrefs(context).getString( "web_script_Version", "" );
    }

    /**
     * Writes an empty string rather than removing the key. hasReferrer therefore stays true
     * afterwards, while putInstall treats the empty value as no referrer.
     */
    public static void clearReferrer( Context context ){
        PreferenceHelper.putString(getPrefs(context), "referrer", "");
    }

}
