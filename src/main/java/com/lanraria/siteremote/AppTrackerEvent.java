package com.lanraria.siteremote;

/**
 * Posted when an application starts or stops.
 */
public class AppTrackerEvent {

	public enum AppActivityEvent {
		Started,
		Stopped
	}

	public final String applicationName;
	public final AppActivityEvent event;

	public AppTrackerEvent(String applicationName, AppActivityEvent event) {
		this.applicationName = applicationName;
		this.event = event;
	}
}
