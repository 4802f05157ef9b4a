/*
 * Builds one event object with name, date and optional param fields for the events array of a
 * request.
 */
package com.galdetor.analytics.protocol;

import com.galdetor.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder
{
    public static JSONObject buildEvent( String eventName, long time, JSONObject param){
        JSONObject event = new JSONObject();
        try {
            event.put("name", eventName );
            event.put("date", time  );
            if ( param != null ){
                event.put("param", param );
            }
        } catch ( JSONException ex ){
            Logger.logException( ex );
            // Callers get null rather than a partly filled event when JSONObject.put rejects a
            // value.
            return null;
        }
        return event;
    }
}
