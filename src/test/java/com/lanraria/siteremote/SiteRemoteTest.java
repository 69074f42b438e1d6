package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.events.EventBuses;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.Subscribe;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.CtS;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import roboguice.RoboGuice;

/**
 * A page of the kiosk registers the device with the SiteRemote stand-in; the service then
 * connects and runs the jobs queued on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteRemoteTest extends SiteRemoteKiosk {
	int callbacks = 100;

	/**
	 * Makes the page's call with a callback as its last parameter and returns the callback's
	 * parameters.
	 */
	private JSONArray callWithCallback(String method, Object... params) throws Exception {
		final int handle = ++callbacks;
		JSONArray array = new JSONArray();
		for (Object param : params)
			array.put(param);
		array.put(handle);
		host.callFromPage(page, new JSONObject().put("id", handle).put("method", method).put("params", array).toString());
		return awaitCallback(handle);
	}

	/**
	 * @return the parameters of the page's callback with the handle
	 */
	private JSONArray awaitCallback(int handle) throws Exception {
		final String prefix = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [" + handle;
		assertTrue("callback " + handle, host.runUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith(prefix), 30000));
		String url = shadowOf(page).getLastLoadedUrl();
		return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(");")));
	}

	private JSONObject connectionInfo(String password) throws Exception {
		return new JSONObject().put("server", server.domain).put("port", server.port).put("userName", "admin").put("password", password);
	}

	/**
	 * @return the guid the stand-in gave
	 */
	private String register() throws Exception {
		JSONObject registrationInfo = new JSONObject().put("displayName", "Kiosk 1").put("city", "Lanra");
		JSONArray refused = callWithCallback("siteRemote.registration.register", connectionInfo("guess"), registrationInfo, true);
		assertFalse(refused.isNull(1));
		assertFalse(app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid"));

		JSONArray registered = callWithCallback("siteRemote.registration.register", connectionInfo("secret"), registrationInfo, true);
		assertTrue(registered.isNull(1));
		return registered.getString(3);
	}

	private JSONArray runJob(final String jobIdx, String name, JSONObject arguments) throws Exception {
		server.queueJob(jobIdx, name, arguments);
		assertTrue(name + " job reported", host.runUntil(() -> server.jobResult(jobIdx) != null, 30000));
		return server.jobResult(jobIdx);
	}

	@Test
	public void aPageRegistersTheDeviceWhichRunsJobsUntilItIsUnregistered() throws Exception {
		startKiosk();
		String guid = register();
		assertEquals(guid, app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("guid", null));
		assertTrue(new File(server.dir, "machines/" + guid + ".json").exists());

		File folder = new File(app.getFilesDir(), "made-by-job");
		JSONArray result = runJob("1", "FileAction", new JSONObject().put("action", "md").put("destpath", folder.getPath()));
		assertEquals(0, result.getInt(2));
		assertEquals("Completed", result.getString(4));
		assertTrue(folder.isDirectory());
		JSONArray missing = runJob("2", "FileAction", new JSONObject().put("action", "mv").put("path", new File(folder, "none.txt").getPath()).put("destpath", folder.getPath()));
		assertEquals(13, missing.getInt(2));

		JSONObject stored = new JSONObject().put("server", server.domain).put("port", server.port).put("userName", "admin").put("password", "secret")
				.put("guid", guid).put("token", app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("token", null));
		JSONArray unregistered = callWithCallback("siteRemote.registration.unregister", stored);
		assertTrue(unregistered.isNull(1));
		assertFalse(app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid"));
		assertFalse(new File(server.dir, "machines/" + guid + ".json").exists());
	}

	@Test
	public void fileJobsDownloadAFileAndMakeItTheConfiguration() throws Exception {
		startKiosk();
		register();
		String settings = new String(Files.readAllBytes(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath()), StandardCharsets.UTF_8);
		String changed = settings.replace("<MaxPingAgeInMinutes>60<", "<MaxPingAgeInMinutes>45<");
		Files.write(new File(server.dir, "files/new.skcfg").toPath(), changed.getBytes(StandardCharsets.UTF_8));

		JSONArray downloaded = runJob("1", "FileDownload", new JSONObject().put("filename", "new.skcfg").put("location", app.getFilesDir().getPath()));
		JSONArray changedConfig = runJob("2", "ChangeConfig", new JSONObject().put("path", new File(app.getFilesDir(), "new.skcfg").getPath()).put("configmethod", "replace"));

		assertEquals(0, downloaded.getInt(2));
		assertEquals(0, changedConfig.getInt(2));
		assertEquals(changed, new String(Files.readAllBytes(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The platform's geocoder service: every place is in Lanra.
	 */
	@Implements(Geocoder.class)
	public static class LanraGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			address.setLocality("Lanra");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = LanraGeocoder.class)
	public void reportJobsSendTheLogBufferAndInventoryWithTheLocation() throws Exception {
		File config = new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg");
		String defaults = new String(Files.readAllBytes(new File("src/main/assets/default.skcfg").toPath()), StandardCharsets.UTF_8);
		Files.write(config.toPath(), defaults.replace("<UpdateLastPosition>false<", "<UpdateLastPosition>true<")
				.replace("<Logging>false<", "<Logging>true<").getBytes(StandardCharsets.UTF_8));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startKiosk();
		register();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.5);
		location.setLongitude(8.25);
		host.runUntil(() -> { shadowOf(locations).simulateLocation(location); return false; }, 2000);

		JSONArray inventory = runJob("1", "WMIQuery", new JSONObject().put("query", "SELECT Manufacturer,Version FROM Win32_BIOS"));
		JSONArray log = runJob("2", "LogFile", new JSONObject().put("max-buffer-size", "1000").put("max-messages", "30"));
		JSONArray unknownJob = runJob("3", "JobResult", new JSONObject().put("job-idx", "1"));

		assertEquals(0, inventory.getInt(2));
		JSONObject bios = server.calls("sendWmiData").get(0).getJSONObject(0);
		assertEquals("Win32_BIOS", bios.getString("name"));
		assertEquals("1", bios.getString("jobIdx"));
		assertEquals(0, log.getInt(2));
		assertTrue(server.calls("sendLog").get(0).getJSONArray(0).toString().contains("Geolocation: Latitude=47.5"));
		assertEquals(3, unknownJob.getInt(2));
		JSONObject sentLocation = server.calls("sendGeoLocation").get(0).getJSONObject(0);
		assertEquals(47.5, sentLocation.getDouble("latitude"), 0);
		assertEquals("Lanra ", sentLocation.getString("city"));
	}

	@Test
	public void anApplicationJobRestartsTheKiosk() throws Exception {
		startKiosk();
		register();
		JSONArray restarted = runJob("1", "Application", new JSONObject().put("appname", "LanraRia").put("cmdtype", "1"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		host.runUntil(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty(), 3000);
		// the kiosk's own exit follows in seconds; the test ends its executor before
		host.shutDown();

		assertEquals(0, restarted.getInt(2));
		Intent launch = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals(LanraRiaActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void aWindowsJobRebootsThroughTheRootShell() throws Exception {
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();
		startKiosk();
		register();

		JSONArray rebooted = runJob("1", "Windows", new JSONObject().put("cmdtype", "1"));

		assertEquals(0, rebooted.getInt(2));
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("reboot now"));
	}

	@Test
	public void aVncRequestStartsTheVncServerThroughTheRootShell() throws Exception {
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();
		SqLiteBlackboardManager blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
		blackboard.Set("StC.MachineInfo.Id", 42);
		blackboard.Set("StC.VNC.Repeater.ServerPort", 5500);
		blackboard.Close();
		startKiosk();
		register();
		int sessionStarted = ++callbacks;
		host.callFromPage(page, "{\"id\":1,\"method\":\"siteRemote.vnc.registerSessionStartedListener\",\"params\":[" + sessionStarted + "]}");

		server.request("vnc.json", "startVncSession");
		assertTrue(host.runUntil(() -> server.answer("vnc.json").exists(), 30000));
		awaitCallback(sessionStarted);
		assertTrue(host.runUntil(() -> suLog.exists() && new String(Files.readAllBytes(suLog.toPath())).contains("-i ID:42 -R localhost:5500"), 10000));
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("chmod 0755 " + new File(app.getFilesDir(), "androidvncserver").getPath()));
	}

	@Test
	public void aWebDavDownloadJobFetchesFilesFromTheTeamRootWithDigestAuthorization() throws Exception {
		startKiosk();
		register();
		File share = new File(server.dir, "team/share");
		share.mkdirs();
		Files.write(new File(share, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(share, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		int port = serveFiles(share.getParentFile(), "team:pass", "digest");
		String board = "";
		for (String[] value : new String[][] { { "HttpTeamRootUrl", "http://127.0.0.1:" + port + "/" }, { "UserName", "team" }, { "Password", "pass" } })
			board += new JSONObject().put("Key", "WebDav." + value[0]).put("Type", String.class.getName()).put("Value", value[1]) + "\n";
		Files.write(new File(server.dir, "blackboard/StC.jsonl").toPath(), board.getBytes(StandardCharsets.UTF_8));
		runJob("1", "SynchronizeBlackboard", new JSONObject());

		File target = new File(app.getFilesDir(), "from-team");
		server.queueJob("2", "WebDavDownload", new JSONObject().put("location", target.getPath()).put("filenames", "a.txt;b.txt")
				.put("basesourcefolder", "share").put("ignoretimewindow", "true"));
		assertTrue(host.runUntil(() -> server.calls("sendJobResult").toString().contains("[\"2\",0,0,0,\"Completed\""), 30000));

		assertEquals("first", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("second", new String(Files.readAllBytes(new File(target, "b.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(new File(server.dir, "httpfiles.log").toPath())).contains("GET /share/a.txt 401"));
	}

	@Test
	public void aScriptJobRunsInThePageWhichReportsItsEnd() throws Exception {
		startKiosk();
		register();
		int start = ++callbacks;
		host.callFromPage(page, "{\"id\":1,\"method\":\"siteRemote.scriptJob.setOnAddedCallback\",\"params\":[" + start + "," + ++callbacks + "]}");

		server.queueJob("1", "Script", new JSONObject().put("script", "document.title = 'done'"));
		JSONArray script = awaitCallback(start);
		host.callFromPage(page, new JSONObject().put("id", 2).put("method", "siteRemote.scriptJob.finish").put("params", new JSONArray().put(script.get(1)).put(0).put("")).toString());
		assertTrue(host.runUntil(() -> server.jobResult("1") != null, 30000));

		assertEquals("document.title = 'done'", script.getString(2));
		assertEquals(0, server.jobResult("1").getInt(2));
	}

	@Test
	public void anAutoRegistrationFileRegistersTheDeviceAndThenReplacesTheRegistration() throws Exception {
		startKiosk();
		String password = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "LanraRia/autoregistration.config");
		file.getParentFile().mkdirs();
		String registration = "<registration xmlns='urn:schemas-lanraria-com:configuration'><server>" + server.domain + "</server><port>" + server.port
				+ "</port><user-name>admin</user-name><password>" + password + "</password><display-name>Kiosk 2</display-name>";
		// an unregistered kiosk
		Files.write(file.toPath(), (registration + "</registration>").getBytes(StandardCharsets.UTF_8));
		assertTrue(host.runUntil(() -> !file.exists(), 30000));
		String oldGuid = app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("guid", null);
		assertTrue(new File(server.dir, "machines/" + oldGuid + ".json").exists());

		Files.write(file.toPath(), (registration + "<old-user-name>admin</old-user-name><old-password>" + password + "</old-password></registration>")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(host.runUntil(() -> !file.exists(), 30000));
		String guid = app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("guid", null);
		assertFalse(new File(server.dir, "machines/" + oldGuid + ".json").exists());
		assertTrue(new File(server.dir, "machines/" + guid + ".json").exists());
		assertEquals(0, runJob("1", "JobResult", new JSONObject()).getInt(2));
	}

	@Test
	public void aJobThatNeedsTheMaintenanceScreenSwitchesItOnUntilASessionWithoutSuchJobs() throws Exception {
		startKiosk();
		register();
		int modeChanged = ++callbacks;
		host.callFromPage(page, "{\"id\":1,\"method\":\"maintenance.registerModeChangedListener\",\"params\":[" + modeChanged + "]}");

		// the job loop pings when a session ends
		final MaintenanceManager maintenance = RoboGuice.getInjector(app).getInstance(MaintenanceManager.class);
		final List<SiteRemotePing> sessionsEndedInMaintenance = new CopyOnWriteArrayList<SiteRemotePing>();
		Object pings = new Object() {
			@Subscribe
			public void ping(SiteRemotePing ping) {
				if (maintenance.isMaintenanceActive())
					sessionsEndedInMaintenance.add(ping);
			}
		};
		EventBuses.register(pings);

		runJob("1", "JobResult", new JSONObject().put("MaintenanceScreenRequired", "true"));
		assertTrue(awaitCallback(modeChanged).getBoolean(1));
		assertTrue(host.runUntil(() -> !sessionsEndedInMaintenance.isEmpty(), 10000));
		runJob("2", "JobResult", new JSONObject());
		boolean off = host.runUntil(() -> shadowOf(page).getLastLoadedUrl().contains("[" + modeChanged + ",false]"), 10000);
		EventBuses.unregister(pings);

		assertTrue(off);
	}

	@Test
	public void theLogCommandSendsTheDeviceLogFromTheChosenLevelUntilItIsCompleted() throws Exception {
		startKiosk();
		String guid = register();
		File chat = new File(server.dir, "chat/" + guid + "@" + server.domain + ".txt");
		server.command("execute", "log", "execute", new JSONObject());
		assertTrue(host.runUntil(() -> server.answer("execute").exists(), 30000));
		server.command("next", "log", "next", new JSONObject().put("logLevel", "W"));
		assertTrue(host.runUntil(() -> chat.exists() && new String(Files.readAllBytes(chat.toPath())).contains("W/SK-SiteRemote Client: Registration connect failed"), 30000));
		android.util.Log.e("SiteRemoteTest", "while running");
		assertTrue(host.runUntil(() -> new String(Files.readAllBytes(chat.toPath())).contains("E/SiteRemoteTest: while running"), 10000));
		server.command("complete", "log", "complete", new JSONObject());
		assertTrue(host.runUntil(() -> server.answer("complete").exists(), 30000));
		android.util.Log.e("SiteRemoteTest", "after completion");
		host.runUntil(() -> false, 1000);

		assertTrue(new String(Files.readAllBytes(server.answer("execute").toPath())).contains("var=\"logLevel\""));
		String lines = new String(Files.readAllBytes(chat.toPath()));
		assertFalse(lines.contains("I/SK-WatchDog"));
		assertFalse(lines.contains("after completion"));
		assertTrue(new String(Files.readAllBytes(server.answer("complete").toPath())).contains("status=\"completed\""));
	}

	/**
	 * The device is registered already when the kiosk starts.
	 */
	private void registerBeforeTheKiosk() throws Exception {
		ConnectionInfo connection = new ConnectionInfo();
		connection.server = server.domain;
		connection.port = server.port;
		connection.userName = "admin";
		connection.password = "secret";
		RegistrationInfo machine = new RegistrationInfo();
		machine.displayName = "Kiosk 1";
		CountDownLatch registered = new CountDownLatch(1);
		RoboGuice.getInjector(app).getInstance(Registration.class).register(connection, machine, Registration.AddMachineBehaviour.AddMachine,
				(error, token, guid) -> registered.countDown());
		assertTrue(registered.await(30, TimeUnit.SECONDS));
	}

	private LanraRiaActivity startRegisteredKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		// as the setup does for a registered device
		app.startService(new Intent(app, SiteRemoteService.class));
		host.runUntil(() -> true, 1000);
		return (LanraRiaActivity) host.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void aRegisteredKioskWaitsForTheServiceWhichPublishesTheConfiguration() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		registerBeforeTheKiosk();
		final LanraRiaActivity kiosk = startRegisteredKiosk();
		assertTrue(host.runUntil(() -> KioskHost.page(kiosk) != null, 20000));
		host.shutDown();

		SqLiteBlackboardManager blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
		String published = blackboard.GetNValue(CtS.GetContentKey("CtS.SiteRemote.Config.Files.", "LanraRia Android"));
		blackboard.Close();
		assertTrue(published.contains("<MaxPingAgeInMinutes>60</MaxPingAgeInMinutes>"));
	}

	@Test
	public void aServiceThatCannotReachTheServerAtItsStartConnectsLater() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		registerBeforeTheKiosk();
		SharedPreferences stored = app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		int closedPort;
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		// the network is down when the service starts
		stored.edit().putInt("port", closedPort).commit();
		startRegisteredKiosk();
		host.runUntil(() -> false, 3000);

		stored.edit().putInt("port", server.port).commit();
		server.queueJob("1", "JobResult", new JSONObject());
		assertTrue(host.runUntil(() -> server.jobResult("1") != null, 60000));
	}

	@Test
	public void aStoredWebDavDownloadResumesItsFileAfterARestart() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		registerBeforeTheKiosk();
		File share = new File(server.dir, "team/share");
		share.mkdirs();
		Files.write(new File(share, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		int port = serveFiles(share.getParentFile(), "team:pass");
		SqLiteBlackboardManager blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
		blackboard.Set("StC.WebDav.HttpTeamRootUrl", "http://127.0.0.1:" + port + "/");
		blackboard.Set("StC.WebDav.UserName", "team");
		blackboard.Set("StC.WebDav.Password", "pass");
		blackboard.Close();
		// the download was stopped after three bytes of the first file
		File target = new File(app.getFilesDir(), "from-team");
		target.mkdirs();
		Files.write(new File(target, "a.txt").toPath(), "fir".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app.getFilesDir(), "SiteRemoteJobs.xml").toPath(), ("<ResumableJobs><Job Idx='7' Name='WebDavDownload' State='Running' Progress='0'><Arguments>"
				+ "<Argument Name='location' Value='" + target.getPath() + "'/><Argument Name='filenames' Value='a.txt'/><Argument Name='basesourcefolder' Value='share'/>"
				+ "<Argument Name='ignoretimewindow' Value='true'/><Argument Name='downloadedfileindex' Value='0'/></Arguments></Job></ResumableJobs>").getBytes(StandardCharsets.UTF_8));

		startRegisteredKiosk();

		assertTrue(host.runUntil(() -> server.calls("sendJobResult").toString().contains("[\"7\",0,0,0,\"Completed\""), 30000));
		assertEquals("first", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(new File(server.dir, "httpfiles.log").toPath())).contains("GET /share/a.txt 206"));
	}
}
