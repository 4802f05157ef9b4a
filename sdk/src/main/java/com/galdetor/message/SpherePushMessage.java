/*
 * Public push-message entry points for consent switches, FCM token storage, received-data display
 * and click tracking. The consent and token setters do nothing until SphereAnalytics is
 * configured. After that they run as tasks on the shared TaskQueue and write MessagePrefs only
 * when the value is new or changed. A written change marks analytics metadata as pending and
 * schedules a send. handleMessageReceived parses FCM data and shows a notification, while the
 * intent handlers read click extras, record one push-click event per message id and request an
 * analytics upload. Failures inside these calls are logged and swallowed, so callers get false or
 * no effect instead of an exception.
 */
package com.galdetor.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.events.AppStateTracker;
import com.galdetor.analytics.events.EventHandler;
import com.galdetor.analytics.events.MetadataSender;
import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.concurrent.SafeTask;
import com.galdetor.core.util.Logger;
import com.galdetor.message.display.NotificationHelper;
import com.galdetor.message.push.MessageAnalytics;
import com.galdetor.message.storage.MessagePrefs;
import com.galdetor.message.model.MessageEvent;
import com.galdetor.message.model.PushNotification;
import com.galdetor.message.taskqueue.TaskQueue;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 푸시 메시지 전송에 필요한 기능을 제공!
 */
public class SpherePushMessage {
    /*
        Push message interface:
            setFcmToken
            handleMessageReceived
            handleMessageIntent
            handleNewIntent
     */

