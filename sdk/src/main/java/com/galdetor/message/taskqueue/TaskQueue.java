package com.galdetor.message.taskqueue;

import com.galdetor.core.concurrent.TaskExecutor;

/**
 * A process-wide single task executor shared by the in-app components.
 */
public class TaskQueue extends TaskExecutor {
    /**
     * Volatile, so the double-checked lock publishes only a fully built instance.
     */
    private static volatile TaskQueue instance;

    public static TaskQueue getInstance() {
        if (instance == null) {
            synchronized (TaskQueue.class) {
                if (instance == null) {
                    instance = new TaskQueue();
                }
            }
        }
        return instance;
    }
}
