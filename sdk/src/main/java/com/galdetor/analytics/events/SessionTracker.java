/*
 * Holds one SessionInfo, loaded from SessionStore in the constructor and saved after every change.
 * beginForeground and heartbeat start a new session when none exists or when the gap since
 * lastActiveTime is longer than the sync interval. heartbeat only lets an inactive session time
 * out. Starting a session, leaving the foreground and keepSessionAlive each ask EventRecorder to
 * close pending events into a batch tagged with the session.
 */
package com.galdetor.analytics.events;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.install.SessionStore;
import com.galdetor.analytics.listener.EventListener;
import com.galdetor.core.util.Logger;

import java.util.UUID;

/**
 * Keeps the current session; a pause longer than the session timeout starts a new one. The state
 * survives a restart through SessionStore.
 */
public class SessionTracker {
    private final EventRecorder recorder;
    private final SessionStore store;
    private final SessionInfo sessionInfo = new SessionInfo();
    private EventListener listener;

    public SessionTracker(EventRecorder recorder) {
        this.recorder = recorder;
        this.store = new SessionStore(recorder.getContext());
        store.loadSession(sessionInfo);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private boolean isTimedOut(long time) {
        // Strictly greater: with an interval of 30000 and lastActiveTime 1000, time 31000 is still
        // live and 31001 times out.
        return time - sessionInfo.lastActiveTime > SphereConfig.getInstance().getSyncInterval();
    }

    /**
     * Closes what the old session still holds, then opens the next one.
     */
    private void startSession(long time) {
        // The old batch is closed before the fields are replaced, so its events go out under the
        // old id and counts. A null id means no session was stored, so there is nothing to close.
        if (sessionInfo.sessionId != null) {
            recorder.closeBatch(sessionInfo);
        }
        sessionInfo.sessionId = UUID.randomUUID().toString();
        // sessionCount continues from the loaded value, so it keeps counting across restarts.
        sessionInfo.sessionCount++;
        sessionInfo.updateCount = 0;
        sessionInfo.startTime = time;
        sessionInfo.endTime = 0;
        sessionInfo.lastActiveTime = time;
        sessionInfo.active = true;
        store.saveSession(sessionInfo, false);
        Logger.logVerboseLevel("SessionTracker", "New session. sno: " + sessionInfo.sessionCount);

        if (listener != null) {
            try {
                listener.onSessionChanged(time);
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
    }

    public void beginForeground(long time) {
        // The active flag is ignored here, so even a session marked active is replaced if its last
        // activity is older than the interval.
        if (sessionInfo.sessionId == null || isTimedOut(time)) {
            startSession(time);
        } else {
            sessionInfo.active = true;
            sessionInfo.lastActiveTime = time;
            store.saveSession(sessionInfo, false);
        }
    }

    public void endForegroundSession(long time) {
        if (sessionInfo.sessionId == null) {
            return;
        }
        sessionInfo.lastActiveTime = time;
        sessionInfo.endTime = time;
        // The batch is closed while the session still counts as active; the state is then saved
        // again with active false.
        keepSessionAlive(time);
        sessionInfo.active = false;
        store.saveSession(sessionInfo, false);
    }

    /**
     * Runs for every event: an event with no live session starts one.
     */
    public void heartbeat(long time) {
        // An active session never times out through events; only after endForegroundSession clears
        // active can a late event start a new one.
        if (sessionInfo.sessionId == null || (!sessionInfo.active && isTimedOut(time))) {
            startSession(time);
        } else {
            sessionInfo.lastActiveTime = time;
            store.saveSession(sessionInfo, false);
        }
    }

    /**
     * Closes the pending events into an upload under the current session.
     */
    public boolean keepSessionAlive(long time) {
        // Math.max keeps lastActiveTime from moving backwards when called with an older time.
        sessionInfo.lastActiveTime = Math.max(sessionInfo.lastActiveTime, time);
        boolean closed = recorder.closeBatch(sessionInfo);
        if (closed) {
            // updateCount counts the batches closed within this session; startSession resets it to
            // 0.
            sessionInfo.updateCount++;
        }
        store.saveSession(sessionInfo, false);
        return closed;
    }

    /**
     * Saves the end time at once, for a process that may be killed next.
     */
    public void refreshSessionEnd(long time) {
        sessionInfo.endTime = time;
        sessionInfo.lastActiveTime = time;
        store.saveSession(sessionInfo, true);
    }

    public static class SessionInfo {
        public String sessionId;
        public long sessionCount;
        public long updateCount;
        public long startTime;
        public long endTime;
        public long lastActiveTime;
        public boolean active;

        public long getDuration() {
            // Clamped at zero when startTime is later than lastActiveTime; start 1000 and last
            // 61000 give 60000.
            return Math.max(0L, lastActiveTime - startTime);
        }
    }
}
