package com.lanraria.core;

import android.app.Application;

import com.lanraria.events.EventBuses;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.util.CrashHandler;
import com.lanraria.util.LocalLogHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import roboguice.RoboGuice;

/**
 * The application: sets RoboGuice up (its modules are named in the manifest meta-data
 * roboguice.modules), installs the crash handler, writes the log to daily files and owns the
 * shared executor.
 */
public class LanraRiaApplication extends Application implements ExecutorProvider {

	public static final String FULL_VERSION_PACKAGE = "com.lanraria.android";
	public static final String LITE_VERSION_PACKAGE = "com.lanraria.android.lite";

	static {
		// No RoboBlender annotation databases are generated for this build.
		RoboGuice.setUseAnnotationDatabases(false);
	}

	/**
	 * Set by the SiteRemote service while it runs.
	 */
	public BlackboardManagerInterface blackboardManager;

	/**
	 * Several threads: some tasks block for minutes (the lock-screen loop) or wait on other tasks
	 * of this executor (settings loading).
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		EventBuses.getAsyncBus().register(new LocalLogHandler(getDir("logs", MODE_PRIVATE), "lanraria"));
	}

	@Override
	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public boolean isLiteVersion() {
		return LITE_VERSION_PACKAGE.equals(getPackageName());
	}

	public boolean isVncDisabled() {
		return false;
	}

	public LicenseStorage getLicenseStorage() {
		return RoboGuice.getInjector(this).getInstance(LicenseStorage.class);
	}
}
