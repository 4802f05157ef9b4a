/*
 * Callbacks for analytics events and for session start-time changes.
 */
package com.galdetor.analytics.listener;

import org.json.JSONObject;

public interface EventListener
{
    public void onEvent( String name, long clientTime, JSONObject param );

    public void onSessionChanged(long sessionStartTime);

}
