/*
 * A one-method callback that reports a single boolean outcome.
 */
package com.galdetor.core.callback;

public interface BooleanCallback {
    void onSuccess(boolean success);
}
