/*
 * Tracks whether the user is active by counting one-second ticks since the last activity and
 * comparing the count with an idle timeout. Enabled activity sources call back into it as a
 * listener. Each callback, each tick and each timeout change runs updateState under stateLock.
 * updateState posts an ActivityState on the event bus when the active flag changes, and restores
 * the screen controller's default when the flag turns false. While any lock id is held the count
 * does not advance, and the enabled sources are matched to registry entries by name.
 */
package com.lanraria.activitytracker;

import com.google.inject.Inject;
import com.lanraria.core.ScreenController;
import com.lanraria.events.EventBus;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.UniqueId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UserActivityMonitorImpl implements UserActivityMonitor, Disposable {
	Map<String, ActivityDeactivator> deactivators = new HashMap<String, ActivityDeactivator>();
	/**
	 * While any id is held, ticks stop counting, so the user cannot time out.
	 */
	Set<Integer> lockIds = new HashSet<Integer>();

	Object stateLock = new Object();
	long idleTicks = 0;
	long idleTimeoutSeconds = 300; // 5min default

	boolean userIdle = false;
	boolean userActive = true;
	/**
	 * Stays true until the first activity callback or the first change of userActive, and isActive
	 * reports false while it is set.
	 */
	boolean initial = true;
	
	ScheduledExecutorService scheduler;
	EventBus eventBus;
	DeactivatorRegistry deactivatorRegistry;
	ScreenController powerManager;
	private final ScheduledFuture<?> tickTask;


	@Inject
	public UserActivityMonitorImpl(
			ScheduledExecutorService scheduledExecutorService,
			DeactivatorRegistry activitySources,
			EventBus eventBus,
			ScreenController powerManager) {
		this.scheduler = scheduledExecutorService;
		this.eventBus = eventBus;
		this.deactivatorRegistry = activitySources;
		this.powerManager = powerManager;
		
		// Starts at once and runs every second until dispose cancels it.
		tickTask = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				synchronized(stateLock) {
					if(lockIds.isEmpty()) {
						++idleTicks;
					}
					
					updateState(false);
				}
			}
		}, 0, 1, TimeUnit.SECONDS);

	}

	@Override
	public void resetIdle() {
		synchronized (stateLock) {
			idleTicks = 0;
			userIdle = false;
			userActive = true;
			initial = true;
		}
	}

	private void updateState(boolean forceEvents) {
		boolean wasUserActive = userActive;
		// Example: with the default of 300 and no locks, the 300th tick raises idleTicks to 300,
		// which is not below 300, so userActive turns false and one event is posted.
		userActive = idleTicks < idleTimeoutSeconds && !userIdle;
		if(initial && userActive != wasUserActive) {
			initial = false;
		}

		if(forceEvents || userActive != wasUserActive) {
			eventBus.post(new ActivityState(userActive, idleTicks));
			if(!userActive) {
				powerManager.restoreDefault();
			}
		}
	}

	@Override
	public void setIdleTimeout(int idleTimeout) {
		synchronized(stateLock) {
			idleTimeoutSeconds = idleTimeout;
			updateState(false);
		}
	}

	@Override
	public boolean isActive() {
		synchronized(stateLock) {
			return !initial && userActive;
		}
	}

	@Override
	public void handleUserIdle(Object... args) {
		synchronized (stateLock) {
			userIdle = true;
			updateState(false);
		}		
	}

	@Override
	public void handleUserActivity(Object... args) {
		synchronized (stateLock) {
			idleTicks = 0;
			userIdle = false;
			// The first activity after construction or resetIdle forces an event even when
			// userActive does not change, since the flag starts true.
			updateState(initial);
			initial = false;
		}
	}


	@Override
	public Set<String> getActivatorNames() {
		return deactivatorRegistry.getNames();
	}

	@Override
	public void setEnabledActivators(Set<String> enabledActivators) {
		synchronized(deactivators) {
			// Removing through the iterator keeps the loop valid while sources that are no longer
			// named are dropped.
			for(Iterator<String> it = deactivators.keySet().iterator(); it.hasNext();) {
				String subscribed = it.next();
				if(!enabledActivators.contains(subscribed)) {
					ActivityDeactivator removed = deactivators.get(subscribed);
					it.remove();
					removed.removeTracker(this);
				}
			}
			for(String toSubscribe : enabledActivators) {
				ActivityDeactivator activitySource = deactivatorRegistry.getDeactivator(toSubscribe);
				if(activitySource != null && !deactivators.containsKey(toSubscribe)) {
					deactivators.put(toSubscribe, activitySource);
					activitySource.addTracker(this);
				}
			}
		}
	}

	@Override
	public Set<String> getEnabledActivators() {
		synchronized (deactivators) {
			return deactivators.keySet();
		}
	}

	@Override
	public int acquireLock() {
		int lockId = UniqueId.Next();

		synchronized(stateLock) {
			lockIds.add(lockId);
		}

		// Taking a lock also counts as activity: idle ticks reset and an event may be posted.
		handleUserActivity(); //force activity when locking

		return lockId;
	}

	@Override
	public void releaseLock(int lockId) {
		synchronized(stateLock) {
			lockIds.remove(lockId);
		}
	}

	@Override
	public void dispose() {
		// Passing false lets a tick already running finish; each source then drops this listener,
		// so it stops getting callbacks.
		tickTask.cancel(false);
		synchronized (deactivators) {
			for(ActivityDeactivator source : deactivators.values()) {
				source.removeTracker(this);
			}
			deactivators.clear();
		}
	}
}
