/*
 * Measures wall-clock intervals in milliseconds and logs them at info level under its tag. start
 * sets the origin, lap reports the time since the previous lap or start, and stop reports the
 * total and resets. Before start both fields are 0, so lap and getElapsed then return the full
 * epoch time in milliseconds.
 */
package com.galdetor.core.util;

public class PerformanceProfiler {
	
	private String tag = "PerformanceProfiler";
	private long lastLapTime, startTime;
	
	public PerformanceProfiler() {
		this(null);
	}
	
	public PerformanceProfiler(String tag) {
		if (tag != null) {
			this.tag = tag;
		}
		reset();
	}
	
	public PerformanceProfiler start() {
		startTime = System.currentTimeMillis();
		lastLapTime = startTime;
		return this;
	}
	
	public long lap(String name) {
		long prevLapTime = lastLapTime;
		lastLapTime = System.currentTimeMillis();
		
		long lapTime = lastLapTime - prevLapTime;
		logElapsed(name, lapTime);
		
		return lapTime;
	}
	
	public long getElapsed() {
		return System.currentTimeMillis() - startTime;
	}
	
	public long stop(String name) {
		long elapsed = getElapsed();
		logElapsed(name, elapsed);
		reset();
		return elapsed;
	}
	
	public void reset() {
		startTime = 0L;
		lastLapTime = 0L;
	}
	
	/**
	 * A null name suppresses logging while lap and stop still return their values.
	 */
	public void logElapsed(String name, long elapse) {
		if (Logger.isInfoEnabled() && name != null) {
			Logger.logInfo(tag, name + ", elapse time: " + elapse);
		}
	}	
}
