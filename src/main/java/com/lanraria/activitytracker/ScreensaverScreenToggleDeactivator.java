/*
 * Turns the system screen-on and screen-off broadcasts into activity and idle callbacks for
 * registered listeners. The first listener added registers both receivers with the context, and
 * removing the last one unregisters them, so the receivers are registered exactly while the list
 * is non-empty. The receivers and the add, remove and dispose methods share the list's own monitor
 * for every access.
 */
package com.lanraria.activitytracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class ScreensaverScreenToggleDeactivator implements
		ActivityDeactivator {
	List<ActivityListener> trackers = new ArrayList<ActivityListener>();
	Context context;

	BroadcastReceiver idleReceiver;

	BroadcastReceiver activityReceiver;

	@Inject
	public ScreensaverScreenToggleDeactivator(Context context) {
		this.context = context;
		
		// Screen off is reported as idle to every listener while the list lock is held.
		idleReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				synchronized (trackers) {
					for (ActivityListener tracker : trackers) {
						tracker.handleUserIdle();
					}
				}
			}
		};
		
		activityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				synchronized (trackers) {
					for (ActivityListener tracker : trackers) {
						tracker.handleUserActivity();
					}
				}
			}

		};
	}

	@Override
	public void addTracker(ActivityListener tracker) {
		synchronized(trackers) {
			// Receivers are registered only on the change from zero to one listener; later adds
			// just extend the list.
			if(trackers.add(tracker) && trackers.size() == 1) {
				context.registerReceiver(activityReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_ON));
				context.registerReceiver(idleReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_OFF));
			}
		}
	}

	@Override
	public void removeTracker(ActivityListener tracker) {
		synchronized(trackers) {

			if(trackers.remove(tracker) && trackers.isEmpty()) {
				context.unregisterReceiver(idleReceiver);
				context.unregisterReceiver(activityReceiver);
			}
			
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void dispose() {
		synchronized(trackers) {

			// An empty list means the receivers were never registered or were already
			// unregistered, so unregistering them here would fail.
			if(!trackers.isEmpty()) {
				context.unregisterReceiver(idleReceiver);
				context.unregisterReceiver(activityReceiver);
			}

			trackers.clear();
		}
		
		idleReceiver = null;
		activityReceiver = null;
	}
}
