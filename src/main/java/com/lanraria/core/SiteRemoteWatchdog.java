/*
 * Watches for SiteRemotePing events and, when none has arrived within the allowed ping age, posts
 * a RestartEvent as long as the user is not active. The constructor records the start as the first
 * ping time, registers with the event bus and then loads the default settings. The check thread is
 * started from the load callback, and only when the settings enable remote monitoring. The thread
 * checks once a minute and acts only while the SiteRemote preferences hold a guid.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.lanraria.activitytracker.UserActivityMonitor;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.events.EventBus;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.Subscribe;
import com.lanraria.util.Log;

public class SiteRemoteWatchdog implements Monitor {

	EventBus eventBus;
	UserActivityMonitor activityTracker;
	/**
	 * The default allowed gap is one hour (60 * 60 * 1000 ms); the settings may override it in
	 * minutes.
	 */
	long maxPingAge = 60 * 60 * 1000;
	SettingsManager configurations;
	/**
	 * Volatile because the ping handler writes it while the check thread reads it.
	 */
	volatile long lastPingTime;
	boolean remoteMonitoringEnabled = false;
	Context context;

	@Inject
	public SiteRemoteWatchdog(EventBus eventBus,
			UserActivityMonitor activityTracker, ContextProvider contextProvider,
			SettingsManager configurations) {

		this.eventBus = eventBus;
		this.activityTracker = activityTracker;
		this.configurations = configurations;
		this.context = contextProvider.getContext();

		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean warned = false;
				while (true) {
					try {
						boolean hasGuid = hasGuid();
						// hasGuid is read before the minute-long sleep, so a guid stored during
						// the sleep only counts on the next pass.
						Thread.sleep(60000);
						if (hasGuid
								&& (lastPingTime + maxPingAge) < android.os.SystemClock
										.uptimeMillis()) {
							if (!activityTracker.isActive()) {
								if (!warned) {
									Log.e(Log.Facility.kioskAndroid, 0,
											"SiteRemote did not respond in time.");
								}
								// The restart event is posted on every pass that is still overdue
								// and idle; only the log line is limited to the first time.
								eventBus.post(new RestartEvent(this));
								warned = true;
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		});

		lastPingTime = android.os.SystemClock.uptimeMillis();

		eventBus.register(this);

		configurations.loadDefaults(new SettingsManager.LoadCallback() {

			@Override
			public void onLoaded(Settings2 settings) {
				try {
					remoteMonitoringEnabled = settings
							.getBoolean("RemoteMonitoring/Reset/@enabled");
				} catch (Exception e) {
				}
				try {
					// For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms; if reading the
					// value fails, the one-hour default stays.
					maxPingAge = settings.getInteger(
							"RemoteMonitoring/Reset/MaxPingAgeInMinutes/text()")
							* 60 * 1000;
				} catch (Exception e) {
				}
				if (remoteMonitoringEnabled)
					thread.start();

			}

			@Override
			public void onError(Exception ex) {
				// Starts the thread only if monitoring was already enabled; the field starts out
				// false.
				if (remoteMonitoringEnabled)
					thread.start();
			}
		});

	}

	private boolean hasGuid() {
		SharedPreferences sr = context.getSharedPreferences("SiteRemote", 0);
		return sr.contains("guid");
	}

	@Subscribe
	public void handleSiteRemotePing(SiteRemotePing ping) {
		lastPingTime = android.os.SystemClock.uptimeMillis();
	}

	Thread thread;
}
