/*
 * Lets script report the current app's lifecycle status under apps.current.status. set maps one of
 * four status strings to the matching AppActivityListener callback and always passes the current
 * app's name, and dispose disposes that listener.
 */
package com.lanraria.objectmodel.apps.current;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.apps.AppActivityListener;
import com.lanraria.lang.Disposable;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

@RPCInterface(value = "apps.current.status")
public class Status implements Disposable {
	private final App currentApp;
	private AppActivityListener appStatusManager;
	
	@Inject
	public Status(App currentApp, AppActivityListener appStatusManager) {
		this.currentApp = currentApp;
		this.appStatusManager = appStatusManager;
	}

	public void set(String statusString) {
		String name = currentApp.getAppInfo().getName();
		// Comparison is case-sensitive; any other string throws IllegalArgumentException, and a
		// null one throws NullPointerException from equals.
		if(statusString.equals("started"))
			started(name);
		else if(statusString.equals("stopped"))
			stopped(name);
		else if(statusString.equals("idle"))
			idle(name);
		else if(statusString.equals("idleResumed"))
			idleResumed(name);
		else
			throw new IllegalArgumentException("status values unknown: " + statusString);
	}
	
	/**
	 * The public per-status methods pass whatever name they are given rather than the current
	 * app's name.
	 */
	public void started(String appName) {
		appStatusManager.onAppStarted(appName);
	}

	public void stopped(String appName) {
		appStatusManager.onAppStopped(appName);
	}
	
	public void idle(String appName) {
		appStatusManager.onAppIdle(appName);
	}

	public void idleResumed(String appName) {
		appStatusManager.onAppIdleResumed(appName);
	}

	@RPCHideMethod
	@Override
	public void dispose() {
		appStatusManager.dispose();
	}
}
