/*
 * Tracks a running/stopped flag per application name, updates it from AppTrackerEvent messages
 * passed to onStatusEvent, and reports each change to the registered AppStatusListener callbacks.
 * A name is recorded the first time it is seen, through addApp or an event, and the order in which
 * names were first seen is kept beside the map. The appStatus monitor guards both the map and the
 * ordered list, and the listeners list has its own monitor.
 */
package com.lanraria.siteremote;

import com.lanraria.events.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTracker 
{
	private final Map<String, Status> appStatus = new HashMap<String, Status>(2);
	private final List<AppStatusListener> listeners = new ArrayList<AppStatusListener>(2);
	private final List<String> appNamesOrdered = new ArrayList<String>(2);

	public Map<String, Status> getApps()
	{
		synchronized (appStatus)
		{
			// The wrapper is a live read-only view, so state changes made after the lock is
			// released still show through it.
			return Collections.unmodifiableMap(appStatus);
		}
	}

	
	public class Status {
		private boolean running;
		
		public boolean getRunning()
		{
			return running;
		}
	}
	
	public interface AppStatusListener
	{
		void onStarted(String appName);
		void onStopped(String appName);
	} 
	
	public String[] getAppNamesOrdered()
	{
		synchronized (appStatus)
		{
			return appNamesOrdered.toArray(new String[0]);
		}
	}
	
	public void addApp(String uniqueName)
	{
		synchronized (appStatus)
		{
			if (!appStatus.containsKey(uniqueName))
			{
				getAppStatus(uniqueName);
			}
		}
	}
	@Subscribe
	public void onStatusEvent(com.lanraria.siteremote.AppTrackerEvent status) {
		if (status.event == AppTrackerEvent.AppActivityEvent.Started)
		{
			appStarted(status.applicationName);
		}
		if (status.event == AppTrackerEvent.AppActivityEvent.Stopped)
		{
			appStopped(status.applicationName);
		}
	}

	public void addListener(AppStatusListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(AppStatusListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private void appStarted(String appName)
	{
		synchronized (appStatus)
		{
			// An event for a name that was never added creates its entry here, so the app also
			// joins the ordered list.
			getAppStatus(appName).running = true;
		}
		
		synchronized (listeners)
		{
			// Listeners run while the listeners lock is held, so a callback must not add or remove
			// listeners, because that would change the list during this loop.
			for (AppStatusListener l : listeners)
			{
				l.onStarted(appName);
			}
		}
	}

	private void appStopped(String appName)
	{
		synchronized (appStatus)
		{
			getAppStatus(appName).running = false;
		}
		
		synchronized (listeners)
		{
			for (AppStatusListener l : listeners)
			{
				l.onStopped(appName);
			}
		}
	}

	public void close() {	}
	
	/**
	 * The caller must hold the appStatus lock; the map and the ordered list are updated together
	 * so they hold the same names.
	 */
	private Status getAppStatus(String appName)
	{
		Status st = appStatus.get(appName);
		if (st == null)
		{
			st = new Status();
			appStatus.put(appName, st);
			appNamesOrdered.add(appName);
		}
		return st;
	}
}
