/*
 * Counts app starts in shared preferences so that a start loop can be detected, and tracks whether
 * the current run was marked as started. recordStart increments the stored count and notes the
 * uptime, and resetCounter writes zero. isStable needs 20 s to pass after recordStart without a
 * markStarted call.
 */
package com.lanraria.core;

import android.content.SharedPreferences;

import com.google.inject.Inject;

public class StartCounter {
	private static final String COUNTER = "com.lanraria.core.StartCounter.COUNTER";
	/**
	 * The lock is static, so every instance serializes its read-modify-write of the counter.
	 */
	static final Object lock = new Object();
	SharedPreferences preferences;
	long lastStartTime = 0;
	boolean resetRequested = false;

	@Inject
	public StartCounter(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public void recordStart() {
		synchronized (lock) {
			lastStartTime = android.os.SystemClock.uptimeMillis();
			boolean success;
			// commit returns false when the write fails, so the loop retries until the new value
			// is stored.
			do {
				SharedPreferences.Editor edit = preferences.edit();
				int count = preferences.getInt(COUNTER, 0) + 1;
				edit.putInt(COUNTER, count);
				success = edit.commit();
			} while (!success);
		}
	}

	public void markStarted(boolean reset) {
		// The flag is set whether or not reset is true; reset only decides whether the count is
		// also cleared to zero.
		resetRequested = true;
		if (reset) {
			resetCounter();
		}
	}

	public void markStartedAndReset() {
		markStarted(true);
	}

	public void resetCounter() {
		synchronized (lock) {
			boolean success;
			do {
				SharedPreferences.Editor edit = preferences.edit();
				edit.putInt(COUNTER, 0);
				success = edit.commit();
			} while (!success);
		}
	}

	/**
	 * Checks whether more than 5 starts have been counted.
	 */
	public boolean isStartLoop() {
		return preferences.getInt(COUNTER, 0) > 5;
	}

	/**
	 * Not marked as started and more than 20 seconds have passed since the
	 * last recorded start.
	 */
	public boolean isStable() {
		return !resetRequested
				&& android.os.SystemClock.uptimeMillis() > (lastStartTime + 20 * 1000);
	}

	/**
	 * Has been marked as started.
	 */
	public boolean isStarted() {
		return resetRequested;
	}
}
