/*
 * Holds the reply to a CI profile update: a status code plus the result code and message, either
 * passed in directly or parsed from a JSON body.
 */
package com.igaworks.v2.core.result;

import io.adbrix.sdk.component.AbxLog;
import io.adbrix.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCiProfileResult extends CiPropertyResult {
    public SetCiProfileResult(int statusCode, int result_code) {
        this.statusCode = statusCode;
        this.result_code = result_code;
    }

    @Override
    public String toString() {
        return "SetCiProfileResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }

    /**
     * A null or empty body leaves only statusCode set. Otherwise, absent keys give result_code 0
     * and an empty result_msg, and malformed JSON is logged without throwing.
     */
    public SetCiProfileResult(int statusCode, String json) {
        super();
        this.statusCode = statusCode;

        if (CommonUtils.isNullOrEmpty(json))
            return;

        try {
            JSONObject result = new JSONObject(json);

            this.result_code = result.optInt("result_code");
            this.result_msg = result.optString("result_msg");
        } catch (JSONException e) {
            AbxLog.w(e, false);
        }
    }
}
