/*
 * Kills this app's processes when the device runs low on memory. run() does its work only on every
 * 16th call, only when the service is not paused, and only when at least 90 s of uptime have
 * passed since the last kill. Free memory is then compared with three limits from the settings: a
 * percentage of the system threshold, a percentage drop from the free memory seen at construction,
 * and an absolute byte count. Any one limit being reached triggers a kill.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lanraria.sysinfo.SystemInfo;
import com.lanraria.util.ProcessManager;

import java.io.IOException;

public class MemoryWatchdog implements WatchComponent {

	ActivityManager activityManager;
	long lastKillTime = 0;
	ActivityManager.MemoryInfo memoryInfo;
	/**
	 * Free memory read once at construction from the first meminfo entry; stays -1 when that read
	 * fails.
	 */
	long initialAvailMem = -1;
	ProcessManager processManager;
	WatchDogService service;
	WatchDogSettings settings;
	/**
	 * Incremented each run; calls 0, 16, 32 and so on do the check.
	 */
	int tickCounter = 0;
	
	public MemoryWatchdog(WatchDogService service, ProcessManager processManager, WatchDogSettings settings) {
		this.service = service;
		this.activityManager = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		this.processManager = processManager;
		this.settings = settings;
		long memInfo[] = SystemInfo.readMemInfo(service);
		if(memInfo != null && memInfo[0] != -1) {
			initialAvailMem = memInfo[0];
		}
	}
	
	@Override
	public void run() {
		if(tickCounter++ % 16 == 0) {
			if(service.isPaused() == false && 
					(lastKillTime + 1000*90) <= SystemClock.uptimeMillis()) {
				// Fills the MemoryInfo object that is reused across checks, rather than allocating
				// a new one each time.
				activityManager.getMemoryInfo(memoryInfo);
				// Relative example: with the default 90 and initialAvailMem of 2000 MB, a kill
				// fires at 200 MB free or less. The absolute limit defaults to 0.
				if(memoryInfo.availMem <= memoryInfo.threshold * settings.getLastAllowedTask() / 100 ||
					memoryInfo.availMem <= initialAvailMem * (100 - settings.getMemoryThresholdRelative()) / 100||
					memoryInfo.availMem <= settings.getMemoryThresholdAbsolute()
						) {
					//Start killing the browser.
					Log.d("WatchdogMemoryComponent", String.format("System is low on memory, going to kill LanraRia"));
					try {
						// The time is stamped before killing, so the 90 s pause applies even when
						// the kill throws.
						lastKillTime = SystemClock.uptimeMillis();
						processManager.killProcessesNamed(service.getPackageName());
					} catch (IOException e) {
						Log.e("WatchdogMemoryComponent", e.getMessage(), e);
					}
				}
			}
		}
	}

	@Override
	public void restore() {
				
	}

}
