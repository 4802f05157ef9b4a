package com.galdetor.analytics.events;

/**
 * Ties the event recorder to the handler that built it.
 */
public class RecorderBinding {
    private final EventRecorder recorder;

    /**
     * The recorder is fixed at construction and never replaced afterwards.
     */
    public RecorderBinding(EventRecorder recorder) {
        this.recorder = recorder;
    }
}
