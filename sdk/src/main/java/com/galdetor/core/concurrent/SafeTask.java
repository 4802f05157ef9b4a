/*
 * A Runnable whose run calls runSafely and logs any Throwable it throws. It then always calls
 * runFinally, which does nothing unless overridden, and logs that method's exceptions too.
 */
package com.galdetor.core.concurrent;

import com.galdetor.core.util.Logger;

public abstract class SafeTask implements Runnable {

    public abstract void runSafely();

    @Override
    public void run() {
        try {
            runSafely();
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

    public void runFinally() {

    }
}
