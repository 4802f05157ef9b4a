/*
 * Keeps user properties and per-asset properties as two in-memory JSON objects, mirrored into a
 * preferences file as serialized strings under "_user_property" and "_asset_property". The
 * constructor loads both and falls back to empty objects when a value is missing or fails to
 * parse, so later methods can use the fields without null checks. Every mutator edits the
 * in-memory object and then rewrites the whole string for that object. Typed getters return null
 * when a key is absent or holds a different type, and failures are logged rather than thrown.
 */
package com.galdetor.analytics.install;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.storage.PreferenceHelper;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户属性管理，非线程安全，需要外部呼叫方确实做到线程安全
 */
public class UserProperties
{
    private static SharedPreferences getPrefs( Context context ){
        return PreferenceHelper.getPreferences(context, "com.galdetor.analytics.property");
    }

    /**
     * Maps each property name to a string, number or array value.
     */
    private JSONObject userProperties = null;
    /**
     * Maps each asset name to a nested object of property names and numbers, as written by
     * setAssetLong.
     */
    private JSONObject assetProperties = null;
    private SharedPreferences prefs = null;

    public UserProperties( Context context ){
        prefs = getPrefs(context);

        try {
            String value = prefs.getString("_user_property", null);
            if ( value != null && !value.isEmpty() ){
                userProperties = new JSONObject(value);
            }
        } catch(Throwable ex){
            Logger.logException(ex);
        } finally {
            if ( userProperties == null ){
                userProperties = new JSONObject();
            }
        }

        try {
            String value = prefs.getString( "_asset_property", null );
            if ( value != null && !value.isEmpty() ){
                assetProperties = new JSONObject(value);
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        } finally {
            if ( assetProperties == null ){
                assetProperties = new JSONObject();
            }
        }
    }


    /**
     * Resets both objects and clears the whole preferences file instead of rewriting the two
     * strings.
     */
    public void clearAll(){
        userProperties = new JSONObject();
        assetProperties = new JSONObject();
        PreferenceHelper.clearAll(prefs);
    }

    /**
     * Returns true only when the key existed, and the file is rewritten only in that case.
     */
    public boolean removeUserProperty(String propertyName) {
        boolean result = false;
        try {
            if ( userProperties.has(propertyName) ){
                userProperties.remove(propertyName);
                result = true;
                saveUserProperties();
            }
        } catch( Throwable ex ){
            Logger.logException( ex );
        }

        return result;
    }



    /**
     * A null value removes the property; the serialized object is saved in either case.
     */
    public void setUserLong( String propertyName, Long value ){
        try {
            if (value != null){
                userProperties.put( propertyName, value );
            } else {
                userProperties.remove(propertyName);
            }

            saveUserProperties();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    public void setUserString( String propertyName, String value ){
        try {
            if (value != null){
                userProperties.put(propertyName, value );
            } else{
                userProperties.remove(propertyName);
            }

            saveUserProperties();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    public boolean hasUserProperty( String propertyName ){
        return userProperties.has( propertyName );
    }

    /**
     * Returns null for an absent key or a non-array value, so a property written by setUserString
     * is not seen as an array.
     */
    public JSONArray getUserArray( String propertyName ){
        JSONArray result = null;
        try {
            if ( userProperties.has( propertyName ) ){
                Object stored = userProperties.get(propertyName);
                if ( stored != null && (stored instanceof JSONArray)){
                    result = userProperties.getJSONArray( propertyName );
                }
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return result;
    }

    /**
     * Only Number values are read, so a property stored as the string "5" gives null rather than
     * 5.
     */
    public Long getUserLong( String propertyName ){
        Long result = null;

        try {
            if (userProperties.has(propertyName)) {
                Object stored = userProperties.get(propertyName);
                if (stored != null && (stored instanceof Number)) {
                    result = userProperties.getLong(propertyName);
                }
            }
        }catch( Throwable ex ){
            Logger.logException(ex);
        }

        return result;
    }

    public String getUserString( String propertyName ){
        String value = null;

        try {
            if ( userProperties.has(propertyName)){
                Object stored = userProperties.get(propertyName);
                if (stored != null && (stored instanceof String)) {
                    value = userProperties.getString( propertyName );
                }
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return value;
    }

    /**
     * getUserString gives null both when the property is absent and when it holds a non-string,
     * and that null is what AnalyticsUtils.equalsSafe receives.
     */
    public boolean matchesUserString( String propertyName, String value ){
        boolean matches = false;
        try {
            String current = getUserString( propertyName );
            matches = AnalyticsUtils.equalsSafe( value, current );
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return matches;
    }

    public boolean matchesUserLong( String propertyName, Long value ){
        boolean matches = false;
        try {
            Long current = getUserLong( propertyName );
            matches = AnalyticsUtils.equalsSafe( value, current );
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return matches;
    }

    public boolean matchesUserArray( String propertyName, JSONArray value ){
        boolean eq = false;
        try {
            eq = AnalyticsUtils.equalsSafe(value, getUserArray(propertyName));
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return eq;
    }

    /**
     * Returns null instead of an empty object when no user property is set. Otherwise the result
     * comes from JSONUtil.merge with no second object.
     */
    public JSONObject getUserProperties(){
        JSONObject props = null;
        try {
            if ( userProperties.length() > 0 ){
                props = JSONUtil.merge(userProperties, null);
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return props;
    }

    public int userCount(){
        int count = 0;
        try {
            count = userProperties.length();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return count;
    }

    private void saveAssetProperties(){
        try {
            PreferenceHelper.putString(prefs, "_asset_property", assetProperties.toString());
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    private void saveUserProperties(){
        try {
            PreferenceHelper.putString(prefs, "_user_property", userProperties.toString() );
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    /**
     * Returns null when the asset is absent or when its value is not a JSON object; the second
     * case is also logged.
     */
    private JSONObject getAssetObject( String assetName ){
        JSONObject assetObj = null;

        if ( assetProperties.has( assetName ) ){
            try {
                assetObj = assetProperties.getJSONObject(assetName);
            } catch( JSONException ex ) {
                Logger.logException(ex);
            }
        }

        return assetObj;
    }

    /**
     * Creates the asset's object on its first write and drops the asset once its last property is
     * removed. For example, if asset "a" holds only {"n":1}, setAssetLong("a","n",null) removes
     * "n", leaving an empty object, so "a" itself is removed before saving.
     */
    public void setAssetLong( String assetName, String propertyName, Long value ){
        try {
            JSONObject assetObj = getAssetObject( assetName );

            if ( value != null ){
                // a failure to register a new asset object skips writing the value
                try {
                    if ( assetObj == null ){
                        assetObj = new JSONObject();
                        assetProperties.put(assetName, assetObj );
                    }
                    assetObj.put( propertyName, value );
                } catch ( JSONException ex ){
                    Logger.logException( ex );
                }
            } else {
                if ( assetObj != null ){
                    assetObj.remove(propertyName);
                }
            }

            if ( assetObj == null || assetObj.length() == 0 ){
                assetProperties.remove(assetName);
            }

            saveAssetProperties();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    /**
     * A missing asset, a missing property, or a value getLong cannot read all leave current as
     * null before the comparison.
     */
    public boolean matchesAssetLong( String assetName, String propertyName, Long value ){
        boolean equal = false;

        try {
            JSONObject assetObj = getAssetObject( assetName );
            Long current = null;
            if ( assetObj != null ){
                if (assetObj.has(propertyName)) {
                    try {
                        current = assetObj.getLong(propertyName);
                    } catch (JSONException ex) {
                        Logger.logException(ex);
                    }
                }
            }

            equal =  AnalyticsUtils.equalsSafe(value, current );

        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return equal;
    }

    public void setUserArray( String propertyName, JSONArray value ){
        try {
            if ( value != null ){
                userProperties.put( propertyName, value );
            } else {
                userProperties.remove(propertyName);
            }

            saveUserProperties();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }

    /**
     * Persists an empty object string rather than removing the key, and leaves user properties
     * untouched.
     */
    public void clearAssetProperties() {
        assetProperties = new JSONObject();
        saveAssetProperties();
    }

    /**
     * Counts user keys plus asset names, not the properties inside assets. For example, two user
     * properties and one asset holding three values give 3.
     */
    public int totalCount(){
        return userCount() + assetCount();
    }

    public JSONObject getAssetProperties(){
        JSONObject props = null;
        try {
            if ( assetProperties.length() > 0 ){
                props = JSONUtil.merge(assetProperties, null);
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return  props;
    }

    public int assetCount(){
        int count = 0;

        try {
            count = assetProperties.length();
        } catch( Throwable ex ){
            Logger.logException(ex);
        }

        return count;
    }

    public boolean hasAsset( String assetName ){
        return assetProperties.has( assetName );
    }

    /**
     * Saves only when the asset existed, whereas clearAssetProperties always saves.
     */
    public void removeAsset( String assetName ){
        try {
            if ( assetProperties.has(assetName) ){
                assetProperties.remove(assetName);
                saveAssetProperties();
            }
        } catch( Throwable ex ){
            Logger.logException(ex);
        }
    }
}
