package com.lanraria.core;

import android.os.SystemClock;

/*
 * A rate-limiter that checks a frequency of the number of calls done sequentially
 */
public class RateLimiter  {
	volatile long[] timestamps;
	volatile int index = 0;
	long maxAgeMillis = 3000;
	
	public RateLimiter(int numberOfTimestamps, long maxAgeMillis) {
		timestamps = new long[numberOfTimestamps];
		this.maxAgeMillis = maxAgeMillis;
	}
	
	public synchronized boolean recordAndCheck() {
		index = (index+1)%timestamps.length;
		final long now = SystemClock.uptimeMillis();
		timestamps[index] = now;
		
		for (int i=0; i<timestamps.length; ++i) {
			if (now-maxAgeMillis>timestamps[i]) {
				return false;
			}
		}
		return true;
	}
}
