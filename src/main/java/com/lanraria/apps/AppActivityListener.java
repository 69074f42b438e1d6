/*
 * Per-app-name callbacks for start, stop, idle and idle-resume, plus disposal.
 */
package com.lanraria.apps;

import com.lanraria.lang.Disposable;

public interface AppActivityListener extends Disposable {
	void onAppStarted(String appName);
	void onAppStopped(String appName);
	void onAppIdle(String appName);
	void onAppIdleResumed(String appName);
}
