/*
 * Callbacks an activity source fires when the user goes idle or becomes active.
 */
package com.lanraria.activitytracker;

public interface ActivityListener {
	void handleUserIdle(Object ...args);
	void handleUserActivity(Object ...args);
}
