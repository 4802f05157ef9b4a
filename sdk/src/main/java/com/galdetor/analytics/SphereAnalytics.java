/*
 * Static facade for the analytics SDK. configure validates the app key and derives the device id.
 * When collection is enabled, it also creates the one SphereAnalytics instance, which owns an
 * EventHandler. After that, the handler-backed public methods check isConfigured and forward to
 * that handler; before a successful configure they return without effect. login, logout and
 * profileUpdate combine several setters in a fixed order, and applyUserInfo maps a
 * SphereUserBuilder's JSON info and asset list onto them. Most entry points catch Throwable and
 * log it, so SDK failures do not reach the host app.
 */
package com.galdetor.analytics;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.events.AppStateTracker;
import com.galdetor.analytics.events.EventHandler;
import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.concurrent.ThreadPool;
import com.galdetor.core.storage.AdPreferences;
import com.galdetor.core.util.Logger;
import com.galdetor.message.SphereInAppMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SphereAnalytics {
    /**
     * Holds the generated device id once configure's background task has run; until then
     * getSphereId() returns the empty string.
     */
    private static String sphereId = "";
    private final EventHandler eventHandler;

    /**
     * Keys that applyUserInfo routes to dedicated setters instead of storing them as custom user
     * properties.
     */
    private static List<String> RESERVED_USER_PROPERTY_KEYS = Arrays.asList(
            "gender",
            "grade",
            "email",
            "phone",
            "birthYear",
            "asset");

    /**
     * Private, so the only instance comes from getOrCreateInstance, which passes the application
     * context to the EventHandler.
     */
    private SphereAnalytics(Context context) {
        eventHandler = new EventHandler(context);
    }

    /**
     * Volatile so the double-checked locking in getOrCreateInstance publishes a fully built
     * instance to threads that read it without the lock.
     */
    private static volatile SphereAnalytics instance;

    /**
     * Walks the builder's info JSON key by key, then its asset list, and ends according to the
     * flags. With isLogin true, a "sapLogin" event carrying the builder's params is logged only
     * when isSendProfileEvent is set, and no upload is requested. With isLogin false, an optional
     * "profileUpdate" event is followed by requestUpload in every case. A JSONException stops the
     * key loop, but the asset list and the final step still run.
     */
    private static void applyUserInfo(SphereUserBuilder sphereUserBuilder, Boolean isLogin, Boolean isSendProfileEvent) {
        Logger.logDebug("SphereAnalytics", "logFunc");
        if (sphereUserBuilder != null) {
            Logger.logDebug("SphereAnalytics", "log NotNull");
            Iterator<String> it = sphereUserBuilder.getInfoSet().keys();
            try {
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = sphereUserBuilder.getInfoSet().get(key);
                    // Reserved keys go to dedicated setters, and a JSON null becomes a null string
                    // (or 0 for birthYear, which setBirthYear turns into a null number). A
                    // reserved key with no branch below, such as asset, is neither stored nor
                    // removed here.
                    if (RESERVED_USER_PROPERTY_KEYS.contains(key)) {
                        if ("gender".equals(key)) {
                            setGender(sphereUserBuilder.getInfoSet().isNull(key) ? null : (String) sphereUserBuilder.getInfoSet().get("gender"));
                        }

                        if ("grade".equals(key)) {
                            setGrade(sphereUserBuilder.getInfoSet().isNull(key) ? null : (String) sphereUserBuilder.getInfoSet().get("grade"));
                        }

                        if ("phone".equals(key)) {
                            setPhoneNumber(sphereUserBuilder.getInfoSet().isNull(key) ? null : (String) sphereUserBuilder.getInfoSet().get("phone"));
                        }
                        if ("email".equals(key)) {
                            setEmail(sphereUserBuilder.getInfoSet().isNull(key) ? null : (String) sphereUserBuilder.getInfoSet().get("email"));
                        }
                        if ("birthYear".equals(key)) {
                            setBirthYear(sphereUserBuilder.getInfoSet().isNull(key) ? 0 : sphereUserBuilder.getInfoSet().getInt("birthYear"));
                        }
                    } else {
                        Logger.logDebug("SphereAnalytics", "SphereCUs '' key :" + key);
                        // For custom keys, JSON null removes the property and an empty string is
                        // skipped, leaving any stored value unchanged; other values are stored by
                        // type, and only String, Long and JSONArray are handled.
                        if (sphereUserBuilder.getInfoSet().isNull(key)) {
                            removeUserProperty(key);
                        } else if (!"".equals(value)) {
                            if (value instanceof String) {
                                setUserProperty(key, (String) value);
                            } else if (value instanceof Long) {
                                setUserPropertyLong(key, (Long) value);
                            } else if (value instanceof JSONArray) {
                                setUserPropertyArray(key, (JSONArray) value);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.logDebug("SphereAnalytics", "Login UserInfo Error : " + e.getStackTrace());
            }

            // Each asset map carries pointType, pointName and pointValue; for example {pointType
            // "total", pointName "gold", pointValue 5} reaches recordPoint("gold", "earned", 5). A
            // null or empty pointName falls back to "point" in the setters.
            if (!(sphereUserBuilder.getAssets().isEmpty())) {
                Iterator<Map<String, Object>> assetsIt = sphereUserBuilder.getAssets().iterator();
                while (assetsIt.hasNext()) {
                    Map<String, Object> userAssetData = assetsIt.next();
                    if ("remain".equals(userAssetData.get("pointType"))) {
                        setRemainingPoint((String) userAssetData.get("pointName"), (Integer) userAssetData.get("pointValue"));
                    }
                    if ("total".equals(userAssetData.get("pointType"))) {
                        setTotalEarnedPoint((String) userAssetData.get("pointName"), (Integer) userAssetData.get("pointValue"));
                    }
                    if ("used".equals(userAssetData.get("pointType"))) {
                        setTotalUsedPoint((String) userAssetData.get("pointName"), (Integer) userAssetData.get("pointValue"));
                    }
                }
            }

            if (!isLogin) {
                if (isSendProfileEvent) {
                    logEvent("profileUpdate", null);
                }
                requestUpload();
            } else if (isSendProfileEvent) {
                logEvent("sapLogin", sphereUserBuilder.getParams());
            }
        }
    }

    /**
     * The unsynchronized check keeps the common path lock-free. The second check under the class
     * lock stops two threads from each building an instance and registering AppStateTracker's
     * lifecycle callbacks twice.
     */
    private static SphereAnalytics getOrCreateInstance(final Application application) {
        if (instance == null) {
            synchronized (SphereAnalytics.class) {
                if (instance == null) {
                    instance = new SphereAnalytics(application.getApplicationContext());
                    application.registerActivityLifecycleCallbacks(AppStateTracker.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Returns true at once if already configured, which also skips the metadata-sender restart at
     * the end. Otherwise it checks the API level and app key, stores the key, and runs a Callable
     * through ThreadPool.callForBoolean, whose result becomes the return value. The Callable
     * upgrades stored preferences and derives sphereId; it creates the instance only when
     * AnalyticsPrefs reports collection enabled, and starts in-app messages if those are enabled.
     * The advertising id lookup is queued separately through ThreadPool.execute, and its result is
     * only logged here.
     */
    public static boolean configure(final Application application, final String appKey) {
        final boolean[] isSuccess = {false};
        try {
            if (instance != null) {
                return true;
            }
            Logger.logVerbose("Sphere Android SDK version 1.3.2(1302)");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Logger.logDebug("SphereAnalytics", "Sphere Analytics only supports on Android API level 14+.");
                return false;
            }

            if (!AdvertisingIdHelper.isValidAppKey(appKey)) {
                Logger.logError("***** Sphere SDK App Key is not valid *****");
                return isSuccess[0];
            }

            Logger.logInfo("SphereAnalytics", "app key: " + appKey);
            AdvertisingIdHelper.getInstance().setAppKey(appKey);
            final Context context = application.getApplicationContext();

            isSuccess[0] = ThreadPool.callForBoolean(new Callable<Boolean>() {
                public Boolean call() {

                    try {
                        AdPreferences.upgradeIfNeeded(context);

                        sphereId = AdvertisingIdHelper.getInstance().getGeneratedId(context);
                        Logger.logInfo("SphereAnalytics", "uid:" + sphereId);


                        // Returning here leaves instance null, so isConfigured stays false and
                        // every handler-backed call becomes a no-op.
                        if (!AnalyticsPrefs.isEnableCollection(context)) {
                            Logger.logDebug("SphereAnalytics", "Sphere Analytics collection disabled.");
                            return false;
                        }

                        if (getOrCreateInstance(application) != null) {
                            if (SphereInAppMessage.isEnabled(context)) {
                                SphereInAppMessage.start();
                            }
                            return true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t);
                    }

                    return false;
                }
            }, false);

            ThreadPool.execute(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdHelper adIdHelper = AdvertisingIdHelper.getInstance();
                        String adid = adIdHelper.getAdId(context);
                        Logger.logInfo("SphereAnalytics", "adid:" + adIdHelper.isAdTrackingEnabled() + ":" + adid);
                    } catch (Throwable t) {
                        Logger.logException(t);
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t);
        }
        if (!isSuccess[0]) {
            Logger.logError("Failed to initialize Sphere SDK.");
        }

        // Runs even when this call failed, so any instance already created still gets its metadata
        // sender restarted.
        if (getEventHandler() != null) {
            getEventHandler().restartMetadataSender();
        }
        return isSuccess[0];
    }

    /**
     * @param enable enable or disable sdk log
     */
    public static void enableLog(boolean enable) {
        try {
            Logger.setLevel(enable ? 1 : 0);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Null until configure succeeds, so callers that do not check isConfigured first must check
     * for null.
     */
    public static EventHandler getEventHandler() {
        return instance != null ? instance.eventHandler : null;
    }

    /**
     * Reads a stored user property as a string, or returns null when not configured.
     */
    public static String getPropertyWithString(String key) {
        return instance != null ? instance.eventHandler.getUserProperty(key) : null;
    }

    public static String getSphereId() {
        return sphereId;
    }

    /**
     * Unlike getSphereId(), derives the id from the context on each call and does not need
     * configure; returns null if derivation throws.
     */
    public static String getSphereId(Context context) {
        try {
            return AdvertisingIdHelper.getInstance().getGeneratedId(context);
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return null;
    }

    /**
     * @return True if sphere analytics sdk is successfully configured.
     */
    public static boolean isConfigured() {
        // eventHandler is final and set in the constructor, so in practice the instance check
        // decides the result; the log line appears on every unconfigured call.
        if ((instance == null) || (instance.eventHandler == null)) {
            Logger.logDebug("SphereAnalytics", "Sphere Analytics is not configured. please check your app key.");
            return false;
        }
        return true;
    }


    /**
     * Record an event.
     *
     * @param eventName the sphere event name.
     * @param paramBuilder the event parameters, may be null
     */
    public static void logEvent(String eventName, ParamBuilder paramBuilder) {
        try {
            if (!isConfigured()) return;
            if (getEventHandler() != null) {
                // A null builder passes null params to trackEvent rather than an empty parameter
                // set.
                if (paramBuilder != null) {
                    getEventHandler().trackEvent(eventName, paramBuilder.build());
                } else {
                    getEventHandler().trackEvent(eventName, null);
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Clears the previous user's properties first, so only the builder's values remain. It then
     * applies the builder with isLogin true and sets the user id last.
     */
    public static void login(String mpid, SphereUserBuilder sphereUserBuilder, Boolean isSendProfileEvent) {

        try {
            if (!isConfigured()) return;

            resetUserProperties();
            applyUserInfo(sphereUserBuilder, true, isSendProfileEvent);
            setUserId(mpid);
        } catch (Exception e) {

        }
    }

    /**
     * The logout event is tracked before the properties, point assets and user id are cleared.
     */
    public static void logout(Boolean isSendProfileEvent) {
        if (!isConfigured()) return;

        if (isSendProfileEvent) {
            logEvent("logout", null);
        }

        resetUserProperties();
        resetPoints();
        setUserId(null);
    }

    public static void printSphereId(Context context) {
        try {
            Logger.logVerbose("Sphere ID: " + getSphereId(context));
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Unlike login, keeps existing properties and always ends with an upload request through
     * applyUserInfo.
     */
    public static void profileUpdate(SphereUserBuilder sphereUserBuilder, Boolean isSendProfileEvent) {
        if (!isConfigured()) return;

        applyUserInfo(sphereUserBuilder, false, isSendProfileEvent);
    }

    public static void removePoints() {
        removePoints("point");
    }

    /**
     * A null or empty name falls back to "point", the same default the point setters use.
     */
    public static void removePoints(String customPoint) {
        try {
            if (!isConfigured()) return;

            if (customPoint == null || "".equals(customPoint)) {
                customPoint = "point";
            }

            getEventHandler().removeUserAsset(customPoint);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void removeUserProperty(String property) {
        try {
            if (!isConfigured()) return;
            getEventHandler().removeUserProperty(property);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void requestUpload() {
        try {
            if (!isConfigured()) return;
            getEventHandler().uploadEvents();
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void resetPoints() {
        try {
            if (!isConfigured()) return;
            getEventHandler().clearUserAssets();
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void resetUserProperties() {
        try {
            if (!isConfigured()) return;
            getEventHandler().resetUserProperties();
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * When disabling, stored properties and assets are cleared and pending events uploaded before
     * collection is switched off; enabling only sets the flag.
     */
    public static void setAnalyticsCollectionEnabled(boolean enabled) {
        try {
            if (!isConfigured()) return;
            if (!enabled) {
                getEventHandler().resetUserProperties();
                getEventHandler().clearUserAssets();
                getEventHandler().uploadEvents();
            }
            getEventHandler().setCollectionEnabled(enabled);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setAppLanguage(String language) {
        try {
            if (!isConfigured()) return;
            getEventHandler().setAppLanguage(language);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Zero or negative years pass null instead of a number, so the 0 that applyUserInfo uses for a
     * JSON-null birthYear also ends here as null.
     */
    public static void setBirthYear(int birthYear) {
        try {
            if (!isConfigured()) return;
            Long value = null;
            if (birthYear > 0) value = Long.valueOf(birthYear);
            getEventHandler().setUserNumber("sapBirthYear", value);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setDeepLink(Uri uri) {
        try {
            if (!isConfigured()) return;
            getEventHandler().handleDeepLink(uri);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Email and phone go through setUserValue under "%email" and "%phone", apart from the
     * setUserString path used for custom properties.
     */
    public static void setEmail(String email) {
        try {
            if (!isConfigured()) return;
            if (getEventHandler() != null) getEventHandler().setUserValue("%email", email);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Forwards the interval in milliseconds to setUploadInterval; when not configured, a debug
     * line is logged instead.
     */
    public static void setEventSendingInterval(Long intervalMilliseconds) {
        if (!isConfigured()) {
            Logger.logDebug("SphereAnalytics", "Failed to set:setEventSendingInterval.");
            return;
        }

        SphereAnalytics.getEventHandler().setUploadInterval(intervalMilliseconds);
    }

    /**
     * Accepts only "m", "f" or null, which is passed on to setUserProperty under "sapGender". Any
     * other value, for example "male", is logged and dropped.
     */
    public static void setGender(String gender) {
        try {
            if (gender == null || "m".equals(gender) || "f".equals(gender)) {
                setUserProperty("sapGender", gender);
                return;
            }
            Logger.logDebug("SphereAnalytics", "The value of gender allows in 'f' or 'm'.");
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Stored as the "sapGrade" string with no value check; null passes through.
     */
    public static void setGrade(String grade) {
        setUserProperty("sapGrade", grade);
    }

    public static void setName(String name) {
        try {
            if (!isConfigured()) return;
            if (getEventHandler() != null) getEventHandler().setUserName(name);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setPhoneNumber(String number) {
        try {
            if (!isConfigured()) return;
            if (getEventHandler() != null) getEventHandler().setUserValue("%phone", number);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setRemainingPoint(int remaining) {
        setRemainingPoint("point", remaining);
    }

    /**
     * All point setters share one pattern: a null or empty name becomes "point", then recordPoint
     * stores the int as a Long asset with pointType "remain", "earned" or "used".
     */
    public static void setRemainingPoint(String customPoint, int remaining) {
        recordPoint(customPoint == null || "".equals(customPoint) ? "point" : customPoint, "remain", remaining);
    }

    /**
     * The point type is "remain", "earned" or "used".
     */
    private static void recordPoint(String customPoint, String pointType, int value) {
        try {
            if (!isConfigured()) return;
            getEventHandler().setUserAsset(customPoint, pointType, Long.valueOf(value));
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Works without configure, since it only changes SphereConfig's sync interval; the log shows
     * old and new values, for example 30000 to 60000 milliseconds.
     */
    public static void setSessionTimeout(long milliseconds) {
        try {
            SphereConfig config = SphereConfig.getInstance();
            if (config != null) {
                long previous = config.getSyncInterval();
                config.setSyncInterval(milliseconds);
                Logger.logVerboseLevel("SphereAnalytics", "Session timeout changed from " + previous + " to " + config.getSyncInterval() + " milliseconds.");
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setTotalEarnedPoint(int value) {
        setTotalEarnedPoint("point", value);
    }

    public static void setTotalEarnedPoint(String customPoint, int value) {
        recordPoint(customPoint == null || "".equals(customPoint) ? "point" : customPoint, "earned", value);
    }

    public static void setTotalUsedPoint(int value) {
        setTotalUsedPoint("point", value);
    }

    public static void setTotalUsedPoint(String customPoint, int value) {
        recordPoint(customPoint == null || "".equals(customPoint) ? "point" : customPoint, "used", value);
    }

    /**
     * logout passes null here after clearing properties and points.
     */
    public static void setUserId(String uid) {
        try {
            if (!isConfigured()) {
                return;
            }
            if (getEventHandler() != null)
                getEventHandler().setUserId(uid);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void setUserProperty(String propertyName, String value) {
        try {
            if (!isConfigured()) return;
            getEventHandler().setUserString(propertyName, value);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * A null or empty list removes the property instead of storing an empty array; ["a", "b"] is
     * copied in order into a new JSONArray ["a", "b"].
     */
    public static void setUserPropertyArray(String propertyName, List<String> list) {
        try {
            if (!isConfigured()) return;

            if (list == null || list.isEmpty()) {
                removeUserProperty(propertyName);
            } else {
                JSONArray array = new JSONArray();
                for (String value : list) {
                    array.put(value);
                }

                getEventHandler().setUserArray(propertyName, array);
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Passes the JSONArray as given, with no empty check, unlike the List overload.
     */
    public static void setUserPropertyArray(String propertyName, JSONArray array) {
        try {
            if (!isConfigured()) return;
            getEventHandler().setUserArray(propertyName, array);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * The primitive is boxed into a Long for setUserNumber, the same handler call setBirthYear
     * uses.
     */
    public static void setUserPropertyLong(String propertyName, long value) {
        try {
            if (!isConfigured()) return;
            getEventHandler().setUserNumber(propertyName, Long.valueOf(value));
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Delegates to the handler's startSession once configured.
     */
    public static void updateSessionBeforeProcessKill() {
        try {
            if (!isConfigured()) return;
            getEventHandler().startSession();
        } catch (Throwable t) {
            Logger.logException(t);
        }

    }
}
