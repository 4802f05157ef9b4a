/*
 * Persists a SessionTracker.SessionInfo in its own preferences file so a session can be restored
 * after the process restarts. The constructor opens the file once. loadSession copies the stored
 * values into the given object, and saveSession writes all seven fields back.
 */
package com.galdetor.analytics.install;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdetor.analytics.events.SessionTracker;
import com.galdetor.core.util.Logger;

public class SessionStore
{

    private static SharedPreferences getPrefs(Context context) {
        return com.galdetor.core.storage.PreferenceHelper.getPreferences(context, "com.galdetor.analytics.session" );
    }

    private SharedPreferences prefs = null;

    public SessionStore( Context context ){
        prefs = getPrefs(context);
    }

    public boolean loadSession( SessionTracker.SessionInfo sessionInfo ){
        boolean result = false;

        try {
            // Each field's current value serves as the default, so keys that were never saved
            // leave the field unchanged. The stored key names differ from the field names and must
            // stay in step with saveSession.
            sessionInfo.sessionId = prefs.getString( "session_id", sessionInfo.sessionId );
            sessionInfo.sessionCount = prefs.getLong("session_number", sessionInfo.sessionCount );
            sessionInfo.updateCount = prefs.getLong( "seq", sessionInfo.updateCount);
            sessionInfo.startTime = prefs.getLong( "start_time", sessionInfo.startTime );
            sessionInfo.endTime = prefs.getLong( "end_time", sessionInfo.endTime );
            sessionInfo.lastActiveTime = prefs.getLong( "engagement_time", sessionInfo.lastActiveTime );
            sessionInfo.active = prefs.getBoolean("alive", sessionInfo.active);

            result = true;
        } catch( Exception ex ){
            Logger.logException(ex);
        }

        return result;
    }

    public boolean saveSession( SessionTracker.SessionInfo sessionInfo, boolean blockCommit ){
        boolean result = false;

        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("session_id", sessionInfo.sessionId);
            editor.putLong("session_number", sessionInfo.sessionCount);
            editor.putLong("seq", sessionInfo.updateCount);
            editor.putLong("start_time", sessionInfo.startTime);
            editor.putLong("end_time", sessionInfo.endTime);
            editor.putLong("engagement_time", sessionInfo.lastActiveTime);
            editor.putBoolean( "alive", sessionInfo.active);
            // commit writes synchronously and reports whether it succeeded. apply queues the write
            // and returns at once, so true here only means the write was queued.
            if ( blockCommit ){
                result = editor.commit();
            } else {
                editor.apply();
                result = true;
            }
        } catch( Exception ex ){
            Logger.logException(ex);
        }

        return result;
    }

}
