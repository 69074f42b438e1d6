/*
 * Snapshot of whether the user is active and how many idle ticks had passed; the monitor posts it
 * on the event bus when activity changes.
 */
package com.lanraria.activitytracker;

public class ActivityState {
	boolean userActive;
	long inactivity;

	public ActivityState(boolean isUserActive, long inactivity) {
		this.userActive = isUserActive;
		this.inactivity = inactivity;
	}
	
	public boolean isUserActive() {
		return userActive;
	}
	
	public long getInactivity() {
		return inactivity;
	}
}
