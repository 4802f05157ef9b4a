/*
 * Sends analytics events for in-app message views and clicks, and for push notification clicks,
 * through the event handler returned by SphereAnalytics. Each track method builds its parameters
 * with ParamBuilder, then catches and logs every Throwable, so tracking never throws to its
 * caller. Missing required arguments only log a warning, and the event is still sent with what is
 * available. When no handler is available the event is dropped with a warning.
 */
package com.galdetor.message.model;

import com.galdetor.analytics.ParamBuilder;
import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.events.EventHandler;
import com.galdetor.core.util.Logger;
import com.galdetor.message.inapp.MessageTrigger.PendingEvent;

public class MessageEvent {

    public static String toAppStateName(boolean foreground) {
        return foreground ? "fg" : "bg";
    }

    /**
     * A null paramBuilder is passed on as null parameters.
     */
    private static void sendEvent(String name, ParamBuilder paramBuilder) {
        EventHandler handler = SphereAnalytics.getEventHandler();
        if (handler != null) {
            handler.logEvent(name, paramBuilder != null ? paramBuilder.build() : null);
        } else {
            Logger.logWarnLevelError("MessageEvent", "event handler is null");
        }
    }

    public static void trackViewed(String campaignId, String campaignName, PendingEvent pe) {
        try {
            if (campaignId == null || pe == null) {
                Logger.logWarnLevelError("MessageEvent", "invalid param");
            }
            ParamBuilder pb = ParamBuilder.builder()
                    .setParam("campaignId", campaignId)
                    .setParam("campaignName", campaignName);

            // Scenario details come from the pending event: its index as scenarioId, its event
            // time as triggered, and its JSON form as scenarioEvent.
            if (pe != null) {
                pb.setParam("scenarioId", pe.getIndex())
                        .setParam("triggered", pe.getEventTime())
                        .setObject("scenarioEvent", pe.toJson());
            }

            sendEvent("@iamViewed", pb);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void trackClicked(String campaignId, String campaignName, PendingEvent pe, String url, String clickAction, MessageContent.CloseOption closeOption) {
        try {
            if (campaignId == null || pe == null || url == null) {
                Logger.logWarnLevelError("MessageEvent", "invalid param");
            }
            ParamBuilder pb = ParamBuilder.builder()
                    .setParam("campaignId", campaignId)
                    .setParam("campaignName", campaignName);

            // clickAction and closeOption are sent only together with the scenario details. With
            // pe present, closeOption must be non-null, otherwise the error is logged and no event
            // is sent.
            if (pe != null) {
                pb.setParam("scenarioId", pe.getIndex())
                        .setParam("triggered", pe.getEventTime())
                        .setObject("scenarioEvent", pe.toJson())
                        .setParam("clickAction", clickAction)
                        .setObject("closeOption", closeOption.toJson());
            }

            if (url != null)
                pb.setParam("linkUrl", url);

            sendEvent("@iamClicked", pb);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static void trackPushClicked(String messageId, String state, String receiveState, String linkUrl, String testId, String appMethod, String campaignId, String campaignName) {
        try {
            if (messageId == null || state == null) {
                Logger.logWarnLevelError("MessageEvent", "invalid param");
            }

            ParamBuilder pb = ParamBuilder.builder();

            if (messageId != null)
                pb.setParam("messageId", messageId);
            if (state != null)
                pb.setParam("appState", state);
            if (state != null)
                pb.setParam("receiveState", receiveState);

            if (linkUrl != null)
                pb.setParam("linkUrl", linkUrl);

            if (testId != null)
                pb.setParam("testId", testId);

            if (appMethod != null)
                pb.setParam("appMethod", appMethod);

            if (campaignId != null)
                pb.setParam("campaignId", campaignId);

            if (campaignName != null)
                pb.setParam("campaignName", campaignName);

            sendEvent("@pmClicked", pb);

        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    public static boolean isInternalName(String name) {
        return name == null || name.startsWith("@");
    }
}
