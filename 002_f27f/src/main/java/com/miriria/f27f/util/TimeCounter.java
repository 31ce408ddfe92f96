/*
 * Measures named tasks in milliseconds and adds up repeated runs of the same task. Call start
 * before stop for each task; a stop with no recorded start is ignored. Both maps are concurrent.
 */
package com.miriria.f27f.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeCounter {
	Map<String, Long> startTime = new ConcurrentHashMap<>();
	Map<String, Long> elapsedTime = new ConcurrentHashMap<>();

	public void reset() {
		startTime.clear();
		elapsedTime.clear();
	}
	
	/**
	 * This is the live internal map, not a copy.
	 */
	public Map<String, Long> getElapsedTime() {
		return elapsedTime;
	}	

	public void start(String task) {
		startTime.put(task, System.currentTimeMillis());
	}

	public void stop(String task) {
		Long start = startTime.get(task);
		if (start != null) {
			long elapsed = System.currentTimeMillis() - start;

			Long currentElapsedTime = elapsedTime.get(task);
			if (currentElapsedTime == null) {
				currentElapsedTime = 0L;
			}

			currentElapsedTime += elapsed;
			elapsedTime.put(task, currentElapsedTime);
		}
	}
	
	/**
	 * Sums every task's accumulated time; an empty counter gives 0.
	 */
	public long getTotalElapsedTime() {
		return elapsedTime.entrySet().stream().
				map(e -> e.getValue()).
				reduce(0L, (elapse, t) -> elapse + t);
	}
}
