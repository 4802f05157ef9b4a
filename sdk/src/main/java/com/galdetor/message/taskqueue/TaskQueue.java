package com.galdetor.message.taskqueue;

import com.galdetor.core.concurrent.TaskExecutor;

/**
 * A process-wide single task executor shared by the in-app components.
 */
public class TaskQueue extends TaskExecutor {
    /**
     * Without volatile, this double-checked lock relies on Java memory-model behavior that does
     * not guarantee safe publication.
     */
    private static TaskQueue instance;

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
