/*
 * Builds a name-keyed table of activity sources from the injector and hands them out by name. Only
 * sources that report themselves available are kept. registerAll must run before any lookup
 * returns a source. Disposal disposes every registered source and empties the table.
 */
package com.lanraria.activitytracker;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.facedetection.FaceDetector;
import com.lanraria.lang.Disposable;

import java.util.HashMap;
import java.util.Set;

public class DeactivatorRegistry implements Disposable {
	private Injector injector;
	private final HashMap<String, ActivityDeactivator> deactivators;

	@Inject
	public DeactivatorRegistry(
			Injector injector) {
		this.injector = injector;
		deactivators = new HashMap<String, ActivityDeactivator>();
	}

	public void registerAll() {
		register("face-detection", injector.getInstance(FaceDetector.class));
		register("screen-toggle", injector.getInstance(ScreensaverScreenToggleDeactivator.class));
		register("touch", injector.getInstance(ScreensaverUserInteractionDeactivator.class));
	}

	/**
	 * Unavailable sources are dropped without notice, so getDeactivator returns null for their
	 * names.
	 */
	private void register(String name, ActivityDeactivator source) {
		if(source.isAvailable()) {
			deactivators.put(name, source);
		}
	}

	public Set<String> getNames() {
		synchronized(deactivators) {
			// Returns the map's live key view, not a copy, so it reflects later changes after the
			// lock is released.
			return deactivators.keySet();
		}
	}

	public ActivityDeactivator getDeactivator(String name) {
		synchronized(deactivators) {
			return deactivators.get(name);
		}
	}

	@Override
	public void dispose() {
		synchronized (deactivators) {
			for (ActivityDeactivator deactivator : deactivators.values()) {
				deactivator.dispose();
			}
			deactivators.clear();
		}
	}
}
