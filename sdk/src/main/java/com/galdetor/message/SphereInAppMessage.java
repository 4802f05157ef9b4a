/*
 * Exposes the in-app message module as static calls over one lazily created instance that owns an
 * InAppMessageHandler. SphereAnalytics must be configured before start() is called. start() takes
 * the analytics EventHandler, builds the instance from that handler's context and registers the
 * message handler as its event listener. A repeat call to start() returns true without registering
 * again. isEnabled reads a manifest meta-data flag, and the listener setters write to the shared
 * MessageConfig whether or not start() has run.
 */
package com.galdetor.message;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.events.EventHandler;
import com.galdetor.core.util.Logger;
import com.galdetor.message.common.MessageConfig;
import com.galdetor.message.inapp.InAppMessageHandler;

public class SphereInAppMessage {
    /**
     * Created once in the constructor. getMessageHandler exposes it statically, so the timer and
     * the analytics event listener reach the same handler.
     */
    private final InAppMessageHandler messageHandler;

    private SphereInAppMessage(Context context) {
        messageHandler = new InAppMessageHandler(context);
    }

    /**
     * volatile so the double-checked read in getInstance and the unlocked reads in start and
     * getMessageHandler see a fully constructed object.
     */
    private static volatile SphereInAppMessage instance = null;

    /**
     * Double-checked creation; only start() calls this, and the context of the first caller is
     * kept for the process lifetime.
     */
    private static SphereInAppMessage getInstance(Context context) {
        if (instance == null) {
            synchronized (SphereInAppMessage.class) {
                if (instance == null) {
                    instance = new SphereInAppMessage(context);
                }
            }
        }
        return instance;
    }

    public static InAppMessageHandler getMessageHandler() {
        // Returns null until start() has created the instance, so callers such as the in-app timer
        // check for null first.
        return instance != null ? instance.messageHandler : null;
    }

    public static boolean isEnabled(Context context) {
        // Defaults to true, so a missing entry, a missing meta-data bundle or a failed lookup all
        // leave the module enabled.
        boolean enabled = true;
        try {
            // Get application's meta data
            Bundle appMeta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;

            // Only a key that is present in the application's manifest meta-data can turn the
            // module off.
            if (appMeta != null && appMeta.containsKey("SPHERE_IA_MESSAGE_ENABLED")) {
                enabled = appMeta.getBoolean("SPHERE_IA_MESSAGE_ENABLED", true);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return enabled;
    }

    public static void setMessageDisplayListener(SphereMessageDisplayListener listener) {
        try {
            // Stored on the MessageConfig singleton, so it may be set before or after start(), and
            // a later call replaces the earlier listener.
            MessageConfig.getInstance().setDisplayListener(listener);
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public static void setOpenLinkListener(SphereMessageOpenLinkListener listener) {
        try {
            MessageConfig.getInstance().setOpenLinkListener(listener);
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * 인앱 메시지 모듈을 시작한다.
     */
    public static boolean start() {
        boolean success = false;
        try {
            // Once started, returns true at once, so the event listener is registered a single
            // time.
            if (instance != null) {
                return true;
            }

            EventHandler eventHandler = SphereAnalytics.getEventHandler();
            // Analytics must be configured first, because the instance is built from the analytics
            // handler's context and receives its events.
            if (eventHandler == null) {
                Logger.logWarnLevelError("SphereInAppMessage", "Sphere Analytics is not configured.");
                return false;
            }

            if (SphereInAppMessage.getInstance(eventHandler.getContext()) != null) {
                // Registration follows creation, so getMessageHandler() here returns the handler
                // that was just created.
                eventHandler.setEventListener(getMessageHandler());
                success = true;
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

        // A Throwable thrown anywhere above leaves success false, and it is then reported as an
        // initialization failure.
        if (success) {
            Logger.logVerboseLevel("SphereInAppMessage","Sphere IAM initialized.");

        } else {
            Logger.logErrorLevel("SphereInAppMessage","Failed to initialize Sphere IAM.");
        }

        return success;
    }
}
