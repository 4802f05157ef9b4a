/*
 * Carries the result of a subscription-status query: a status code, a result code and message, and
 * nine flags (one informative flag, four marketing flags for overall, push, SMS and Kakao, and
 * four night-time marketing flags for the same split). One constructor takes the codes directly
 * and sets every flag to UNDEFINED. The other parses a JSON reply, reading the codes from the top
 * level and the flags from result_data.properties through the inherited
 * getSubscriptionTypeByValue. Nothing changes the fields after construction; the getters only
 * return what a constructor stored.
 */
package com.igaworks.v2.core.result;

import io.adbrix.sdk.component.AbxLog;
import io.adbrix.sdk.domain.model.SubscriptionStatus;
import io.adbrix.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionStatusResult extends SubscriptionStatusResult {
    /**
     * None of the flag fields has an initializer, so each stays null unless a constructor assigns
     * it. After the JSON constructor's early return or a parse failure, the getters return null
     * rather than UNDEFINED.
     */
    private SubscriptionStatus.Type informativeNotificationFlag;
    private SubscriptionStatus.Type marketingNotificationFlag;
    private SubscriptionStatus.Type marketingNotificationFlagForPushChannel;
    private SubscriptionStatus.Type marketingNotificationFlagForSmsChannel;
    private SubscriptionStatus.Type marketingNotificationFlagForKakaoChannel;

    private SubscriptionStatus.Type marketingNotificationAtNightFlag;
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForPushChannel;
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForSmsChannel;
    private SubscriptionStatus.Type marketingNotificationAtNightFlagForKakaoChannel;

    public SubscriptionStatus.Type getInformativeNotificationFlag() {
        return informativeNotificationFlag;
    }

    public SubscriptionStatus.Type getMarketingNotificationAtNightFlag() {
        return marketingNotificationAtNightFlag;
    }

    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForKakaoChannel() {
        return marketingNotificationAtNightFlagForKakaoChannel;
    }

    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForPushChannel() {
        return marketingNotificationAtNightFlagForPushChannel;
    }

    public SubscriptionStatus.Type getMarketingNotificationAtNightFlagForSmsChannel() {
        return marketingNotificationAtNightFlagForSmsChannel;
    }

    public SubscriptionStatus.Type getMarketingNotificationFlag() {
        return marketingNotificationFlag;
    }

    public SubscriptionStatus.Type getMarketingNotificationFlagForKakaoChannel() {
        return marketingNotificationFlagForKakaoChannel;
    }

    public SubscriptionStatus.Type getMarketingNotificationFlagForPushChannel() {
        return marketingNotificationFlagForPushChannel;
    }

    public SubscriptionStatus.Type getMarketingNotificationFlagForSmsChannel() {
        return marketingNotificationFlagForSmsChannel;
    }

    /**
     * Takes the codes as given and sets all nine flags to UNDEFINED, so no getter returns null on
     * this path. result_msg is not assigned here.
     */
    public GetSubscriptionStatusResult(int statusCode, int result_code) {
        this.statusCode = statusCode;
        this.result_code = result_code;
        this.informativeNotificationFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationFlagForPushChannel = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationFlagForSmsChannel = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationFlagForKakaoChannel = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationAtNightFlag = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationAtNightFlagForPushChannel = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationAtNightFlagForSmsChannel = SubscriptionStatus.Type.UNDEFINED;
        this.marketingNotificationAtNightFlagForKakaoChannel = SubscriptionStatus.Type.UNDEFINED;
    }

    /**
     * Fills fields in stages: statusCode, then result_code and result_msg, then the flags. A
     * failure partway through keeps whatever earlier stages already set.
     */
    public GetSubscriptionStatusResult(int statusCode, String json) {
        super();
        this.statusCode = statusCode;

        // A null or empty body returns with only statusCode set, and all nine flags stay null.
        if (CommonUtils.isNullOrEmpty(json))
            return;

        try {
            // The reply is parsed from the raw JSON and read with optInt and optString, so missing
            // result_code or result_msg give the org.json defaults, 0 and an empty string, not an
            // error.
            JSONObject result = new JSONObject(json);

            this.result_code = result.optInt("result_code");
            this.result_msg = result.optString("result_msg");

            // Unlike the opt reads, getJSONObject throws JSONException when result_data or
            // properties is missing or not an object. The catch then leaves the codes set but
            // every flag null; for example, {"result_code": 200} yields result_code 200, an empty
            // result_msg and null flags.
            JSONObject result_data = result.getJSONObject("result_data");
            JSONObject properties = result_data.getJSONObject("properties");

            // optString returns an empty string for an absent key, so a missing flag reaches
            // getSubscriptionTypeByValue as an empty string, never null. Which Type that becomes
            // depends on the inherited method.
            this.informativeNotificationFlag = getSubscriptionTypeByValue(properties.optString("abx:info_flag"));
            this.marketingNotificationFlag = getSubscriptionTypeByValue(properties.optString("abx:mkt_flag"));
            this.marketingNotificationFlagForPushChannel = getSubscriptionTypeByValue(properties.optString("abx:mkt_push_flag"));
            this.marketingNotificationFlagForSmsChannel = getSubscriptionTypeByValue(properties.optString("abx:mkt_sms_flag"));
            this.marketingNotificationFlagForKakaoChannel = getSubscriptionTypeByValue(properties.optString("abx:mkt_kakao_flag"));

            this.marketingNotificationFlag = getSubscriptionTypeByValue(properties.optString("abx:mkt_flag"));
            this.marketingNotificationAtNightFlag = getSubscriptionTypeByValue(properties.optString("abx:night_flag"));
            this.marketingNotificationAtNightFlagForPushChannel = getSubscriptionTypeByValue(properties.optString("abx:night_push_flag"));
            this.marketingNotificationAtNightFlagForSmsChannel = getSubscriptionTypeByValue(properties.optString("abx:night_sms_flag"));
            this.marketingNotificationAtNightFlagForKakaoChannel = getSubscriptionTypeByValue(properties.optString("abx:night_kakao_flag"));
        } catch (JSONException e) {
            // Parse errors are logged as warnings and swallowed, so a malformed reply does not
            // throw from the constructor. Callers must inspect the codes and flags instead.
            AbxLog.w(e, false);
        }
    }

    /**
     * Prints both codes and every flag field, so flags left null show up as null in the text.
     */
    @Override
    public String toString() {
        return "GetSubscriptionStatusResult{" +
                "statusCode=" + statusCode +
                ", informativeNotificationFlag=" + informativeNotificationFlag +
                ", marketingNotificationFlag=" + marketingNotificationFlag +
                ", marketingNotificationFlagForPushChannel=" + marketingNotificationFlagForPushChannel +
                ", marketingNotificationFlagForSmsChannel=" + marketingNotificationFlagForSmsChannel +
                ", marketingNotificationFlagForKakaoChannel=" + marketingNotificationFlagForKakaoChannel +
                ", marketingNotificationAtNightFlag=" + marketingNotificationAtNightFlag +
                ", marketingNotificationAtNightFlagForPushChannel=" + marketingNotificationAtNightFlagForPushChannel +
                ", marketingNotificationAtNightFlagForSmsChannel=" + marketingNotificationAtNightFlagForSmsChannel +
                ", marketingNotificationAtNightFlagForKakaoChannel=" + marketingNotificationAtNightFlagForKakaoChannel +
                ", result_code=" + result_code +
                ", result_msg='" + result_msg + '\'' +
                '}';
    }
}
