package com.lanraria.config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Waits for SettingsManager.loadDefaults and returns what it delivered.
 */
public final class LoadedSettings {

	private LoadedSettings() {
	}

	public static Settings2 of(SettingsManager settingsManager) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final CountDownLatch done = new CountDownLatch(1);
		settingsManager.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 settings) {
				result.set(settings);
				done.countDown();
			}

			@Override
			public void onError(Exception exception) {
				result.set(exception);
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
		if (result.get() instanceof Exception)
			throw (Exception) result.get();
		return (Settings2) result.get();
	}
}
