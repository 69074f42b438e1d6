/*
 * A service that holds one wake lock matching the requested ScreenState and can force the screen
 * on. A start intent carries either the set-screen-configuration action with a PowerManager level
 * in its extra, or the wake-up action; a restart with a null intent selects a partial lock. A
 * screen-on receiver releases the forced lock once the screen turns on, and onDestroy returns to
 * DEFAULT, which holds no lock.
 */
package com.lanraria.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.lanraria.core.ScreenController.ScreenState;
import com.lanraria.util.Log;

public class WakeLockService extends Service {
	public static String wakeUpAction = "com.lanraria.android.WakeLockService.ACTION_WAKE_UP";
	/**
	 * The last applied state; it starts as null, so the first setScreenState call always takes
	 * effect.
	 */
	ScreenState state;
	public static String setScreenConfigurationAction = "com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION";
	public static String screenConfigurationExtra = "com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION";
	PowerManager.WakeLock wakeLock;
	/**
	 * Kept apart from wakeLock, so a forced wake-up leaves the lock for the current state in
	 * place.
	 */
	private PowerManager.WakeLock forcedWakeLock;
	private BroadcastReceiver screenOnReceiver;

	@Override
	public void onCreate() {
		screenOnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on every screen-on broadcast, whether or not the screen came on because of
				// this lock.
				if (forcedWakeLock != null){
					forcedWakeLock.release();
					forcedWakeLock = null;
				}
			}
		};
		registerReceiver(screenOnReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		if (intent == null) {
			// A null intent means the system restarted the sticky service; the state then becomes
			// a partial lock that keeps only the CPU awake.
			setScreenState(ScreenState.SCREEN_AND_KEYBOARD_OFF);
		} else if (action != null && action.equals(setScreenConfigurationAction)) {
				// The extra holds a PowerManager wake lock level; the default 50 matches no state,
				// so a missing extra maps to DEFAULT and releases the lock.
				int value = intent.getIntExtra(screenConfigurationExtra, 50);
				setScreenState(ScreenState.fromValue(value));
		} else if (action != null && action.equals(wakeUpAction)){
			forceWakeUp();
		}
		// START_STICKY asks the system to recreate the service after it is killed, and the restart
		// delivers a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		// DEFAULT releases the lock for the current state without taking a new one.
		setScreenState(ScreenState.DEFAULT);
		if (forcedWakeLock != null)
			forcedWakeLock.release();
		unregisterReceiver(screenOnReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void setScreenState(
			com.lanraria.core.ScreenController.ScreenState state) {
		// Requesting the same state again does nothing, so a repeated request does not recreate
		// the lock.
		if (this.state != state) {
			android.util.Log.i(Log.Facility.kioskAndroid,
					String.format("State changed: %s", state.name()));
			this.state = state;
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The old lock is released before the new one is created, so at most one state lock is
			// held.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			// Each screen level is combined with ACQUIRE_CAUSES_WAKEUP, which turns the screen on
			// when the lock is acquired, and ON_AFTER_RELEASE, which keeps the screen on for a
			// short time after release.
			switch (state) {
			case SCREEN_AND_KEYBOARD_BRIGHT:
				android.util.Log.d("WakeLockService",
						"setting wake lock: PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");

				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "WakeLockService");
				break;
			case SCREEN_BRIGHT_KEYBOARD_OFF:
				android.util.Log.d("WakeLockService",
						"setting wake lock: PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");

				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "WakeLockService");
				break;
			case SCREEN_DIMMED_KEYBOARD_OFF:

				android.util.Log.d("WakeLockService",
						"setting wake lock: PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "WakeLockService");
				break;
			case SCREEN_AND_KEYBOARD_OFF:

				android.util.Log.d("WakeLockService",
						"setting wake lock: PowerManager.PARTIAL_WAKE_LOCK");
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"WakeLockService");
				break;
			default:
				// DEFAULT leaves no lock held.
				wakeLock = null;
				break;
			}
			if (wakeLock != null) {
				// Not reference counted, so a single release frees the lock however many times it
				// was acquired.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void forceWakeUp() {
		android.util.Log.i(Log.Facility.kioskAndroid, "Forced wakeup.");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Does nothing when the screen is already on; otherwise a held forced lock is swapped for
		// a new dim lock that wakes the screen.
		if (!pm.isScreenOn()) {
			if (forcedWakeLock != null && forcedWakeLock.isHeld())
				forcedWakeLock.release();
			forcedWakeLock = pm
					.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.ON_AFTER_RELEASE,
							"WakeLockService");
			forcedWakeLock.acquire();
		}
	}
}
