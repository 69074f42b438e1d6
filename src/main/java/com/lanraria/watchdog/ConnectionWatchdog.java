/*
 * Watches whether this app is still talking to its peer and, when the heartbeat goes stale, kills
 * the app's processes and brings up a permitted screen. Each run() compares uptime against four
 * gates: the service is not paused, the grace period since the last kill has passed, no WAIT
 * deadline is pending, and the last heartbeat is too old. A WAIT broadcast can push the deadline
 * forward through the receiver registered in the constructor. restore() unregisters that receiver,
 * so it should be called once when the component is retired.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import java.io.File;
import java.io.IOException;

public class ConnectionWatchdog implements WatchComponent {
	/**
	 * The permission a WAIT broadcast is sent with; the app's manifest gives it to this app alone.
	 */
	public static final String WAIT_PERMISSION = "com.lanraria.android.watchdog.permission.WAIT";

	/**
	 * Uptime in milliseconds of the last kill; zero until the first run(), which seeds it so the
	 * grace period counts from the first tick.
	 */
	long lastKillTime;
	WatchDogService service;
	WatchDogSettings settings;
	com.lanraria.core.LauncherController componentManager;
	ProcessManager processManager;
	/**
	 * Uptime deadline before which no kill happens; only ever raised, never lowered.
	 */
	long waitUntil = 0;
	PackageManager packageManager;
	
	BroadcastReceiver waitReceiver;
	
	public ConnectionWatchdog(WatchDogService service, ProcessManager processManager, WatchDogSettings settings, com.lanraria.core.LauncherController componentManager) {
		this.processManager = processManager;
		this.service = service;
		this.settings = settings;
		this.packageManager = service.getPackageManager();
		this.componentManager = componentManager;		
		
		waitReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Taking the max means a later broadcast with an earlier deadline cannot shorten a
				// pending wait. A missing extra yields 0, which leaves the deadline unchanged. The
				// value is compared with SystemClock.uptimeMillis, so senders must use that clock.
				waitUntil = Math.max(intent.getLongExtra("waitUntil", 0), waitUntil);
			}
		};
		
		IntentFilter waitFilter = new IntentFilter("com.lanraria.android.watchdog.WAIT");
		service.registerReceiver(waitReceiver, waitFilter, WAIT_PERMISSION, null);
	}
	
	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();
		if(lastKillTime <= 0) {
			lastKillTime = now;
		}
				
		// With default settings the heartbeat limit is 30000 ms and the grace period 60000 ms, so
		// a kill needs at least 60 s since the last kill and 30 s without a heartbeat.
		if(service.isPaused() == false && 
				lastKillTime + settings.getApplicationGracePeriod() < now &&
				waitUntil < now &&
				service.getLastHeartbeatTime() + settings.getMaxLastPongAge() < now
				) {
			Log.d("WatchDogServerCtrl", "lanraRia not connected, going to kill");
			try {
				// The marker file is created only when the kill call reports success, leaving a
				// trace in the app's files directory.
				if(processManager.killProcessesNamed(service.getPackageName())) {
					(new File(service.getFilesDir(), "killed")).createNewFile();
				}
			} catch (IOException e) {
				Log.e("WatchDogServerCtrl", e.getMessage(), e);
			}
			// Resetting the timer even when the kill failed keeps the next attempt a full grace
			// period away.
			lastKillTime = now;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// The home screen is started only if its package is whitelisted; otherwise the
			// controller's own launch intent is used, and nothing starts if that intent is null.
			if(resolveInfo != null && settings.isAllowed(resolveInfo.activityInfo.packageName)) {
				service.startActivity(intent);
				com.lanraria.util.Log.logVerbose("WatchDogServerCtrl", 0, "fallback to home");
			}
			else {
				intent = componentManager.createLaunchIntent();
				if (intent != null) {
					service.startActivity(intent);
				}
				com.lanraria.util.Log.logVerbose("WatchDogServerCtrl", 0, "start LanraRia activity");
			}
		}
	}

	@Override
	public void restore() {
		service.unregisterReceiver(waitReceiver);
	}

}
