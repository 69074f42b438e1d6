package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.auth.PasswordHasher;
import com.lanraria.deinstall.DeinstallActivity;
import com.lanraria.events.EventBuses;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.util.ScreenshotManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystemClock;

import roboguice.RoboGuice;

/**
 * What reaches the running kiosk screen: command intents and broadcasts, HOME, VIEW, page calls,
 * maintenance mode and screenshot requests; quit, restart and deinstall.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskCommandsTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;
	LanraRiaActivity kiosk;
	WebView page;

	@After
	public void tearDown() throws Exception {
		EventBuses.unregister(seen);
		if (host != null)
			host.shutDown();
	}

	/**
	 * What the kiosk tells its pages, as they get it from the bus.
	 */
	public static class Seen {
		final List<String> events = new ArrayList<String>();

		@Subscribe
		public void onHome(HomeEvent event) {
			events.add("home");
		}

		@Subscribe
		public void onQuit(QuitEvent event) {
			events.add(event.isEscape() ? "escape" : "quit");
		}

		@Subscribe
		public void onCommand(LanraRiaCommand command) {
			events.add(command.getCommand() + " " + command.getArgs());
		}

		@Subscribe
		public void onMaintenance(SystemEvent event) {
			if (event.getType().name().startsWith("MaintenanceMode"))
				events.add(event.getType().name());
		}
	}

	final Seen seen = new Seen();

	/**
	 * settings.skcfg: the defaults with the given pairs of text replaced.
	 */
	static void writeSettings(Context context, String... replacements) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/main/assets/default.skcfg")), "UTF-8");
		for (int i = 0; i < replacements.length; i += 2)
			xml = xml.replace(replacements[i], replacements[i + 1]);
		Files.write(new File(context.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath(), xml.getBytes("UTF-8"));
	}

	static String passwordSetting(String password) throws Exception {
		return "<Password>" + new PasswordHasher(null).hash(password).trim() + "</Password>";
	}

	private void startKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		kiosk = host.startHome();
		page = KioskHost.page(kiosk);
	}

	private static Intent command(String password, String command) {
		return new Intent("com.lanraRia.intent.action.COMMAND").putExtra("password", password).putExtra("command", command);
	}

	@Test
	public void commandsRunWithTheConfiguredPasswordOnlyAndReachThePage() throws Exception {
		writeSettings(app, "<Password></Password>", passwordSetting("secret"));
		startKiosk();
		host.callFromPage(page, "{\"id\":1,\"method\":\"lanraRia.registerCommandListener\",\"params\":[41,\"lanraRia.log\"]}");
		File logFile = new File(app.getDir("logs", Context.MODE_PRIVATE),
				"lanraria-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt");

		app.sendBroadcast(command("guess", "lanraRia.log").putExtra("message", "wrong password"));
		app.sendBroadcast(command("secret", "lanraRia.log").putExtra("message", "right password").putExtra("p0", "a").putExtra("p1", "b"));
		host.runUntil(() -> logFile.exists() && new String(Files.readAllBytes(logFile.toPath())).contains("right password"), 5000);
		host.startActivity(command("secret", "lanraRia.changePassword").putExtra("newPassword", "other"));

		String log = new String(Files.readAllBytes(logFile.toPath()));
		assertTrue(log.contains("right password"));
		assertFalse(log.contains("wrong password"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("[41,\"lanraRia.log\",[\"a\",\"b\"]]"));
		String settings = new String(Files.readAllBytes(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath()));
		String hash = settings.replaceAll("(?s).*<Password>(.*)</Password>.*", "$1");
		assertTrue(new PasswordHasher(null).verify(hash, "other"));
	}

	@Test
	public void fiveHomePressesWithinThreeSecondsEscapeAndLinksAreNavigatedTo() throws Exception {
		startKiosk();
		EventBuses.register(seen);
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

		for (int i = 0; i < 5; i++)
			host.startActivity(home);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
		app.sendBroadcast(new Intent("com.lanraRia.intent.action.HOME"));
		host.runUntil(() -> seen.events.size() >= 8, 2000);

		assertEquals(Arrays.asList("home", "home", "home", "home", "escape",
				"lanraRia.apps.browser.navigate [https://example.org/]", "lanraRia.apps.fullscreen.navigate [https://example.org/]",
				"lanraRia.apps.singleAppLauncher.home []"), seen.events);
	}

	@Test
	public void maintenanceModeSwitchedByAPageIsRelayedByTheKioskScreen() throws Exception {
		startKiosk();
		EventBuses.register(seen);

		host.callFromPage(page, "{\"id\":1,\"method\":\"maintenance.changeMode\",\"params\":[true]}");
		host.callFromPage(page, "{\"id\":2,\"method\":\"maintenance.changeMode\",\"params\":[false]}");

		assertEquals(Arrays.asList("MaintenanceModeStarted", "MaintenanceModeStopped"), seen.events);
	}

	@Test
	public void aScreenshotRequestIsAnsweredWithTheKioskWindowInBothSizes() throws Exception {
		startKiosk();
		ScreenshotManager screenshots = RoboGuice.getInjector(app).getInstance(ScreenshotManager.class);
		ScreenshotManager.ScreenshotRequest request = screenshots.new ScreenshotRequest();
		request.Format = "png";
		request.Quality = "high";
		request.Width = request.Height = 200;
		request.Width2 = request.Height2 = 50;
		List<ScreenshotManager.ScreenshotInfo> shots = new ArrayList<ScreenshotManager.ScreenshotInfo>();

		screenshots.requestScreenshot(request, shots::add);
		host.runUntil(() -> !shots.isEmpty(), 5000);
		screenshots.unsubscribe();

		ScreenshotManager.ScreenshotData data = shots.get(0).Data[0];
		assertEquals("PNG", shots.get(0).Format);
		assertEquals(kiosk.getWindow().getDecorView().getWidth(), data.OriginalWidth);
		Bitmap big = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(data.Big, Base64.DEFAULT)));
		Bitmap small = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(data.Small, Base64.DEFAULT)));
		assertEquals(200, Math.max(big.getWidth(), big.getHeight()));
		assertEquals(50, Math.max(small.getWidth(), small.getHeight()));
	}

	/**
	 * A kiosk with the private data of a session: cookies, the clipboard, a queued download, a
	 * downloaded file and HTTP credentials. Two URLs keep their cookies: one has two, one none.
	 */
	private long startSession(boolean wipe) throws Exception {
		writeSettings(app, "<Password></Password>", passwordSetting("secret"),
				"<DeletePrivateData enabled=\"false\">", "<DeletePrivateData enabled=\"" + wipe + "\">",
				"<DeleteCookies>false", "<DeleteCookies>true",
				"<PersistentCookies>\n      <URLs>\n        <Values></Values>",
				"<PersistentCookies>\n      <URLs>\n        <Values><Entry>https://kept.example/</Entry><Entry>https://none.example/</Entry></Values>");
		startKiosk();
		long queued = RoboGuice.getInjector(app).getInstance(DownloadQueue.class).enqueue(new DownloadManager.Request(Uri.parse("https://shop.example/big.iso")));
		CookieManager.getInstance().setCookie("https://kept.example/", "a=1");
		CookieManager.getInstance().setCookie("https://kept.example/", "c=3");
		CookieManager.getInstance().setCookie("https://shop.example/", "b=2");
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "copied"));
		File download = new File(Environment.getExternalStorageDirectory(), "LanraRia/downloads/file.pdf");
		download.getParentFile().mkdirs();
		download.createNewFile();
		RoboGuice.getInjector(app).getInstance(HttpAuthStore.class).saveCredentials("intranet.example", "staff", "user", "pass");
		return queued;
	}

	@Test
	public void quitClosesTheKioskAndHandsHomeBackKeepingTheSessionWithoutTheWipe() throws Exception {
		startSession(false);

		host.startActivity(command("secret", "lanraRia.quit"));
		host.runUntil(() -> kiosk.isFinishing(), 5000);

		assertTrue(kiosk.isFinishing());
		// The home screen is launched as an activity in 5 s.
		ShadowPendingIntent relaunch = nextAlarm();
		assertTrue(relaunch.isActivity());
		assertTrue(relaunch.getSavedIntent().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LanraRiaActivity.class)));
		assertEquals("b=2", CookieManager.getInstance().getCookie("https://shop.example/"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LanraRia/downloads/file.pdf").exists());
	}

	@Test
	public void theWipeByCommandWithItsDefaultFlagsAndAtQuitClearsThePrivateDataButThePersistentCookies() throws Exception {
		long queued = startSession(true);
		HttpAuthStore credentials = RoboGuice.getInjector(app).getInstance(HttpAuthStore.class);

		host.startActivity(command("secret", "lanraRia.clearPrivateData"));
		host.runUntil(() -> credentials.getCredentials("intranet.example", "staff") == null, 10000);

		assertEquals("a=1; c=3", CookieManager.getInstance().getCookie("https://kept.example/"));
		assertNull(CookieManager.getInstance().getCookie("https://shop.example/"));
		assertEquals("", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertNull(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(queued));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "LanraRia/downloads/file.pdf").exists());
		assertNull(credentials.getCredentials("intranet.example", "staff"));

		host.callFromPage(page, "{\"id\":1,\"method\":\"lanraRia.quit\",\"params\":[]}");
		host.runUntil(() -> kiosk.isFinishing(), 5000);

		assertTrue(kiosk.isFinishing());
		assertEquals("a=1; c=3", CookieManager.getInstance().getCookie("https://kept.example/"));
	}

	private ShadowPendingIntent nextAlarm() {
		return shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation);
	}

	@Test
	public void restartFromThePageRelaunchesTheKioskWhichStaysTheHomeScreen() throws Exception {
		startKiosk();

		host.callFromPage(page, "{\"id\":1,\"method\":\"lanraRia.restart\",\"params\":[]}");
		host.runUntil(() -> kiosk.isFinishing(), 5000);

		assertEquals(new ComponentName(app, LanraRiaActivity.class), nextAlarm().getSavedIntent().getComponent());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LanraRiaActivity.class)));
	}

	@Test
	public void deinstallFromThePageDeletesTheCardDataAndAsksToRemoveThePackage() throws Exception {
		startKiosk();
		File cardData = new File(Environment.getExternalStorageDirectory(), "LanraRia/icons");
		cardData.mkdirs();

		host.callFromPage(page, "{\"id\":1,\"method\":\"lanraRia.deinstall\",\"params\":[true]}");
		host.runUntil(() -> kiosk.isFinishing(), 5000);
		Intent deinstall = nextAlarm().getSavedIntent();
		assertEquals(DeinstallActivity.class.getName(), deinstall.getComponent().getClassName());
		host.startActivity(deinstall);

		assertFalse(cardData.getParentFile().exists());
		Intent delete = nextAlarm().getSavedIntent();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + app.getPackageName(), delete.getDataString());
	}
}