    /**
     * 야간 시간 수신한다는 것을 동의/비동의한다.
     */
    public static void agreePushMessageAtNight(final boolean agree) {
        try {
            // Before analytics is configured the request is dropped, not queued, so the app has to
            // call this again after configuration.
            if (!isSdkConfigured()) {
                return;
            }

            // Runs as a task on the shared TaskQueue, so this method may return before the value
            // is stored.
            getTaskQueue().execute(new SafeTask() {
                @Override
                public void runSafely() {
                    Context context = getContext();
                    boolean prev = MessagePrefs.getPushAgreeNight(context);
                    // hasPushAgreeNight tells an unset value apart from a stored one. The first
                    // call therefore always stores the value and uploads, even when agree equals
                    // what getPushAgreeNight returned. Later calls upload only on a real change.
                    if (!MessagePrefs.hasPushAgreeNight(context) || prev != agree) {
                        MessagePrefs.setPushAgreeNight(context, agree);
                        refresh();
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("SpherePushMessage","Push message at night: " + agree);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e);

        }
    }

    /**
     * 광고성 메시지 수신한다는 것을 동의/비동의한다.
     */
    public static void agreePushMessageForAdvertisement(final boolean agree) {
        try {
            if (!isSdkConfigured()) {
                return;
            }

            getTaskQueue().execute(new SafeTask() {
                @Override
                public void runSafely() {
                    Context context = getContext();
                    boolean prev = MessagePrefs.getPushAgreeAd(context);
                    // Same rule as the night consent: the first call always stores the value, and
                    // later calls store and upload only on a change.
                    if (!MessagePrefs.hasPushAgreeAd(context) || prev != agree) {
                        MessagePrefs.setPushAgreeAd(context, agree);
                        refresh();
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("SpherePushMessage","Push message for advertisement: " + agree);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e);

        }
    }

    /**
     * 정보성 메시지 수신한다는 것을 동의/비동의한다.
     */
    public static void agreePushMessageForInformation(final boolean agree) {
        try {
            if (!isSdkConfigured()) {
                return;
            }

            getTaskQueue().execute(new SafeTask() {
                @Override
                public void runSafely() {
                    Context context = getContext();
                    boolean prev = MessagePrefs.getPushAgreeInfo(context);
                    // Same rule for the information consent: it is stored and uploaded when unset
                    // or changed.
                    if (!MessagePrefs.hasPushAgreeInfo(context) || prev != agree) {
                        MessagePrefs.setPushAgreeInfo(context, agree);
                        refresh();
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("SpherePushMessage","Push message for information: " + agree);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e);

        }
    }

    /**
     * Package-private entry for sending stored preference changes; it only delegates to
     * uploadPending.
     */
    static void refresh() {
        uploadPending();
    }

    private static Context getContext() {
        // Requires a configured analytics handler. When there is none, the dereference throws and
        // the calling method's catch logs it.
        return getEventHandler().getContext();
    }

    private static EventHandler getEventHandler() {
        return SphereAnalytics.getEventHandler();
    }

    private static TaskQueue getTaskQueue() {
        return TaskQueue.getInstance();
    }

    private static MetadataSender getMetadataSender() {
        return getEventHandler().getMetadataSender();
    }

    private static boolean isSdkConfigured() {
        return SphereAnalytics.isConfigured();
    }

    private static void uploadPending() {
        // No metadata sender means the change stays stored locally and is sent on a later refresh.
        if (getMetadataSender() == null) {
            return;
        }

        getMetadataSender().markPending();
        getMetadataSender().scheduleSend();
    }

    /**
     * Id of the last tracked click, kept statically for the process. It remembers only the most
     * recent id, so the ids A, A, B, A are tracked as A, B, A.
     */
    private static String lastMessageId = null;

    /**
     * 푸시 메시지 클릭 이벤트를 발생시킨다.
     *
     * @param intent 푸시 메시지의 Intent(onNewIntent 또는 getIntent())
     * @return 푸시 메시지이면 true
     */
    public static boolean handleMessageIntent(Intent intent, String source) {
        if (intent == null) {
            return false;
        }

        boolean handled = false;
        try {
            Bundle bundle = intent.getExtras();
            // When the top-level extras lack the analytics type, the payload is taken from the
            // nested "notification" then "data" bundles. If there is no "notification" bundle, the
            // chained call throws and is caught, and the method returns false.
            if (!MessageAnalytics.hasAnalyticsType(bundle) && bundle != null && bundle.containsKey("notification")) {
                bundle = bundle.getBundle("notification").getBundle("data");
            }

            if (MessageAnalytics.hasAnalyticsType(bundle)) {
                // true for any message that carries the analytics type, even a repeated click that
                // is not tracked again.
                handled = true;

                final String messageId = MessageAnalytics.getId(bundle);
                if (messageId != null && !messageId.equals(lastMessageId)) {
                    String testId = MessageAnalytics.getTestId(bundle);
                    String link = MessageAnalytics.getLinkAos(bundle);
                    String currentAppState = MessageEvent.toAppStateName(AppStateTracker.getInstance().isInForeground());
                    String appState = MessageAnalytics.getAppState(bundle);
                    // A payload without an app state is reported as "bg". currentAppState is taken
                    // separately from the live foreground state.
                    if (appState == null) {
                        appState = "bg";
                    }

                    MessageEvent.trackPushClicked(messageId, currentAppState, appState, link, testId, source,
                            MessageAnalytics.getCampaignId(bundle), MessageAnalytics.getCampaignName(bundle));

                    // Analytics is asked to upload after each newly tracked click.
                    SphereAnalytics.requestUpload();

                    // Set only after tracking returns. If trackPushClicked throws, the id is not
                    // recorded, and the same intent is tracked again next time.
                    lastMessageId = messageId;
                }

                if (Logger.isInfoEnabled()) {
                    Logger.logInfo("SpherePushMessage", "handleMessageIntent, intent:\n" + intent);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);

        }
        return handled;
    }

    /**
     * 수신한 푸시 메시지를 처리한다.
     *
     * @param data 수신한 메시지 데이터
     * @return 푸시 메시지이면 true
     */
    public static boolean handleMessageReceived(Map<String, String> data) {
        boolean result = false;

        try {
            // A null result means the data is not a displayable Sphere message, so result stays
            // false and nothing is shown.
            PushNotification notification = MessageAnalytics.parseNotification(data);
            if (notification != null) {
                Context context = getContext();
                // result is what showNotification reports, so a Sphere message that fails to
                // display also returns false.
                result = NotificationHelper.showNotification(context, notification, data);
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SpherePushMessage", "showPushMessage:" + result);
                }

                if (Logger.isInfoEnabled()) {
                    Logger.logInfo("SpherePushMessage", "handleMessageReceived, data:\n" + data);
                }
            }

            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("SpherePushMessage", "handleMessageReceived:" + result);
            }


        } catch (Throwable e) {
            Logger.logException(e);
        }

        return result;
    }

    /**
     * 푸시 메시지 클릭 시 전달되는 Intent를 처리한다.
     *
     * @param intent 푸시 메시지의 Intent(onNewIntent)
     * @return 푸시 메시지이면 true
     */
    public static boolean handleNewIntent(Intent intent) {
        // Passes "onNewIntent" as the click source recorded with the event.
        boolean handled = handleMessageIntent(intent, "onNewIntent");

        if (Logger.isErrorEnabled()) {
            Logger.logVerboseLevel("SpherePushMessage", "handleNewIntent:" + handled);
        }

        return handled;
    }

    /**
     * FCM 토큰이 이미 설정되었는지 확인한다.
     */
    public static boolean hasFcmToken() {
        try {
            if (!isSdkConfigured()) {
                return false;
            }
            // A null or empty stored token counts as no token, and before configuration the answer
            // is false.
            return getTaskQueue().callForBoolean(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String token = MessagePrefs.getFcmToken(getContext());
                    return token != null && !token.isEmpty();
                }
            }, false);
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return false;
    }

    /**
     * push message from Sphere or not.
     */
    public static boolean isSpherePushMessage(Map<String, String> data) {
        try {
            // Only inspects the data; nothing is shown or tracked.
            return MessageAnalytics.hasAnalyticsType(data);
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return false;
    }

    /**
     * FCM 토큰을 저장한다.
     */
    public static void setFcmToken(final String token) {
        try {
            if (!isSdkConfigured()) {
                return;
            }

            getTaskQueue().execute(new SafeTask() {
                @Override
                public void runSafely() {
                    Context context = getContext();
                    String oldToken = MessagePrefs.getFcmToken(context);
                    // Stores and uploads only when the token differs from the stored one, so
                    // repeating the same token sends nothing.
                    if (!AnalyticsUtils.equalsSafe(token, oldToken)) {
                        MessagePrefs.setFcmToken(context, token);
                        refresh();
                    }

                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("SpherePushMessage", "setFcmToken: " + token);
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }
}
