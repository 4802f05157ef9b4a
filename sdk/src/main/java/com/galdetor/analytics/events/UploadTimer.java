package com.galdetor.analytics.events;

import android.os.CountDownTimer;

import com.galdetor.analytics.SphereAnalytics;

/**
 * Runs uploadInterval after the last event; when it finishes, pending events are closed into a
 * batch and uploaded.
 */
public class UploadTimer extends CountDownTimer {
    public UploadTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * Ticks are ignored; only the finish matters.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        EventHandler handler = SphereAnalytics.getEventHandler();
        // With no handler, the finish does nothing and the timer does not restart itself.
        if (handler != null) {
            handler.uploadEvents();
        }
    }
}
