/*
 * Keeps the current Activity and, on attach, hands that Activity to the ContextProvider as the
 * context and its window to the WindowController, so both follow whichever Activity was attached
 * last.
 */
package com.lanraria.core;

import android.app.Activity;

import com.google.inject.Inject;

public class ActivityAttacher implements ActivityProvider {
	private final ContextProvider contextProvider;

	private final WindowController windowProvider;

	private Activity activity;

	@Inject
	public ActivityAttacher(ContextProvider contextProvider,
			WindowController windowProvider) {
		this.contextProvider = contextProvider;
		this.windowProvider = windowProvider;
	}

	@Override
	public void attach(Activity activity) {
		this.activity = activity;
		this.contextProvider.setContext(activity);
		this.windowProvider.setWindow(activity.getWindow());
	}

	@Override
	public Activity getActivity() {
		// Returns null until attach has run at least once.
		return this.activity == null ? null : this.activity;
	}
}
