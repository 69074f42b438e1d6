package com.lanraria.core;

import android.accessibilityservice.AccessibilityService;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * An accessibility service whose @Inject members are filled when it is created, like RoboGuice's
 * own RoboService.
 */
public abstract class RoboAccessibilityService extends AccessibilityService implements RoboContext {
	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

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

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}
}
