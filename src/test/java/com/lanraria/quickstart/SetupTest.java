package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.lanraria.KioskHost;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LicenseCheckActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	final Application app = RuntimeEnvironment.getApplication();
	final PrintStream quiet = new PrintStream(new ByteArrayOutputStream());
	KioskHost host;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
	}

	@Test
	public void launcherWalksTheSetupToTheKioskScreen() throws Exception {
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();
		host = new KioskHost(quiet, KioskHost.AGREES);

		host.launch();

		assertNotNull(host.runUntilTop(LanraRiaActivity.class, 60000));
		assertTrue(LicenseChecker.isLicenseAccepted(app));
		assertTrue(new DeviceAdmin(app).isAdminActive());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LanraRiaActivity.class)));
		// The root probe ran through the shell service as root, on the stand-in su.
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("ls /data/"));
	}

	@Test
	public void decliningTheLicenseAbortsTheSetup() throws Exception {
		host = new KioskHost(quiet, new KioskHost.User() {
			@Override
			public Integer answer(Activity activity, android.app.Dialog dialog) {
				return activity instanceof LicenseCheckActivity ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
			}
		});
		final Activity quickstart = host.launch();

		host.runUntil(() -> quickstart.isFinishing(), 20000);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(quickstart).getResultCode());
		assertFalse(LicenseChecker.isLicenseAccepted(app));
		assertNull(host.top());
	}

	@Test
	public void escapeGestureAsksForThePasswordAndAVerifiedPasswordEndsTheSetup() throws Exception {
		host = new KioskHost(quiet, KioskHost.AGREES);
		QuickstartActivity quickstart = Robolectric.buildActivity(QuickstartActivity.class).setup().get();

		KioskHost.touchFourCorners(quickstart);

		ShadowActivity.IntentForResult prompt = null;
		for (ShadowActivity.IntentForResult started; (started = shadowOf(quickstart).getNextStartedActivityForResult()) != null;)
			if (started.intent.getComponent().getClassName().equals(CheckPasswordActivity.class.getName()))
				prompt = started;
		assertNotNull(prompt);
		assertEquals(2836, prompt.requestCode);

		shadowOf(quickstart).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		quickstart.onPause();
		quickstart.onResume();
		host.runUntil(() -> false, 2000);
		// The setup goes no further: its first step, the licence prompt, is not started again.
		assertNull(shadowOf(quickstart).getNextStartedActivityForResult());
	}
}
