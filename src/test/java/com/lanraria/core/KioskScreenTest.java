package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.auth.PasswordHasher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class KioskScreenTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
	}

	/**
	 * The device is set up before; what the test prepares must be in place before the app starts.
	 */
	private LanraRiaActivity startKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		final LanraRiaActivity kiosk = (LanraRiaActivity) host.startActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		host.runUntil(() -> kiosk.findViewById(R.id.app_root) != null || kiosk.findViewById(R.id.unlock) != null, 20000);
		return kiosk;
	}

	@Test
	public void kioskShowsTheRootAppAndAnswersItsPage() throws Exception {
		final LanraRiaActivity kiosk = startKiosk();
		host.runUntil(() -> KioskHost.page(kiosk) != null, 10000);
		WebView page = KioskHost.page(kiosk);
		assertEquals("file:///android_asset/apps/launcher/index.html", shadowOf(page).getLastLoadedUrl());

		JSONObject ready = new JSONObject(host.callFromPage(page, "{\"id\":1,\"method\":\"apps.current.ready\",\"params\":[]}"));

		assertEquals(1, ready.getInt("id"));
		assertEquals(View.GONE, kiosk.findViewById(R.id.loading_overlay).getVisibility());
		assertTrue(RoboGuice.getInjector(app).getInstance(StartCounter.class).isStarted());
	}

	@Test
	public void pageCallsReachModulesByTheirNamesAndReportFailures() throws Exception {
		final LanraRiaActivity kiosk = startKiosk();
		host.runUntil(() -> KioskHost.page(kiosk) != null, 10000);
		WebView page = KioskHost.page(kiosk);

		String hash = new JSONObject(host.callFromPage(page, "{\"id\":2,\"method\":\"crypto.hashPassword\",\"params\":[\"secret\"]}")).getString("result");
		String right = host.callFromPage(page, "{\"id\":3,\"method\":\"crypto.verifyPasswordHash\",\"params\":[" + JSONObject.quote(hash) + ",\"secret\"]}");
		String wrong = host.callFromPage(page, "{\"id\":4,\"method\":\"crypto.verifyPasswordHash\",\"params\":[" + JSONObject.quote(hash) + ",\"guess\"]}");
		String unknown = host.callFromPage(page, "{\"id\":5,\"method\":\"crypto.noSuchCall\",\"params\":[]}");

		assertTrue(new JSONObject(right).getBoolean("result"));
		assertEquals(false, new JSONObject(wrong).getBoolean("result"));
		assertEquals("ex: class java.lang.IllegalArgumentException", new JSONObject(unknown).getString("error"));
	}

	@Test
	public void aStartLoopShowsTheEmergencyScreenWhichTheEscapeGestureAndThePasswordUnlock() throws Exception {
		KioskCommandsTest.writeSettings(app, "<Password></Password>", KioskCommandsTest.passwordSetting("secret"));
		StartCounter counter = RoboGuice.getInjector(app).getInstance(StartCounter.class);
		for (int i = 0; i < 5; i++)
			counter.recordStart();

		LanraRiaActivity kiosk = startKiosk();

		View unlock = kiosk.findViewById(R.id.unlock);
		assertTrue(((TextView) kiosk.findViewById(R.id.text)).getText().toString().contains("start properly"));
		assertEquals(View.GONE, unlock.getVisibility());
		KioskHost.touchFourCorners(kiosk);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		((EditText) kiosk.findViewById(R.id.current_password)).setText("guess");
		kiosk.findViewById(R.id.unlock_btn).performClick();
		assertEquals(View.GONE, unlock.getVisibility());

		KioskHost.touchFourCorners(kiosk);
		((EditText) kiosk.findViewById(R.id.current_password)).setText("secret");
		kiosk.findViewById(R.id.unlock_btn).performClick();
		host.runUntil(() -> kiosk.isFinishing(), 5000);

		assertTrue(kiosk.isFinishing());
		assertFalse(counter.isStartLoop());
		// The kiosk comes back as the home screen in 5 s.
		Intent relaunch = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		assertTrue(relaunch.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void settingsThatDoNotLoadShowTheEmergencyScreen() throws Exception {
		File settings = new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg");
		FileOutputStream out = new FileOutputStream(settings);
		out.write("<LanraRiaConfiguration><Security>".getBytes());
		out.close();

		LanraRiaActivity kiosk = startKiosk();

		assertNotNull(kiosk.findViewById(R.id.unlock));
		assertTrue(((TextView) kiosk.findViewById(R.id.text)).getText().toString().contains("configuration"));
	}

	@Test
	public void autoConfigSetsThePasswordOnceAndSkipsLinesWithoutAValue() throws Exception {
		File autoConfig = new File(app.getFilesDir(), "auto-config.ini");
		Files.write(autoConfig.toPath(), "\n[kiosk]\npassword=se=cret\n".getBytes());

		LanraRiaActivity kiosk = startKiosk();

		assertNotNull(kiosk.findViewById(R.id.app_root));
		assertFalse(autoConfig.exists());
		String settings = new String(Files.readAllBytes(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg").toPath()));
		assertTrue(new PasswordHasher(null).verify(settings.replaceAll("(?s).*<Password>(.*)</Password>.*", "$1"), "se=cret"));
	}

	@Test
	public void kioskLocksTheDeviceAndThenShowsTheAutostartDialogAndTheChecklist() throws Exception {
		KioskCommandsTest.writeSettings(app, "<DeactivateStatusBar>false", "<DeactivateStatusBar>true");
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		ComponentName admin = new ComponentName(app, DeviceAdmin.Receiver.class);
		DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		policyManager.setLockTaskPackages(admin, new String[] { app.getPackageName() });
		List<String> dialogs = new ArrayList<String>();

		LanraRiaActivity kiosk = (LanraRiaActivity) host.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		host.runUntil(() -> {
			dialogs.clear();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				KioskHost.collectTexts(dialog.getWindow().getDecorView(), dialogs);
			return dialogs.contains("Kiosk checklist") && suLog.exists();
		}, 20000);

		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("service call activity 42 s16 com.android.systemui"));
		assertTrue(shadowOf(kiosk).isLockTask());
		assertTrue(policyManager.isApplicationHidden(admin, "com.android.settings"));
		assertTrue(((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction("guest"));
		int autostart = dialogs.indexOf("The kiosk starts automatically");
		assertTrue(autostart >= 0 && autostart < dialogs.indexOf("Kiosk checklist"));
	}
}
