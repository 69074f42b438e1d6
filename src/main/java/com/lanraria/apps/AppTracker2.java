/*
 * Turns app start and stop notifications into event bus posts. It records started app names so a
 * name posts one start, then nothing more until its stop. The lock guards only the list, and
 * posting happens after it is released. Idle and idle-resume are forwarded without any state
 * check. dispose stops every app still recorded and posts a close for each.
 */
package com.lanraria.apps;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;
import com.lanraria.lang.Disposable;
import com.lanraria.siteremote.AppTrackerEvent;

import java.util.ArrayList;
import java.util.List;

public class AppTracker2 implements AppActivityListener, Disposable {
    List<String> startedApps = new ArrayList<String>();
    EventBus eventBus;
    final Object lock = new Object();

    @Inject
	public AppTracker2(EventBus eventBus) {
        this.eventBus = eventBus;
    }

	@Override
    public void dispose() {
        synchronized(lock){
            // Each onAppStopped call removes one name, so the loop ends once all are posted; Java
            // locks are re-entrant, so the nested synchronized block in onAppStopped does not
            // block.
            while(!startedApps.isEmpty())
            {
                this.onAppStopped(startedApps.get(0));
            }
        }
    }
	
	@Override
	public void onAppStarted(String appName) {
        synchronized (lock){
            // A repeated start for the same name is ignored, so listeners see one Started per run.
            if(startedApps.contains(appName))
            {
                return;
            }

            startedApps.add(appName);
        }

        eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppStarted, appName));
        eventBus.post(new AppTrackerEvent(appName, AppTrackerEvent.AppActivityEvent.Started));
	}
	
	@Override
	public void onAppStopped(String appName) {
        synchronized (lock){
            // A stop for a name not recorded as started is ignored, so no Closed or Stopped event
            // goes out without a matching start.
            if(!startedApps.contains(appName))
            {
                return;
            }

            startedApps.remove(appName);
        }

        eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppClosed, appName));
        eventBus.post(new AppTrackerEvent(appName, AppTrackerEvent.AppActivityEvent.Stopped));
	}
	
	@Override
	public void onAppIdle(String appName) {
        eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppIdle, appName));
	}
	
	@Override
	public void onAppIdleResumed(String appName) {
        eventBus.post(new SystemEvent(SystemEvent.SystemEventType.AppIdleResumed, appName));
	}
}
