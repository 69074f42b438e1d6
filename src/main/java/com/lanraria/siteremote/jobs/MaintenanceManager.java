package com.lanraria.siteremote.jobs;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.apache.log4j.Logger;

/**
 * Holds the maintenance mode, which remote jobs and pages switch on and off, and tells the
 * subscribers about every switch. The kiosk screen registers as the provider that shows the
 * mode; while no provider is registered a switch is refused, because nothing could show it.
 */
@Singleton
public class MaintenanceManager {

	private static Logger Log = Logger.getLogger("SiteRemote Client");

	public interface MaintenanceModeChangedListener {
		void onChanged(boolean active);
	}

	/**
	 * Ends one subscription.
	 */
	public class MaintenanceModeChangedSubscription {
		private final MaintenanceModeChangedListener listener;

		private MaintenanceModeChangedSubscription(MaintenanceModeChangedListener listener) {
			this.listener = listener;
		}

		public void unsubscribe() {
			listeners.remove(listener);
		}
	}

	private final CopyOnWriteArrayList<MaintenanceModeChangedListener> listeners = new CopyOnWriteArrayList<MaintenanceModeChangedListener>();
	private final Object lock = new Object();
	private int providerCount;
	private boolean maintenanceActive;

	public void registerProvider() {
		synchronized (lock) {
			providerCount++;
		}
	}

	/**
	 * The mode stays as it is, so the next provider shows it again.
	 */
	public void unregisterProvider() {
		synchronized (lock) {
			if (providerCount > 0)
				providerCount--;
		}
	}

	public boolean isMaintenanceActive() {
		synchronized (lock) {
			return maintenanceActive;
		}
	}

	public MaintenanceModeChangedSubscription subscribe(MaintenanceModeChangedListener listener) {
		listeners.add(listener);
		return new MaintenanceModeChangedSubscription(listener);
	}

	/**
	 * Every subscriber is told the mode after the switch, even when it was already set.
	 */
	public void changeMode(boolean active) {
		synchronized (lock) {
			if (providerCount == 0) {
				Log.info("MaintenanceManager: no screen to show the maintenance mode, switching it " + (active ? "on" : "off") + " refused.");
				return;
			}
			maintenanceActive = active;
		}
		for (MaintenanceModeChangedListener listener : listeners)
			listener.onChanged(active);
	}

	/**
	 * Subscribes the listener before switching, so it hears the switch. The caller ends the
	 * subscription.
	 */
	public MaintenanceModeChangedSubscription changeMode(boolean active, MaintenanceModeChangedListener listener) {
		MaintenanceModeChangedSubscription subscription = subscribe(listener);
		changeMode(active);
		return subscription;
	}
}
