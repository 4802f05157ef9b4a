/*
 * Shares one static cached thread pool, which makes new threads as needed and reuses idle ones.
 * Tasks therefore start without waiting behind one another. Its helpers submit work and optionally
 * block for the result.
 */
package com.galdetor.core.concurrent;

import com.galdetor.core.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    public static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void executeWithTimeout(Runnable task, long timeout) {
        Future<?> future = executor.submit(task);
        awaitFuture(future, timeout);
    }

    /**
     * A timeout of zero or less waits without limit. A timeout, an interruption or a task failure
     * is logged and swallowed, and the task is not cancelled.
     */
    public static void awaitFuture(Future future, long timeout) {
        try {
            if (timeout > 0) {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                future.get();
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * Blocks without a time limit and returns defaultResult whenever get throws.
     */
    public static boolean callForBoolean(Callable<Boolean> task, boolean defaultResult) {
        Future<Boolean> future = executor.submit(task);
        try {
            return future.get();
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return defaultResult;
    }

    public static Future submit(Runnable task) {
        return executor.submit(task);
    }
}
