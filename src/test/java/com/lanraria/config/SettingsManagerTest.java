package com.lanraria.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.inject.Injector;
import com.lanraria.core.AssetProvider;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	@Test
	public void userSettingsOverDefaults() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		FileOutputStream out = new FileOutputStream(new File(application.getDir("config", Context.MODE_PRIVATE), "settings.skcfg"));
		out.write(("<LanraRiaConfiguration><Security><DisableLockScreen>true</DisableLockScreen></Security>"
				+ "<System><WatchDog><PingInterval>5000</PingInterval></WatchDog></System></LanraRiaConfiguration>").getBytes());
		out.close();
		Injector injector = RoboGuice.getInjector(application);

		Settings2 settings = LoadedSettings.of(injector.getInstance(SettingsManager.class));

		assertTrue(settings.getBoolean("Security/DisableLockScreen/text()"));
		assertEquals(5000, settings.getInt("System/WatchDog/PingInterval/text()"));
		assertEquals(30000, settings.getInt("System/WatchDog/MaxLastPongAge/text()"));
		assertFalse(settings.toXmlString().contains("MaxLastPongAge"));
	}

	@Test
	public void missingSettingsAreSeededFromDefaults() throws Exception {
		SettingsManager settingsManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
				.getInstance(SettingsManager.class);

		Settings2 settings = LoadedSettings.of(settingsManager);

		assertEquals(20, settings.getInteger("System/LogFiles/MinLogLevelPage/MinLogLevel/@choice"));
		// The app's ping watchdog loads the settings at the same time; its copy may still be written.
		long deadline = System.currentTimeMillis() + 5000;
		while (settingsManager.getSettingsFile().length() < settingsManager.getDefaultSettingsFile().length() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertEquals(new String(Files.readAllBytes(settingsManager.getDefaultSettingsFile().toPath())),
				new String(Files.readAllBytes(settingsManager.getSettingsFile().toPath())));
	}

	@Test
	public void aLoadWaitingWhenTheSettingsAreClearedStillCallsBack() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch called = new CountDownLatch(1);
		executor.submit(() -> {
			busy.await();
			return null;
		});
		SettingsManager settingsManager = new SettingsManager(executor,
				RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AssetProvider.class), configurations -> { }, Log.getInstance());

		settingsManager.loadDefaults(new SettingsManager.LoadCallback() {
			@Override
			public void onLoaded(Settings2 settings) {
				called.countDown();
			}

			@Override
			public void onError(Exception exception) {
				called.countDown();
			}
		});
		settingsManager.clear();
		busy.countDown();

		assertTrue(called.await(10, TimeUnit.SECONDS));
		executor.shutdown();
	}
}
