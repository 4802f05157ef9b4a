/*
 * Runs in-app messages: it watches app lifecycle and analytics events, fetches campaigns, decides
 * when a triggered campaign may be shown, and reacts to display callbacks. Most work is posted to
 * the shared TaskQueue. Events that arrive while showing is blocked are queued in MessageTrigger,
 * and checkAndShow later flushes them and tries to show the top pending campaign. MessageFetcher
 * reports server bodies through onMessagesFetched, and MessageDisplay reports shown, clicked,
 * hidden and error through the listener methods. lastFetchTime and foregroundFetchPending are
 * shared by the lifecycle listener, onAppForeground and the queued tasks.
 */
package com.galdetor.message.inapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galdetor.analytics.listener.EventListener;
import com.galdetor.analytics.events.AppStateTracker;
import com.galdetor.core.concurrent.SafeTask;
import com.galdetor.core.util.DateUtils;
import com.galdetor.core.util.Logger;
import com.galdetor.core.util.NetworkUtil;
import com.galdetor.core.util.StringEncoder;
import com.galdetor.message.SphereInAppMsgTimer;
import com.galdetor.message.SpherePushMessage;
import com.galdetor.message.common.MessageConfig;
import com.galdetor.message.display.MessageDisplay;
import com.galdetor.message.model.InAppMessage;
import com.galdetor.message.model.MessageContent;
import com.galdetor.message.model.MessageEvent;
import com.galdetor.message.taskqueue.TaskQueue;

import org.json.JSONObject;

