/*
 * Checks how the three reply classes turn an HTTP status and a JSON reply body into public fields
 * and subscription flags. It covers a full body, bodies that are empty, malformed or lack
 * properties, and the two set replies. Each result is built straight from a literal string, so no
 * request is sent.
 */
package com.igaworks.v2.core.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.adbrix.sdk.domain.model.SubscriptionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void replyBodyYieldsEachFlag() {
        // Each property value covers one case the test expects. "true" gives SUBSCRIBED, "false"
        // gives UNSUBSCRIBED, and the unrecognised "maybe" gives UNDEFINED rather than null.
        GetSubscriptionStatusResult result = new GetSubscriptionStatusResult(200,
                "{\"result_code\":1,\"result_msg\":\"ok\",\"result_data\":{\"properties\":{"
                        + "\"abx:info_flag\":\"true\",\"abx:mkt_flag\":\"false\",\"abx:mkt_push_flag\":\"true\","
                        + "\"abx:mkt_sms_flag\":\"maybe\",\"abx:night_flag\":\"false\",\"abx:night_kakao_flag\":\"true\"}}}");

        assertEquals(200, result.statusCode);
        assertEquals(1, result.result_code);
        assertEquals("ok", result.result_msg);
        assertEquals(SubscriptionStatus.Type.SUBSCRIBED, result.getInformativeNotificationFlag());
        assertEquals(SubscriptionStatus.Type.UNSUBSCRIBED, result.getMarketingNotificationFlag());
        assertEquals(SubscriptionStatus.Type.SUBSCRIBED, result.getMarketingNotificationFlagForPushChannel());
        assertEquals(SubscriptionStatus.Type.UNDEFINED, result.getMarketingNotificationFlagForSmsChannel());
        // The body has no abx:mkt_kakao_flag key, so a key missing from a present properties
        // object is expected to read as UNDEFINED. abx:night_kakao_flag is a separate key, checked
        // two lines below.
        assertEquals(SubscriptionStatus.Type.UNDEFINED, result.getMarketingNotificationFlagForKakaoChannel());
        assertEquals(SubscriptionStatus.Type.UNSUBSCRIBED, result.getMarketingNotificationAtNightFlag());
        assertEquals(SubscriptionStatus.Type.SUBSCRIBED, result.getMarketingNotificationAtNightFlagForKakaoChannel());
    }

    @Test
    public void emptyAndMalformedBodies() {
        // With an empty body the status code is still kept, while the result code falls to 0 and
        // the message and every flag fall to null.
        GetSubscriptionStatusResult empty = new GetSubscriptionStatusResult(204, "");
        assertEquals(204, empty.statusCode);
        assertEquals(0, empty.result_code);
        assertNull(empty.result_msg);
        assertNull(empty.getInformativeNotificationFlag());

        // A body that is not valid JSON must not throw from the constructor; the status is kept
        // and the flags read null.
        GetSubscriptionStatusResult malformed = new GetSubscriptionStatusResult(500, "{broken");
        assertEquals(500, malformed.statusCode);
        assertNull(malformed.getMarketingNotificationFlag());

        // Code and message are read even without result_data, yet the flags then read null. This
        // differs from the UNDEFINED given above for one missing key inside properties.
        GetSubscriptionStatusResult noProperties = new GetSubscriptionStatusResult(200, "{\"result_code\":3,\"result_msg\":\"partial\"}");
        assertEquals(3, noProperties.result_code);
        assertNull(noProperties.getInformativeNotificationFlag());
    }

    @Test
    public void setResultsKeepTheCodeAndMessage() {
        SetSubscriptionStatusResult set = new SetSubscriptionStatusResult(200, "{\"result_code\":7,\"result_msg\":\"saved\"}");
        assertEquals(7, set.result_code);
        assertEquals("saved", set.result_msg);
        // A non-JSON body leaves the message null instead of making the constructor throw.
        assertNull(new SetSubscriptionStatusResult(400, "not json").result_msg);

        SetCiProfileResult ci = new SetCiProfileResult(200, "{\"result_code\":2,\"result_msg\":\"ci\"}");
        assertEquals(200, ci.statusCode);
        assertEquals(2, ci.result_code);
        assertEquals("ci", ci.result_msg);
        // The cast fixes the argument's static type as String, so the call binds to a constructor
        // taking a String. A null body is expected to leave the result code at 0.
        assertEquals(0, new SetCiProfileResult(201, (String) null).result_code);
    }
}
