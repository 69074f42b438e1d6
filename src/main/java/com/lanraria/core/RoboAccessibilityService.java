package com.lanraria.core;

import android.accessibilityservice.AccessibilityService;

import roboguice.RoboGuice;

/**
 * An accessibility service whose @Inject members are filled when it is created, like RoboGuice's
 * own RoboService.
 */
public abstract class RoboAccessibilityService extends AccessibilityService {

	@Override
	public void onCreate() {
		RoboGuice.getInjector(this).injectMembers(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		try {
			RoboGuice.destroyInjector(this);
		} finally {
			super.onDestroy();
		}
	}
}
