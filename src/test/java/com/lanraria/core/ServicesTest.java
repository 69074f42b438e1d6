package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.watchdog.WatchDogService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The device services of the kiosk as it runs on a set-up device: watchdog, screen power, idle
 * tracking, remote ping watchdog, time sync and the native helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
	}

	/**
	 * The kiosk with its root app page ready.
	 */
	private LanraRiaActivity startKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		final LanraRiaActivity kiosk = (LanraRiaActivity) host.startActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		host.runUntil(() -> KioskHost.findWebView(kiosk.findViewById(R.id.app_root)) != null, 20000);
		host.callFromPage(KioskHost.findWebView(kiosk.findViewById(R.id.app_root)), "{\"id\":1,\"method\":\"apps.current.ready\",\"params\":[]}");
		return kiosk;
	}

	/**
	 * The activity the app starts next, waiting up to the given time for the watchdog's thread.
	 */
	private Intent nextStartedActivity(long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void kioskWhoseHeartbeatStopsIsRelaunchedOnceTheWaitIsOver() throws Exception {
		LanraRiaActivity kiosk = startKiosk();
		final WatchDogService watchdog = host.service(WatchDogService.class);
		host.loadWatchdogBridge(kiosk);
		assertTrue(host.runUntil(() -> watchdog.getLastHeartbeatTime() > 0, 10000));

		host.hangRenderer();
		app.sendBroadcast(new Intent("com.lanraria.android.watchdog.WAIT").putExtra("waitUntil", SystemClock.uptimeMillis() + 120000));
		host.runUntil(() -> false, 300);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
		assertNull(nextStartedActivity(1000));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		Intent relaunch = nextStartedActivity(5000);

		assertTrue(relaunch.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(LanraRiaActivity.class.getName(), app.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
	}
}