public class InAppMessageHandler implements EventListener, MessageFetcher.FetchCallback, MessageDisplay.MessageDisplayListener {
    /**
     * Registered with AppStateTracker in the constructor. These callbacks drive fetching, the
     * display timer and dismissal of shown messages.
     */
    private AppStateTracker.StateListener lifecycleListener = new AppStateTracker.StateListener() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity != null) {
                try {
                    // Hands the launching intent, such as one from a notification tap, to
                    // SpherePushMessage as soon as the activity is created. Any failure is only
                    // logged.
                    SpherePushMessage.handleMessageIntent(activity.getIntent(), "onCreate");
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        }

        @Override
        public void onForeground(Activity activity) {
            // While this flag is set, canShowMessage is false, so onEvent only queues events and
            // does not show anything. The queued task's runFinally clears it.
            InAppMessageHandler.this.foregroundFetchPending = true;
            InAppMessageHandler.this.taskQueue.execute(new SafeTask() {
                @Override
                public void runFinally() {
                    // A synthetic #foreground event is queued and then flushed by checkAndShow, so
                    // a campaign triggered by coming to the foreground can be shown after the
                    // fetch step.
                    InAppMessageHandler.this.messageStore.queueEvent("#foreground", System.currentTimeMillis(), null);
                    InAppMessageHandler.this.foregroundFetchPending = false;
                    InAppMessageHandler.this.checkAndShow();
                }

                @Override
                public void runSafely() {
                    long currentTimeMillis = System.currentTimeMillis();
                    long fetchInterval = InAppMessageHandler.this.fetcher.getFetchInterval();
                    // lastFetchTime starts at 0, so elapsed equals the current epoch time and the
                    // first foreground always fetches. With a 60000 ms interval, a return 30 s
                    // after a fetch skips fetching, and a return 70 s after fetches again.
                    long elapsed = currentTimeMillis - InAppMessageHandler.this.lastFetchTime;
                    if (Logger.isDebugEnabled()) {
                        Logger.logDebug("IAMessageHandler", "fetchInterval(sec):" + (fetchInterval / 1000) + " elapsed(sec):" + (elapsed / 1000));
                    }
                    // Fetches again once the interval has passed. A clock moved backwards also
                    // forces a fetch.
                    if (elapsed > fetchInterval || currentTimeMillis < InAppMessageHandler.this.lastFetchTime) {
                        // The timestamp is updated even when a fetch is already running. That
                        // running fetch then counts as this one.
                        InAppMessageHandler.this.lastFetchTime = currentTimeMillis;
                        if (!InAppMessageHandler.this.fetcher.isRunning()) {
                            InAppMessageHandler.this.fetcher.fetch(InAppMessageHandler.this.context, InAppMessageHandler.this);
                        }
                    }
                }
            });
            // The timer is restarted on every foreground and cancelled on background, so a timer
            // exists only between those two callbacks.
            InAppMessageHandler.this.startDisplayTimer();
            if (activity != null) {
                SpherePushMessage.handleMessageIntent(activity.getIntent(), "onForeground");
            }
        }

        @Override
        public void onBackground() {
            InAppMessageHandler.this.stopDisplayTimer();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A message shown on the activity being paused is dismissed together with it.
            InAppMessageHandler.this.displayManager.dismiss(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }
    };
    private final TaskQueue taskQueue = TaskQueue.getInstance();
    private Context context;
    private MessageConfig config;
    private MessageDisplay displayManager;
    private SphereInAppMsgTimer displayTimer;
    private MessageFetcher fetcher;
    private final AppStateTracker appStateTracker = AppStateTracker.getInstance();
    private boolean foregroundFetchPending;
    private long lastFetchTime = 0;
    private MessageTrigger.PendingEvent lastImpression;
    private MessageTrigger messageStore;
    private long timerInterval = 500;

    /**
     * Registers the lifecycle listener and queues a reload of stored campaigns on the task queue.
     * Because of this, campaigns can be matched before the first fetch returns.
     */
    public InAppMessageHandler(Context context) {
        this.context = context;
        this.messageStore = new MessageTrigger(this.context);
        this.fetcher = new MessageFetcher(this.context);
        this.displayManager = new MessageDisplay(this.context, this);
        this.config = MessageConfig.getInstance();
        this.lastFetchTime = 0;
        this.foregroundFetchPending = false;
        this.appStateTracker.registerListener(this.lifecycleListener, "IAMessageHandler");
        loadMessageCache();
    }

    /**
     * Showing needs the app in the foreground and no foreground task still in progress.
     */
    private boolean canShowMessage() {
        return this.appStateTracker.isInForeground() && !this.foregroundFetchPending;
    }

    private void loadMessageCache() {
        this.taskQueue.execute(new SafeTask() {
            @Override
            public void runSafely() {
                Logger.logDebug("IAMessageHandler", "loadMessageCache");
                InAppMessageHandler.this.messageStore.reloadFromStorage();
            }
        });
    }

    /**
     * Synchronized so that a flush and its show attempt from one thread do not interleave with
     * another's. A show is attempted only when flushPendingEvents returns true.
     */
    private synchronized void checkAndShow() {
        if (this.messageStore.flushPendingEvents()) {
            tryShowMessage();
        }
    }

    /**
     * Returns true only when a campaign was actually displayed. The pending event is saved as
     * lastImpression and pending state is cleared before the network and activity checks, so both
     * happen even when nothing is shown. lastImpression is then reused by the view and click
     * tracking.
     */
    private boolean tryShowMessage() {
        if (this.displayManager.isBusy()) {
            return false;
        }
        InAppMessage topPendingCampaign = this.messageStore.getTopPendingCampaign();
        if (topPendingCampaign != null) {
            this.lastImpression = this.messageStore.getPendingEvent(topPendingCampaign);
            this.messageStore.clearPending();
            if (NetworkUtil.isNetworkConnected(this.context)) {
                Activity currentActivity = this.appStateTracker.getCurrentActivity();
                if (currentActivity != null && this.appStateTracker.isInForeground()) {
                    Logger.logInfo("IAMessageHandler", "show triggered message");
                    if (this.displayManager.show(currentActivity, topPendingCampaign)) {
                        // A successful show is recorded as seen, with the campaign's close-timing
                        // count and the index of the triggering event.
                        this.messageStore.recordSeen(topPendingCampaign.campaignId, MessageContent.CloseType.TODAY, topPendingCampaign.content.closeTiming.count, System.currentTimeMillis(), true, this.lastImpression.getIndex());
                        return true;
                    }
                }
            } else {
                Logger.logWarnLevelError("IAMessageHandler", "Network is not available.");
                return false;
            }
        }
        return false;
    }

    public int getMessageCount(String campaignId) {
        return this.messageStore.getSeenCount(campaignId);
    }

    /**
     * Works like the lifecycle foreground path, but it is throttled by a fixed 5000 ms window
     * instead of the server interval. For example, with lastFetchTime at 10000, a call at 14000
     * skips fetching and a call at 15001 fetches.
     */
    public void onAppForeground() {
        this.foregroundFetchPending = true;
        this.taskQueue.execute(new SafeTask() {
            @Override
            public void runFinally() {
                InAppMessageHandler.this.messageStore.queueEvent("#foreground", System.currentTimeMillis(), null);
                InAppMessageHandler.this.foregroundFetchPending = false;
                InAppMessageHandler.this.checkAndShow();
            }

            @Override
            public void runSafely() {
                long currentTimeMillis = System.currentTimeMillis();
                if (InAppMessageHandler.this.lastFetchTime == 0 || currentTimeMillis > InAppMessageHandler.this.lastFetchTime + 5000L) {
                    InAppMessageHandler.this.lastFetchTime = currentTimeMillis;
                    if (!InAppMessageHandler.this.fetcher.isRunning()) {
                        InAppMessageHandler.this.fetcher.fetch(InAppMessageHandler.this.context, InAppMessageHandler.this);
                    }
                }
            }
        });
    }

    @Override
    public void onSessionChanged(final long sessionStartTime) {
        // The session start is passed to MessageTrigger on the queue, so it is ordered with the
        // other queued work.
        this.taskQueue.execute(new SafeTask() {
            @Override
            public void runSafely() {
                Logger.logInfo("IAMessageHandler", "new session time");
                InAppMessageHandler.this.messageStore.setSessionStart(sessionStartTime);
            }
        });
    }

    @Override
    public void onShown(Activity activity, InAppMessage inAppMessage) {
        try {
            Logger.logVerboseLevel("IAMessageHandler", "In-App Message shown");
            // lastImpression comes from the latest tryShowMessage, which ties the view event to
            // the trigger that caused it.
            MessageEvent.trackViewed(inAppMessage != null ? inAppMessage.campaignId : null, inAppMessage != null ? inAppMessage.campaignName : null, this.lastImpression);
            if (this.config.getDisplayListener() != null) {
                try {
                    this.config.getDisplayListener().messageShown(activity, inAppMessage != null ? inAppMessage.campaignName : null);
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    @Override
    public void onAction(Activity activity, final InAppMessage inAppMessage, String url, MessageContent.CloseType closeType, String actionId, MessageContent.CloseOption closeOption) {
        // The click is tracked before any link handling, so it is counted even when the URL fails
        // to open.
        MessageEvent.trackClicked(inAppMessage.campaignId, inAppMessage.campaignName, this.lastImpression, url, actionId, closeOption);
        if (activity != null && url != null) {
            try {
                Logger.logVerboseLevel("IAMessageHandler", "In-App Message open url: " + url);
                boolean opened = false;
                try {
                    // A configured open-link listener replaces the default opener. The default
                    // opens the URL on the tracker's current activity, not on the activity passed
                    // in. messageClicked is reported only when a link actually opened.
                    opened = this.config.getOpenLinkListener() != null ? this.config.getOpenLinkListener().openLink(activity, url) : StringEncoder.openUrl(this.appStateTracker.getCurrentActivity(), url, false);
                    if (opened && this.config.getDisplayListener() != null) {
                        try {
                            this.config.getDisplayListener().messageClicked(activity, inAppMessage.campaignName, url);
                        } catch (Throwable t) {
                            Logger.logException(t);
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t);
                }
                if (!opened) {
                    Logger.logErrorLevel("IAMessageHandler", "Failed to open link url:" + url);
                }
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
        // Any close type other than NONE records the close and hides the message. With NONE the
        // message stays up after the action.
        if (closeType != null && closeType != MessageContent.CloseType.NONE) {
            try {
                int count = inAppMessage.content.closeTiming.count;
                long currentTimeMillis = System.currentTimeMillis();
                // For a "day" close option, the recorded time is shifted by closeOption.count days
                // through DateUtils instead of being the current time.
                if ("day".equals(closeOption.type.getValue())) {
                    currentTimeMillis = DateUtils.addDaysStartOfDay(currentTimeMillis, closeOption.count);
                }
                // Once the message has reached its display limit its cached image is no longer needed.
                if (this.messageStore.recordSeen(inAppMessage.campaignId, closeType, count, currentTimeMillis, false, this.lastImpression.getIndex()) >= count && inAppMessage.content.image != null) {
                    this.taskQueue.executeWithTimeout(new SafeTask() {
                        @Override
                        public void runSafely() {
                            // The cached image is deleted on the task queue, not on the caller's
                            // thread.
                            InAppMessageHandler.this.displayManager.getImageLoader().deleteCachedImage(inAppMessage.content.image.imageUrl);
                        }
                    }, 100);
                }
            } catch (Throwable t) {
                Logger.logException(t);
            }
            // hide still runs when recording throws, because the catch above only logs.
            this.displayManager.hide(activity, inAppMessage, true);
        }
    }

    @Override
    public void onHidden(Activity activity, InAppMessage inAppMessage, boolean closedByUser) {
        try {
            Logger.logVerboseLevel("IAMessageHandler", "In-App Message dismissed");
            String campaignName = inAppMessage != null ? inAppMessage.campaignName : null;
            if (this.config.getDisplayListener() != null) {
                try {
                    this.config.getDisplayListener().messageDismissed(activity, campaignName);
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    @Override
    public void onError(InAppMessage inAppMessage, String errorMessage) {
        try {
            Logger.logErrorLevel("IAMessageHandler", "In-App Message display error. Campaign Name:" + (inAppMessage != null ? inAppMessage.campaignName : null));
            Logger.logErrorLevel("IAMessageHandler", "Error message:" + errorMessage);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    @Override
    public void onEvent(final String eventName, final long timestamp, final JSONObject properties) {
        // Events whose names MessageEvent marks as internal are neither queued nor used for
        // triggering.
        if (MessageEvent.isInternalName(eventName)) {
            Logger.logDebug("IAMessageHandler", "skip event:" + eventName);
        } else {
            this.taskQueue.execute(new SafeTask() {
                @Override
                public void runSafely() {
                    if (Logger.isInfoEnabled()) {
                        Logger.logInfo("IAMessageHandler", "onEventLogged(" + eventName + "): " + DateUtils.formatDateTime(timestamp));
                    }
                    // While showing is blocked, events are only queued for a later checkAndShow.
                    // When showing is allowed, the event is queued and checked only if campaigns
                    // exist and no message is up; otherwise it is dropped.
                    if (!InAppMessageHandler.this.canShowMessage()) {
                        InAppMessageHandler.this.messageStore.queueEvent(eventName, timestamp, properties);
                    } else if (InAppMessageHandler.this.messageStore.getCampaignCount() > 0 && !InAppMessageHandler.this.displayManager.isBusy()) {
                        InAppMessageHandler.this.messageStore.queueEvent(eventName, timestamp, properties);
                        InAppMessageHandler.this.checkAndShow();
                    }
                }
            });
        }
    }

    @Override
    public boolean onMessagesFetched(String body, boolean modified) {
        boolean updated = false;
        try {
            Logger.logVerboseLevel("IAMessageHandler", "In-App Message fetched. Modified:" + modified);
            // Campaigns are replaced only when modified is true and a body exists; MessageFetcher
            // passes response.isOk() as modified. Returning false keeps MessageFetcher from
            // storing the new Last-Modified value.
            if (modified && body != null) {
                int campaignCount = this.messageStore.getCampaignCount();
                updated = this.messageStore.updateCampaigns(body);
                // Pending image loads are cancelled when an update removes the last campaign.
                if (campaignCount > 0 && this.messageStore.getCampaignCount() == 0) {
                    this.displayManager.getImageLoader().cancelAll();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return updated;
    }

    /**
     * Replaces any running timer, so at most one exists at a time. An interval below 2000 falls
     * back to 13000, and the result is raised to at least 3000: 1500 gives 13000, 2500 gives 3000,
     * and 60000 stays 60000. The timer is built with 100 times that interval and the interval
     * itself.
     */
    public void startDisplayTimer() {
        if (this.displayTimer != null) {
            this.displayTimer.cancel();
            this.displayTimer = null;
        }
        long fetchInterval = this.fetcher.getFetchInterval();
        if (fetchInterval < 2000) {
            fetchInterval = 13000;
        }
        Logger.logInfo("IAMessageHandler", "_interval_interval:" + fetchInterval);
        this.timerInterval = Math.max(fetchInterval, 3000);
        this.displayTimer = new SphereInAppMsgTimer(this.timerInterval * 100, this.timerInterval);
        this.displayTimer.start();
    }

    public void stopDisplayTimer() {
        if (this.displayTimer != null) {
            this.displayTimer.cancel();
            this.displayTimer = null;
        }
    }
}
