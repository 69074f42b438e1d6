/*
 * Contract for the idle tracker. Locks hold off timeouts, the timeout can be set, and a chosen set
 * of named activity sources feeds it.
 */
package com.lanraria.activitytracker;

import com.lanraria.lang.Disposable;

import java.util.Set;

public interface UserActivityMonitor extends ActivityListener, Disposable {
	int acquireLock();
	void releaseLock(int id);
	boolean isActive();
	void resetIdle();
	void setIdleTimeout(int idleTimeout);
	
	Set<String> getActivatorNames();
	void setEnabledActivators(Set<String> subscriptions);
	Set<String> getEnabledActivators();
}
