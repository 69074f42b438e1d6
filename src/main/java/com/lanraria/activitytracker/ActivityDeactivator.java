/*
 * Activity source contract: listeners can be added or removed, availability is checked, and
 * disposal releases the source.
 */
package com.lanraria.activitytracker;

import com.lanraria.lang.Disposable;

public interface ActivityDeactivator extends Disposable {
	public void addTracker(ActivityListener tracker);
	public void removeTracker(ActivityListener tracker);
	public boolean isAvailable();
}
