package com.lanraria.config;

import android.app.Application;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.lanraria.core.AssetProvider;
import com.lanraria.core.ContextAssetProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.migration.Migration;
import com.lanraria.migration.MigrationRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

/**
 * Binds only what SettingsManager needs, the way the application module does.
 */
public class SettingsTestModule extends AbstractModule {

	private final Application application;

	public SettingsTestModule(Application application) {
		this.application = application;
	}

	@Override
	protected void configure() {
		bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
		bind(ContextProvider.class).toInstance(new ContextProvider() {
			@Override
			public Context getContext() {
				return application;
			}

			@Override
			public void setContext(Context context) {
			}
		});
		bind(AssetProvider.class).to(ContextAssetProvider.class);
		bind(Migration.class).to(MigrationRunner.class);
		bind(SettingsManager.class).in(Singleton.class);
	}

	public static Injector createInjector(Application application) {
		RoboGuice.setUseAnnotationDatabases(false);
		return RoboGuice.overrideApplicationInjector(application, new SettingsTestModule(application));
	}

	/**
	 * Waits for loadDefaults and returns what it delivered.
	 */
	public static Settings2 loadDefaults(SettingsManager settingsManager) throws Exception {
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
		if (result.get() instanceof Exception) {
			throw (Exception) result.get();
		}
		return (Settings2) result.get();
	}
}
