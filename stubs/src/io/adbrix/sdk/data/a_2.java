/*
 * Stand-in for the outside ad SDK's JSON reply object: a JSON object read from a string, handed on
 * to org.json.
 */
package io.adbrix.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 extends JSONObject {
    public a_2(String json) throws JSONException {
        super(json);
    }
}
