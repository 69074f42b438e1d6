package com.lanraria.core;

import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.activitytracker.DeactivatorRegistry;
import com.lanraria.activitytracker.UserActivityMonitor;
import com.lanraria.activitytracker.UserActivityMonitorImpl;
import com.lanraria.apps.AppActivityListener;
import com.lanraria.apps.AppManifests;
import com.lanraria.apps.AppTracker2;
import com.lanraria.config.SettingsManager;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBuses;
import com.lanraria.migration.Migration;
import com.lanraria.migration.MigrationRunner;
import com.lanraria.print.PrintServiceHolder;
import com.lanraria.print.PrintServiceProvider;
import com.lanraria.rpc.BroadcastRpc;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The application's bindings, named in the manifest meta-data roboguice.modules. Apps and object
 * models add their own in child injectors (apps.AppModule, objectmodel.core.ObjectModelModule).
 */
public class LanraRiaModule extends AbstractModule {
	private final Application application;

	public LanraRiaModule(Application application) {
		this.application = application;
	}

	@Override
	protected void configure() {
		// One bus: what the static EventBuses posts reaches the injected subscribers.
		bind(EventBus.class).toInstance(EventBuses.getSyncBus());
		bind(Log.class).toInstance(Log.getInstance());

		bind(AppContextProvider.class).in(Singleton.class);
		bind(ContextProvider.class).to(AppContextProvider.class);
		bind(ActivityProvider.class).to(ActivityAttacher.class).in(Singleton.class);
		bind(WindowController.class).to(SystemUiController.class).in(Singleton.class);
		bind(AssetProvider.class).to(ContextAssetProvider.class);
		bind(PackageInfoProvider.class).to(PackageContextProvider.class);
		bind(BroadcastManager.class).to(ContextBroadcastManager.class);
		bind(ComponentNameProvider.class).to(LanraRiaComponentProvider.class);
		bind(LauncherController.class).to(LauncherManager.class);
		bind(LicenseStore.class).in(Singleton.class);
		bind(LicenseStorage.class).to(LicenseStore.class);
		bind(HttpAuthStore.class).to(HttpAuthCache.class).in(Singleton.class);
		bind(ConfigurationRequester.class).to(AutoConfigApplier.class);
		bind(SettingsApplier.class).to(WebDataCleaner.class);
		bind(ScreenController.class).to(LanraRiaPowerManager.class).in(Singleton.class);
		bind(UserActivityMonitor.class).to(UserActivityMonitorImpl.class).in(Singleton.class);
		bind(Migration.class).to(MigrationRunner.class);
		bind(BroadcastRpcInterface.class).to(BroadcastRpc.class);
		bind(PrintServiceProvider.class).to(PrintServiceHolder.class).in(Singleton.class);
		bind(AppActivityListener.class).to(AppTracker2.class);

		bind(SettingsManager.class).in(Singleton.class);
		bind(StartCounter.class).in(Singleton.class);
		bind(DeactivatorRegistry.class).in(Singleton.class);
		bind(DownloadQueue.class).in(Singleton.class);
		bind(MaintenanceManager.class).in(Singleton.class);
		bind(Registration.class).in(Singleton.class);
		bind(AppManifests.class).in(Singleton.class);
		bind(com.lanraria.apps.AppManager.class).in(Singleton.class);
		bind(com.lanraria.appmanager.AppManager.class).in(Singleton.class);
		// Watches the remote-management pings for the application's lifetime.
		bind(SiteRemoteWatchdog.class).asEagerSingleton();
	}

	@Provides
	ScheduledExecutorService provideScheduledExecutor() {
		return ((ExecutorProvider) application).getExecutor();
	}

	@Provides
	ExecutorService provideExecutor() {
		return ((ExecutorProvider) application).getExecutor();
	}

	@Provides
	PackageManager providePackageManager() {
		return application.getPackageManager();
	}

	@Provides
	MimeTypeMap provideMimeTypeMap() {
		return MimeTypeMap.getSingleton();
	}
}
