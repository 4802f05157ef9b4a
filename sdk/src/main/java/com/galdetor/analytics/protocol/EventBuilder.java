package com.galdetor.analytics.protocol;

import com.galdetor.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder
{
    /**
     * Returns null when the event cannot be built, so callers must check before adding it to a
     * batch; "param" is left out when null.
     */
    public static JSONObject buildEvent( String eventName, long time, JSONObject param){
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", eventName );
            obj.put("date", time  );
            if ( param != null ){
                obj.put("param", param );
            }
        } catch ( JSONException ex ){
            Logger.logException( ex );
            return null;
        }
        return obj;
    }
}
