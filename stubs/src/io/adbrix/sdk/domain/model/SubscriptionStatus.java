/*
 * Stand-in for the outside ad SDK's subscription status model: only the flag states.
 */
package io.adbrix.sdk.domain.model;

public class SubscriptionStatus {
    public enum Type {
        UNDEFINED, SUBSCRIBED, UNSUBSCRIBED
    }
}
