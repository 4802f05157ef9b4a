/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, and forwards each lifecycle callback except save-instance-state to listeners registered
 * by string key. A start raises the count, cancels any pending background check and fires
 * onForeground if the app was not already in the foreground. A stop that brings the count to zero
 * posts backgroundRunnable on the main looper after backgroundDelay, and that runnable fires
 * onBackground only if no activity has started in the meantime. The most recently created or
 * started activity is kept weakly as the current one and is cleared when that same activity is
 * destroyed. Exceptions are caught and logged per listener, so one failing listener does not stop
 * the rest from being notified.
 */
package com.galdetor.analytics.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.util.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * Listens to app state through ActivityLifecycleCallbacks and notifies the registered state listeners.
 */
public class AppStateTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed tracker.
     */
    private static volatile AppStateTracker instance;
    /**
     * Set true by notifyForeground and false by notifyBackground and reset; onActivityStarted
     * reads it so only the first start after background fires onForeground.
     */
    private boolean inForeground;
    /**
     * Held weakly so the tracker does not keep a finished activity alive; get() can return null
     * once the activity is collected.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Started minus stopped activities: incremented in onActivityStarted and decremented in
     * onActivityStopped, outside any synchronized block.
     */
    private int activityCount;
    /**
     * Milliseconds to wait after the last stop before declaring background; reset sets it to 500,
     * and a value of zero or less makes onActivityStopped run the check at once.
     */
    private long backgroundDelay;
    private Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Re-checks the count at run time, because an activity may have started after the
                // post. For example, A stops (count 0, check posted) and B starts 200 ms later:
                // removeCallbacks normally cancels the check, and this guard covers the case where
                // it still runs.
                if (activityCount > 0) {
                    Logger.logWarnLevelError("AppStateHandler", "Activity count is not zero.");
                    return;
                }

                notifyBackground();
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
    };
    /**
     * Bound to the main looper, so the delayed background check runs on the main thread, where
     * removeCallbacks in the start and stop callbacks cancels it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by id in insertion order, so listeners are notified in registration order; registering
     * an existing id replaces that listener and keeps its position.
     */
    private final LinkedHashMap<String, StateListener> listeners;

    private AppStateTracker() {
        listeners = new LinkedHashMap<String, StateListener>();

        // Fills in the starting state, including the 500 ms background delay.
        reset();
    }

    private void logLifecycle(String stage, Activity activity) {
        if (Logger.isDebugEnabled()) {
            Logger.logDebug("AppStateHandler", stage + ":" + AnalyticsUtils.getActivityName(activity));
        }
    }

    public static AppStateTracker getInstance() {
        if (instance == null) {
            synchronized (AppStateTracker.class) {
                if (instance == null) {
                    instance = new AppStateTracker();
                }
            }
        }

        return instance;
    }

    private void setCurrentActivity(Activity activity) {
        if (activity != null) {
            currentActivity = new WeakReference<Activity>(activity);
        } else {
            currentActivity = null;
        }

        // Logs the value read back through the weak reference, which is null when the argument was
        // null.
        logLifecycle("setCurrentActivity", getCurrentActivity());
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity != null? currentActivity.get() : null;
    }

    protected void notifyForeground(Activity activity) {
        logLifecycle("onForeground", activity);

        // The flag is set before listeners run, so a listener that calls isInForeground already
        // sees true.
        inForeground = true;
        for (StateListener sl : listeners.values()) {
            if (sl != null) {
                try {
                    sl.onForeground(activity);
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Add listener
     * It allows to have multiple listeners.
     *
     * @param listener Listener
     * @param id key under which the listener is stored
     */
    public void registerListener(StateListener listener, String id) {
        // A null listener or a null id is ignored without any message.
        if (listener != null && id != null) {
            listeners.put(id, listener);
        }
    }

    /**
     * Check if the app is in foreground
     * @return app is in foreground.
     */
    public boolean isInForeground() {
        return inForeground;
    }

    protected void notifyBackground() {
        logLifecycle("onBackground", getCurrentActivity());

        // Cleared before listeners run, so they see isInForeground() return false.
        inForeground = false;
        for (StateListener sl : listeners.values()) {
            if (sl != null) {
                try {
                    sl.onBackground();
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Restores the counters and flag only; registered listeners and any background check already
     * posted are left as they are.
     */
    public void reset() {
        inForeground = false;
        activityCount = 0;
        currentActivity = null;
        backgroundDelay = 500L;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            logLifecycle("onActivityCreated", activity);

            synchronized (this) {
                // The created activity becomes current before listeners receive onActivityCreated,
                // so they can read it through getCurrentActivity.
                setCurrentActivity(activity);
            }

            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityCreated(activity, savedInstanceState);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            logLifecycle("onActivityStarted", activity);

            synchronized (this) {
                // The reference is replaced only when a different activity starts, so restarting
                // the current one keeps its existing WeakReference.
                if (activity != getCurrentActivity()) {
                    setCurrentActivity(activity);
                }
            }

            activityCount ++;
            // Cancels a background check left pending by an earlier stop, so moving from one
            // activity to another within the delay produces no background and foreground pair.
            mainHandler.removeCallbacks(backgroundRunnable);
            if (!inForeground) {
                notifyForeground(activity);
            }

            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityStarted(activity);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            logLifecycle("onActivityResumed", activity);
            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityResumed(activity);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            logLifecycle("onActivityPaused", activity);

            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityPaused(activity);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            logLifecycle("onActivityStopped", activity);

            // Decremented before listeners run, so their onActivityStopped is called before any
            // background check is scheduled.
            activityCount --;
            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityStopped(activity);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }

            if (activityCount == 0) {
                // Any earlier pending check is removed first, so at most one background check is
                // waiting at a time.
                mainHandler.removeCallbacks(backgroundRunnable);
                if (backgroundDelay > 0) {
                    Logger.logDebug("AppStateHandler", "Background handler, delay:" + backgroundDelay);
                    mainHandler.postDelayed(backgroundRunnable, backgroundDelay);
                } else {
                    // With no delay the check runs synchronously here; the count is already zero,
                    // so it goes straight to notifyBackground.
                    backgroundRunnable.run();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * Not forwarded to listeners and has no effect on foreground state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            logLifecycle("onActivityDestroyed", activity);

            for (StateListener sl : listeners.values()) {
                if (sl != null) {
                    try {
                        sl.onActivityDestroyed(activity);
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }

            synchronized (this) {
                // Cleared only when the destroyed activity is the current one, so destroying an
                // older activity keeps a newer current activity in place.
                if (activity == getCurrentActivity()) {
                    setCurrentActivity(null);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * Adapter for tracker listeners: subclasses must implement onForeground and onBackground, and
     * the lifecycle methods default to doing nothing, so only the ones needed are overridden.
     */
    public static abstract class StateListener implements Application.ActivityLifecycleCallbacks {

        public abstract void onForeground(Activity activity);

        public abstract void onBackground();

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
