package com.galdetor.analytics.events;

import android.content.Context;

import com.galdetor.analytics.database.EventDatabase;
import com.galdetor.analytics.database.PendingQueue;
import com.galdetor.analytics.install.UserProperties;
import com.galdetor.analytics.listener.EventListener;
import com.galdetor.analytics.protocol.AnalyticsProtocol;
import com.galdetor.analytics.protocol.EventBuilder;
import com.galdetor.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores logged events until a session closes them into one upload request.
 */
public class EventRecorder {
    private final Context context;
    private final EventUploader uploader;
    private final UserProperties userProperties;
    private final EventDatabase eventDatabase;
    private final PendingQueue<JSONObject> pendingQueue;
    private EventListener listener;

    public EventRecorder(Context context, EventUploader uploader, UserProperties userProperties) {
        this.context = context;
        this.uploader = uploader;
        this.userProperties = userProperties;
        this.eventDatabase = new EventDatabase(context);
        this.pendingQueue = new PendingQueue<>(eventDatabase, 100);
    }

    public Context getContext() {
        return context;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the event was kept, in the store or in the in-memory queue.
     */
    public boolean logEvent(String name, long time, JSONObject param) {
        JSONObject event = EventBuilder.buildEvent(name, time, param);
        if (event == null || !pendingQueue.offer(event)) {
            return false;
        }

        if (listener != null) {
            try {
                listener.onEvent(name, time, param);
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
        return true;
    }

    public int getPendingCount() {
        return eventDatabase.count() + pendingQueue.size();
    }

    /**
     * Turns the pending events into one request with the session, user id, properties and points
     * in force now, and stores it for the uploader. False when there was nothing to close or the
     * request could not be stored.
     */
    public boolean closeBatch(SessionTracker.SessionInfo sessionInfo) {
        JSONArray events = eventDatabase.loadAll();
        for (int i = 0; i < pendingQueue.size(); i++) {
            events.put(pendingQueue.getItem(i));
        }
        if (events.length() == 0) {
            return false;
        }

        JSONObject request = new JSONObject();
        AnalyticsProtocol.putSession(request, sessionInfo);
        AnalyticsProtocol.putUserId(request, userProperties);
        AnalyticsProtocol.putProperties(request, userProperties.getUserProperties());
        AnalyticsProtocol.putAsset(request, userProperties.getAssetProperties());
        AnalyticsProtocol.putEvents(request, events);
        AnalyticsProtocol.putDeepLink(context, request);

        if (!uploader.getDatabase().insert(request)) {
            Logger.logWarnLevelError("EventRecorder", "Failed to store the batch of " + events.length() + " events.");
            return false;
        }
        eventDatabase.deleteAll();
        pendingQueue.clear();
        return true;
    }
}
