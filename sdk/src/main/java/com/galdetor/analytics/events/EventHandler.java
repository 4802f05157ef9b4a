/*
 * Public setters and trackEvent check their input on the caller's thread, then queue the work as
 * TimedTask objects on the inherited TaskExecutor, which passes a start time into
 * runWithStartTime. The handler registers with AppStateTracker under the key "EventHandler": a
 * foreground event begins a session and requests an upload, and a background event refreshes
 * attribution ids, ends the session and requests an upload. Before a user property is changed or
 * removed, tryFlush lets the session tracker act on pending events. Many entry points check
 * collectionEnabled; the removals, resets, language, attribution, deep-link and session calls and
 * logEvent itself do not.
 */
package com.galdetor.analytics.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.galdetor.analytics.listener.EventListener;
import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.analytics.install.UserProperties;
import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.concurrent.TaskExecutor;
import com.galdetor.core.concurrent.TimedTask;
import com.galdetor.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventHandler extends TaskExecutor {
    private final AppStateTracker appStateTracker;
    private final UserProperties userPropertyStore;
    private final EventUploader eventUploader;
    private final SessionTracker sessionManager;
    private final EventRecorder eventLogger;
    private final RecorderBinding recorderBinding;
    /**
     * Rebuilt on each startTimer(true), that is on each logEvent, so repeated events restart its
     * countdown with the current uploadInterval.
     */
    private UploadTimer uploadTimer;
    /**
     * Fixed 400 ms timer, rebuilt whenever a property or asset change is requested.
     */
    private FlushTimer quickUploadTimer;
    /**
     * Loaded from prefs at construction; setCollectionEnabled changes it immediately and persists
     * the new value on the executor.
     */
    private boolean collectionEnabled;
    private final Context appContext;
    private final MetadataSender metadataSender;
    private String cachedWebSdkVersion = "";
    /**
     * Ensures setWebSdkVersion reads and compares the stored version only on its first call.
     */
    private boolean webSdkVersionChecked = false;
    /**
     * Upload timer period in milliseconds, never below 500: a stored or requested 200 becomes 500,
     * while 3000 stays 3000.
     */
    private long uploadInterval = 500L;

    private AppStateTracker.StateListener activityCallbacks = new AppStateTracker.StateListener() {
        @Override
        public void onForeground(Activity activity) {
            // Runs on the executor, so the session starts at the task's start time and not at the
            // time of the callback.
            execute(new TimedTask() {
                @Override
                public void runWithStartTime(long startTime) {
                    sessionManager.beginForeground(startTime);
                    requestUpload();
                }
            });
        }

        @Override
        public void onBackground() {
            execute(new TimedTask() {
                @Override
                public void runWithStartTime(long startTime) {
                    // Attribution ids are refreshed before the session ends, so any metadata
                    // resend is queued ahead of the final upload request.
                    refreshAttributionId();
                    sessionManager.endForegroundSession(startTime);
                    requestUpload();
                }
            });
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                if (Logger.isDebugEnabled()) {
                    Logger.logDebug("EventHandler", "onActivityCreated: " + AnalyticsUtils.getActivityName(activity));
                }

                // AppStateTracker forwards onActivityCreated before onActivityStarted switches the
                // state to foreground, so an activity launched from background is still checked
                // here; activities created while the app is already visible are skipped.
                if (!appStateTracker.isInForeground() && activity != null) {
                    Intent intent = activity.getIntent();
                    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                        handleDeepLink(intent.getData());
                    }
                }
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
    };

    public EventHandler(Context context) {
        appContext = context;
        appStateTracker = AppStateTracker.getInstance();
        userPropertyStore = new UserProperties(context);
        eventUploader = new EventUploader(context);
        eventLogger = new EventRecorder(context, eventUploader, userPropertyStore);
        sessionManager = new SessionTracker(eventLogger);
        recorderBinding = new RecorderBinding(eventLogger);
        metadataSender = new MetadataSender(context, userPropertyStore);

        // Uses a fixed key, so a later EventHandler replaces this one's listener in the shared
        // tracker.
        appStateTracker.registerListener(activityCallbacks, "EventHandler");

        collectionEnabled = AnalyticsPrefs.isEnableCollection(context);
        // Clamped to the same 500 ms floor that setUploadInterval applies.
        uploadInterval = Math.max(AnalyticsPrefs.getEventSendingInterval(context), 500L);
    }

    /**
     * Counts the stored vendor ids before and after asking the vendor callback to update them.
     * Once any id exists, the callback is dropped so it is not asked again, and metadata is resent
     * only if the count changed: 0 then 1 drops the callback and resends, 1 then 1 only drops it,
     * and 0 then 0 keeps it for the next background event.
     */
    private void refreshAttributionId() {
        try {
            SphereConfig cfg = SphereConfig.getInstance();
            if (cfg.getVendorCallback() == null) {
                return;
            }

            JSONObject obj = AnalyticsPrefs.getAttributionId(appContext);
            int oldCount = obj != null? obj.length() : 0;

            cfg.getVendorCallback().updateAttributionId();

            obj = AnalyticsPrefs.getAttributionId(appContext);
            int newCount = obj != null? obj.length() : 0;

            if (oldCount > 0 || newCount > 0) {
                cfg.setVendorCallback(null);

                if (oldCount != newCount && metadataSender != null) {
                    metadataSender.sendIfRegistered();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * isLong is unboxed, so it must not be null. The chosen timer is cancelled and replaced, so at
     * most one of each kind counts down at a time.
     */
    private void startTimer(Boolean isLong) {
        CountDownTimer timer = null;
        if (isLong) {
            if (uploadTimer != null) {
                uploadTimer.cancel();
                uploadTimer = null;
            }

            uploadTimer = new UploadTimer(uploadInterval, uploadInterval);
            timer = uploadTimer;
        } else {
            if (quickUploadTimer != null) {
                quickUploadTimer.cancel();
                quickUploadTimer = null;
            }

            quickUploadTimer = new FlushTimer(400L, 400L);
            timer = quickUploadTimer;
        }

        timer.start();
    }

    /**
     * With nothing pending, the session tracker is left untouched and false is returned; otherwise
     * the result of keepSessionAlive is returned.
     */
    private boolean tryFlush(long startTime) {
        if (eventLogger.getPendingCount() > 0) {
            return sessionManager.keepSessionAlive(startTime);
        }

        return false;
    }

    private void storeUserNumber(final String name, final Long value) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;
                // Writes only when the stored value differs; an unchanged value skips both the
                // flush and the write, yet the quick timer below is still restarted.
                if (!userPropertyStore.matchesUserLong(name, value)) {
                    isWriteable = true;
                    tryFlush(startTime);
                    userPropertyStore.setUserLong(name, value);
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set user property. " + name + " : " + value + (isWriteable? " (updated)" : ""));
                }
            }
        });

        // Started on the caller's thread straight away, regardless of whether the queued task
        // later writes anything.
        startTimer(false);
    }

    private void storeUserArray(final String name, final JSONArray value) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;
                if (!userPropertyStore.matchesUserArray(name, value)) {
                    isWriteable = true;
                    tryFlush(startTime);
                    userPropertyStore.setUserArray(name, value);
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set user property. " + name + " : " + value + (isWriteable? " (updated)" : ""));
                }
            }
        });

        startTimer(false);
    }

    private boolean isValidPropertyName(String name) {
        // Names starting with "sap" skip the isValidName check; every other name must pass it. The
        // 40-character limit applies to all names, so a 41-character "sap..." name is rejected as
        // well.
        if ((name == null || !name.startsWith("sap")) && !AnalyticsUtils.isValidName("UserProperty", name)) {
            return false;
        }

        if (name != null && name.length() > 40) {
            Logger.logErrorLevel("EventHandler", "Property name can be up to 40 characters long. Name: " + name);
            return false;
        }

        return true;
    }

    private void applyUserProperty(String name, String value) {
        // When collection is off, nothing is queued, but the quick timer below is still restarted.
        if (collectionEnabled) {
            execute(new TimedTask() {
                @Override
                public void runWithStartTime(long startTime) {
                    boolean isWriteable = false;
                    if (!userPropertyStore.matchesUserString(name, value)) {
                        isWriteable = true;
                        tryFlush(startTime);
                        userPropertyStore.setUserString(name, value);

                        // "#userId" is the key setUserId writes under, so only a real change of
                        // user id marks metadata as pending.
                        if ("#userId".contentEquals(name) && metadataSender != null) {
                            // User ID changed, mark the metadata for resending
                            metadataSender.markPending();
                        }
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("EventHandler", "Set user property. " + name + " : " + value + (isWriteable? " (updated)" : ""));
                    }

                }
            });
        }

        startTimer(false);
    }

    /**
     * Pending metadata is sent first if no send is already running. Events are uploaded only when
     * no upload is in progress and some are waiting, and true is returned only when an upload was
     * started.
     */
    private boolean requestUpload() {
        if (metadataSender != null && !metadataSender.isRunning() && metadataSender.isPending()) {
            metadataSender.sendNow();
        }

        if (!eventUploader.isUploading() && eventUploader.getPendingCount() > 0) {
            Logger.logVerboseLevel("EventHandler", "Request to upload events.");
            eventUploader.upload(appContext);

            return true;
        }

        return false;
    }

    public String getUserProperty(String name) {
        return this.userPropertyStore.getUserString(name);
    }

    /**
     * Queued on the executor without any collectionEnabled check; the URI is logged only when the
     * extractor stored it.
     */
    public void handleDeepLink(Uri uri) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isExtracted = DeepLinkExtractor.extract(appContext, uri);
                if (isExtracted) {
                    Logger.logVerboseLevel("EventHandler", "Deep Link URI: " + uri);
                }
            }
        });
    }

    public void setEventListener(EventListener listener) {
        // The same listener is given to both the recorder and the session tracker.
        this.eventLogger.setListener(listener);
        this.sessionManager.setListener(listener);
    }

    public void setUserNumber(String name, Long value) {
        if (!collectionEnabled) {
            return;
        }

        if (!isValidPropertyName(name)) {
            return;
        }

        storeUserNumber(name, value);
    }

    /**
     * Runs synchronously on the caller's thread. It merges one vendor's id into the stored JSON
     * object, where put replaces any earlier id for that vendor; any error is logged and leaves
     * the stored value unchanged.
     */
    public void setAttributionId(String vendorKey, String id) {
        try {
            JSONObject json = AnalyticsPrefs.getAttributionId(appContext);
            if (json == null) {
                json = new JSONObject();
            }

            json.put(vendorKey, id);

            AnalyticsPrefs.setAttributionId(appContext, json);

            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("EventHandler", "Set attribution id: (" + vendorKey + ", " + id + ")");
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public void setUserAsset(String group, String key, Long value) {
        if (!collectionEnabled) {
            return;
        }

        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;
                // Unlike user properties, asset changes do not call tryFlush before writing.
                if (!userPropertyStore.matchesAssetLong(group, key, value)) {
                    isWriteable = true;
                    userPropertyStore.setAssetLong(group, key, value);
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set user assets. " + group + "." + key + " : " + value + (isWriteable? " (updated)" : ""));
                }
            }
        });

        startTimer(false);
    }

    public void setUserArray(String name, JSONArray value) {
        if (!collectionEnabled) {
            return;
        }

        if (!isValidPropertyName(name)) {
            return;
        }

        storeUserArray(name, value);
    }

    public void trackEvent(String name, JSONObject param) {
        if (!AnalyticsUtils.isValidName("Event", name)) {
            return;
        }

        if (collectionEnabled) {
            logEvent(name, param);
        }
    }

    public void setCollectionEnabled(final boolean enabled) {
        // Set before the task is queued, so calls made right afterwards already see the new value
        // before it is persisted.
        collectionEnabled = enabled;

        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                AnalyticsPrefs.setEnableCollection(appContext, enabled);

                Logger.logVerboseLevel("EventHandler", "Analytics collection enabled: " + enabled);
            }
        });
    }

    public Context getContext() {
        return appContext;
    }

    public void setUploadInterval(final long interval) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                try {
                    AnalyticsPrefs.setEventSendingInterval(appContext, interval);

                    Logger.logVerboseLevel("EventHandler", "Analytics collection enabled: " + interval);

                    // The 500 ms floor is applied here, but a timer that is already running keeps
                    // its old period until the next logEvent rebuilds it.
                    uploadInterval = (interval <= 500L) ? 500L : interval;
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * The chosen timer must have been started, since the field is dereferenced without a null
     * check.
     */
    public void stopTimer(Boolean isLong) {
        if (isLong) {
            uploadTimer.cancel();
            uploadTimer = null;
        } else {
            quickUploadTimer.cancel();
            quickUploadTimer = null;
        }
    }
    public void setUserString(String name, String value) {
        if (!collectionEnabled) {
            return;
        }

        if (!isValidPropertyName(name)) {
            return;
        }

        // Caps values at 100 characters here, while setUserValue, setUserId and setUserName allow
        // 256 and skip the name validation.
        if (value != null && value.length() > 100) {
            Logger.logErrorLevel("EventHandler", "Property value can be up to 100 characters long. Value: " + value);
            return;
        }

        applyUserProperty(name, value);
    }

    public void logEvent(final String name, final JSONObject param) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                // A heartbeat is sent before the event is recorded, so the event counts against
                // the current session.
                sessionManager.heartbeat(startTime);

                if (eventLogger.logEvent(name, startTime, param)) {
                    // When 100 or more events are pending, for example on the 100th, tryFlush asks
                    // the session tracker to act on them.
                    if (eventLogger.getPendingCount() >= 100) {
                        tryFlush(startTime);
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("EventHandler", "Log event. Event name:" + name + ", Param:" + param);
                    }
                } else {
                    Logger.logErrorLevel("EventHandler", "Failed to log event. Event name: " + name);
                }
            }
        });

        // Restarted on every call, including calls whose event is later rejected by the recorder.
        startTimer(true);
    }

    public MetadataSender getMetadataSender() {
        return metadataSender;
    }

    public void removeUserAsset(final String name) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;

                if (userPropertyStore.hasAsset(name)) {
                    isWriteable = true;
                    userPropertyStore.removeAsset(name);
                }
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set user assets. " + name + " : null" + (isWriteable? " (updated)" : ""));
                }
            }
        });

        startTimer(false);
    }

    public void setUserValue(String key, String value) {
        if (value != null && value.length() > 256) {
            // Percent signs are removed from the key because it is placed into a format string,
            // where a stray % would be read as a format specifier.
            Logger.logErrorLevel("EventHandler", String.format("User %s can be up to 256 characters long.", key.replace("%", "")));
            return;
        }

        applyUserProperty(key, value);
    }

    /**
     * Ends and begins a session at the same start time, which splits the current session in place.
     */
    public void flushSession() {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                sessionManager.endForegroundSession(startTime);
                sessionManager.beginForeground(startTime);
            }
        });
    }

    public void removeUserProperty(String name) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;

                if (userPropertyStore.hasUserProperty(name)) {
                    isWriteable = true;
                    tryFlush(startTime);
                    userPropertyStore.removeUserProperty(name);
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Remove user property. " + name + (isWriteable? " (updated)" : ""));
                }
            }
        });
        startTimer(false);
    }

    public void uploadEvents() {
        if (collectionEnabled) {
            execute(new TimedTask() {
                @Override
                public void runWithStartTime(long startTime) {
                    // Pending events are flushed first, so the upload request that follows can
                    // include them.
                    tryFlush(startTime);

                    requestUpload();
                }
            });
        }
    }

    public void setAppLanguage(final String language) {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;

                String oldLanguage = AnalyticsPrefs.getAppLanguage(appContext);
                // The language is written only when it differs from the stored one.
                if (!AnalyticsUtils.equalsSafe(oldLanguage, language)) {
                    isWriteable = true;
                    AnalyticsPrefs.setAppLanguage(appContext, language);
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set app language. language: " + language + (isWriteable? " (updated)" : ""));
                }
            }
        });
    }

    public void clearUserAssets() {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;

                if (userPropertyStore.assetCount() > 0) {
                    isWriteable = true;
                    userPropertyStore.clearAssetProperties();
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Set user assets : null" + (isWriteable? " (updated)" : ""));
                }
            }
        });

        startTimer(false);
    }

    public void setUserId(String id) {
        if (id != null && id.length() > 256) {
            Logger.logErrorLevel("EventHandler", "User ID can be up to 256 characters long.");
            return;
        }

        applyUserProperty("#userId", id);
    }

    public void resetUserProperties() {
        execute(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                boolean isWriteable = false;

                // totalCount is checked first, so an empty store neither flushes nor clears.
                if (userPropertyStore.totalCount() > 0) {
                    isWriteable = true;
                    tryFlush(startTime);

                    userPropertyStore.clearAll();
                }

                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("EventHandler", "Reset all user properties." + (isWriteable? " (updated)" : ""));
                }
            }
        });

        startTimer(false);
    }



    public void setUserName(String name) {
        if (name != null && name.length() > 256) {
            Logger.logErrorLevel("EventHandler", "User Name can be up to 256 characters long.");
            return;
        }

        // Stored under the "%userName" key through the same path as other user properties, so it
        // is also subject to collectionEnabled.
        applyUserProperty("%userName", name);
    }

    public void startSession() {
        executeWithTimeout(new TimedTask() {
            @Override
            public void runWithStartTime(long startTime) {
                sessionManager.refreshSessionEnd(startTime);
            }
        }, 500L);
    }

    public void setWebSdkVersion(final String version) {
        try {
            // Only the first call compares the stored version and writes the new one; later calls
            // on this instance only log, even if they pass a different version.
            if (!webSdkVersionChecked) {
                cachedWebSdkVersion = AnalyticsPrefs.getWebScriptVersion(appContext);
                webSdkVersionChecked = true;
                if (!cachedWebSdkVersion.equals(version)) {
                    AnalyticsPrefs.setWebScriptVersion(appContext, version);
                }
            }

            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("EventHandler", "Set WebSDK Version: " + version);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public void restartMetadataSender() {
        // Unlike requestUpload, this sends without checking isPending and is skipped only while a
        // send is already running.
        if (metadataSender != null && !metadataSender.isRunning()) {
            metadataSender.sendNow();
        }
    }
}
