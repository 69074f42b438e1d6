package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.activitytracker.UserActivityMonitor;
import com.lanraria.core.ScreenController.ScreenState;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.watchdog.ConnectionWatchdog;
import com.lanraria.watchdog.LanraRiaAccessibilityService;
import com.lanraria.watchdog.WatchDogService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/**
 * The device services of the kiosk as it runs on a set-up device: watchdog, screen power, idle
 * tracking, remote ping watchdog, time sync and the native helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;
	WebView page;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
		// The device leaves remote management, so the ping watchdog (its thread runs on) stays quiet.
		app.getSharedPreferences("SiteRemote", 0).edit().clear().commit();
	}

	/**
	 * The device's settings (over the defaults) and its registration with a remote-management
	 * server on this machine, in place before the app starts. The remote-management client isn't
	 * running.
	 */
	private void prepare(String settings) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg"));
		out.write(("<LanraRiaConfiguration>" + settings + "</LanraRiaConfiguration>").getBytes());
		out.close();
		app.getSharedPreferences("SiteRemote", 0).edit().putString("guid", "3F2504E0-4F89-11D3-9A0C-0305E82C3301").putString("host", "localhost").commit();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, SiteRemoteService.class));
	}

	/**
	 * The kiosk with its root app page ready.
	 */
	private LanraRiaActivity startKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		final LanraRiaActivity kiosk = host.startHome();
		page = KioskHost.page(kiosk);
		call("apps.current.ready");
		return kiosk;
	}

	/**
	 * The root app page's call, answered with its result.
	 */
	private Object call(String method, Object... params) throws Exception {
		String request = new JSONObject().put("id", 1).put("method", method).put("params", new JSONArray(params)).toString();
		return new JSONObject(host.callFromPage(page, request)).opt("result");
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
		// Another app's wait is not heeded.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.lanraria.android.watchdog.WAIT").putExtra("waitUntil", Long.MAX_VALUE));
		app.sendBroadcast(new Intent("com.lanraria.android.watchdog.WAIT").putExtra("waitUntil", SystemClock.uptimeMillis() + 120000), ConnectionWatchdog.WAIT_PERMISSION);
		host.runUntil(() -> false, 300);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
		assertNull(nextStartedActivity(1000));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		Intent relaunch = nextStartedActivity(5000);

		assertTrue(relaunch.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(LanraRiaActivity.class.getName(), app.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
	}

	@Test
	public void pageDimsAndWakesTheScreenThroughTheWakeLock() throws Exception {
		LanraRiaActivity kiosk = startKiosk();
		final WakeLockService service = host.service(WakeLockService.class);
		kiosk.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		call("system.power.dim");
		host.runUntil(() -> service.state == ScreenState.SCREEN_DIMMED_KEYBOARD_OFF, 5000);

		assertTrue(service.wakeLock.isHeld());
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) ReflectionHelpers.getField(service.wakeLock, "mFlags") & PowerManager.WAKE_LOCK_LEVEL_MASK);
		assertEquals(0, kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		call("system.power.wake");
		host.runUntil(() -> ShadowPowerManager.getLatestWakeLock() != service.wakeLock, 5000);
		PowerManager.WakeLock wakeUp = ShadowPowerManager.getLatestWakeLock();

		assertTrue(wakeUp.isHeld());
		assertTrue(((int) ReflectionHelpers.getField(wakeUp, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.runUntil(() -> !wakeUp.isHeld(), 5000);
		assertFalse(wakeUp.isHeld());
		assertTrue(service.wakeLock.isHeld());
	}

	@Test
	public void idleTimeoutFiresAndATouchMakesTheUserActiveAgain() throws Exception {
		startKiosk();
		JSONArray sources = (JSONArray) call("activityTracker.getActivitySources");
		// No camera here: face detection is not among the sources.
		assertEquals(2, sources.length());
		assertFalse(sources.toString().contains("face-detection"));
		call("activityTracker.setEnabledActivitySources", new JSONArray("[\"touch\"]"));
		call("activityTracker.setIdleTimeout", 2);
		LanraRiaAccessibilityService accessibility = host.service(LanraRiaAccessibilityService.class);
		accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
		assertEquals(true, call("activityTracker.isUserActive"));

		UserActivityMonitor monitor = RoboGuice.getInjector(app).getInstance(UserActivityMonitor.class);
		assertTrue(host.runUntil(() -> !monitor.isActive(), 5000));
		accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));

		assertEquals(true, call("activityTracker.isUserActive"));
	}

	@Test
	public void missingRemotePingsForTheConfiguredAgeRestartTheKiosk() throws Exception {
		prepare("<RemoteMonitoring><Reset enabled=\"true\"><MaxPingAgeInMinutes>1</MaxPingAgeInMinutes></Reset></RemoteMonitoring>");
		startKiosk();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

		// The watchdog looks once a minute.
		assertTrue(host.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 70000));
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(LanraRiaActivity.class.getName(), relaunch.getComponent().getClassName());
		// The watchdog leaves the restart to the alarm.
		assertTrue(host.service(WatchDogService.class).isPaused());
	}

	@Test
	public void timeSyncSetsTheClockFromTheTimeServiceBeforeTheKioskStarts() throws Exception {
		// The clock reads earlier than the last sync: it was reset.
		app.getSharedPreferences("SiteRemote", 0).edit().putLong("lastSync", System.currentTimeMillis() + 86400000L).commit();
		File suLog = startKioskWithTimeSync();

		long now = System.currentTimeMillis();
		assertTrue(Math.abs(ShadowSystem.currentTimeMillis() - now) < 60000);
		assertTrue(Math.abs(app.getSharedPreferences("SiteRemote", 0).getLong("lastSync", 0) - now) < 60000);
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("chmod 666 /dev/alarm"));
	}

	@Test
	public void theKioskStartsWhenTheTimeServiceAnswersAValueThatIsNoTime() throws Exception {
		File suLog = startKioskWithTimeSync("Thu, 17 Dec 2026 07:43:32 GMT");

		// No time and no earlier sync: the clock is left alone.
		assertFalse(suLog.exists() && new String(Files.readAllBytes(suLog.toPath())).contains("/dev/alarm"));
	}

	@Test
	public void theKioskStartsWhenTheTimeServiceNeverAnswers() throws Exception {
		prepareTimeSync();
		// The service's port takes the connection and says nothing.
		try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
			host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
			LanraRiaActivity kiosk = host.startHome();

			assertTrue(host.runUntil(() -> KioskHost.page(kiosk) != null, 240000));
		}
	}

	/**
	 * The device set up to sync its time at start; returns the stand-in su's log of the start.
	 */
	private File prepareTimeSync() throws Exception {
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();
		prepare("<System><StartupTasks><TimeSync>true</TimeSync></StartupTasks></System>");
		// Robolectric's clock setting and the retries' waits move its uptime too, which runs every
		// timer of the start at once; the setup dialogs with their one-minute timers are off on
		// this device.
		app.getSharedPreferences("com.lanraria.autostart.displayoptions", 0).edit().putBoolean("showOnStartup", false).commit();
		app.getSharedPreferences("com.lanraria.checklist.displayoptions", 0).edit().putBoolean("showOnStartup", false).commit();
		return suLog;
	}

	/**
	 * The kiosk started with the time sync on, against the time service's stand-in on the port
	 * the code fixes (the https default), its certificate trusted by the default SSL context while
	 * the kiosk starts. A value given is answered in place of the time. Returns the stand-in su's
	 * log of the start.
	 */
	private File startKioskWithTimeSync(String... value) throws Exception {
		File suLog = prepareTimeSync();
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/servers/time_server.py", "443"));
		command.addAll(Arrays.asList(value));
		Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		SSLContext systemDefault = SSLContext.getDefault();
		try {
			String certificate = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("time-server", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certificate)));
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			SSLContext.setDefault(context);

			startKiosk();
		} finally {
			SSLContext.setDefault(systemDefault);
			server.destroy();
			server.waitFor();
		}
		return suLog;
	}

	@Test
	public void onLollipopTheKioskAsksTheNativeHelperWhetherTheCpuHasNeon() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			startKiosk();
			WebViewVersionChecker checker = RoboGuice.getInjector(app).getInstance(WebViewVersionChecker.class);

			// The device reports an ARM ABI; the native check reads this machine's CPU.
			assertEquals(System.getProperty("os.arch").matches("aarch64|arm.*"), checker.isArmNeonSupported());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
