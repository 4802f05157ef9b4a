/*
 * Wraps an ExecutorService, by default a single-thread one, so tasks run one at a time in
 * submission order. Each method does nothing, or returns the default, when the executor is null.
 */
package com.galdetor.core.concurrent;

import com.galdetor.core.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private final ExecutorService executor;
	private final Runnable noOpTask = new Runnable() {
		@Override
		public void run() {}
	};

	public TaskExecutor() {
		this(Executors.newSingleThreadExecutor());
	}

	public TaskExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void execute(Runnable task) {
		if (executor != null && task != null) {
			executor.execute(task);
		}
	}

	/**
	 * This blocks the caller until the task ends or the timeout passes, and a timeout of zero or
	 * less waits without limit. A timeout, an interruption or a task failure is logged, not
	 * thrown, and a timed-out task keeps running. A null task becomes noOpTask.
	 */
	public void executeWithTimeout(Runnable task, long timeout) {
		if (executor ==  null) {
			return;
		}
		Future<?> future = executor.submit(task == null ? noOpTask : task);
		try {
			if (timeout > 0) {
				future.get(timeout, TimeUnit.MILLISECONDS);
			} else {
				future.get();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * This waits without a time limit. Any failure, including a task exception or an interruption,
	 * is logged and returns defaultResult.
	 */
	public boolean callForBoolean(Callable<Boolean> task, boolean defaultResult) {
		if (executor ==  null) {
			return defaultResult;
		}
		Future<Boolean> future = executor.submit(task);
		try {
			return future.get();
		} catch (Throwable t) {
			Logger.logException(t);
		}
		return defaultResult;
	}

}
