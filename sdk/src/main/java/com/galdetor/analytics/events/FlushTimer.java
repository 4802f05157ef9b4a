package com.galdetor.analytics.events;

/**
 * The short timer after a property change; it finishes as UploadTimer does.
 */
public class FlushTimer extends UploadTimer {
    public FlushTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
