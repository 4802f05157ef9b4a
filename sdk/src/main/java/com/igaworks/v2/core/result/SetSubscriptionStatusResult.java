/*
 * Holds the reply to a subscription-status update: a status code plus the result code and message,
 * either passed in directly or parsed from a JSON body.
 */
package com.igaworks.v2.core.result;

import io.adbrix.sdk.component.AbxLog;
import io.adbrix.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSubscriptionStatusResult extends SubscriptionStatusResult {
    /**
     * Leaves result_msg unassigned, so toString shows whatever value the field already holds.
     */
    public SetSubscriptionStatusResult(int statusCode, int result_code) {
        this.statusCode = statusCode;
        this.result_code = result_code;
    }

    @Override
    public String toString() {
        return "SetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }

    /**
     * Reads only the top-level result_code and result_msg and ignores any result_data in the body.
     * Null or empty input returns after setting statusCode, and a parse error is logged as a
     * warning rather than thrown.
     */
    public SetSubscriptionStatusResult(int statusCode, String json) {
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
