/*
 * Records the creation time in startTime and passes it to runWithStartTime, so a measured duration
 * also covers the time spent waiting before execution. A Throwable from runWithStartTime is
 * logged, then runFinally always runs and its exceptions are logged.
 */
package com.galdetor.core.concurrent;

import com.galdetor.core.util.Logger;

public abstract class TimedTask implements Runnable {
    private final long startTime = System.currentTimeMillis();

    public void runFinally() {
    }

    public abstract void runWithStartTime(long startTime);

    @Override
    public void run() {
        try {
            runWithStartTime(startTime);
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        } finally {
            try {
                runFinally();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
