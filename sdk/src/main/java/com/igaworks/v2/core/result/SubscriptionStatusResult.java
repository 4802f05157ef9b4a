package com.igaworks.v2.core.result;

import io.adbrix.sdk.domain.model.SubscriptionStatus;

/**
 * Status and result of a subscription request, as the server replied.
 */
public class SubscriptionStatusResult {
    /**
     * No constructor of its own, so these start at 0, 0 and null until a subclass assigns them.
     */
    protected int statusCode;
    protected int result_code;
    protected String result_msg;

    /**
     * "true" is subscribed and "false" unsubscribed; empty or any other text is undefined.
     */
    public static SubscriptionStatus.Type getSubscriptionTypeByValue(String value) {
        // The match is exact and case-sensitive, so null and "TRUE" both give UNDEFINED.
        if ("true".equals(value)) {
            return SubscriptionStatus.Type.SUBSCRIBED;
        }
        if ("false".equals(value)) {
            return SubscriptionStatus.Type.UNSUBSCRIBED;
        }
        return SubscriptionStatus.Type.UNDEFINED;
    }
}
