package com.lanraria.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanraria.KioskHost;
import com.lanraria.LicenceServerStandIn;
import com.lanraria.android.lite.R;
import com.lanraria.core.LanraRiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The kiosk without a licence, the page's license calls, the nag banner.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlicensedKioskTest {
	final Application app = RuntimeEnvironment.getApplication();
	final long rotatePeriod = AdBannerDialog.rotatePeriod;
	KioskHost host;
	LanraRiaActivity kiosk;
	WebView page;

	@After
	public void tearDown() throws Exception {
		AdBannerDialog.rotatePeriod = rotatePeriod;
		if (kiosk != null)
			((ProtectedActivityBase) kiosk).licenseDialogSheduler.stopRotation();
		if (host != null)
			host.shutDown();
	}

	private void startKiosk() throws Exception {
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		kiosk = host.startHome();
		page = KioskHost.page(kiosk);
	}

	/**
	 * The page's call with a callback handle; returns the script the kiosk calls the page back with.
	 */
	private String callBack(int handle, String method, String params) throws Exception {
		host.callFromPage(page, "{\"id\":" + handle + ",\"method\":\"" + method + "\",\"params\":[" + params + "]}");
		host.runUntil(() -> shadowOf(page).getLastLoadedUrl().contains("[" + handle + ","), 20000);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void theLicenceServerRefusesRegistrationAndNothingIsStored() throws Exception {
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			startKiosk();
			// 2: the server returned no signed licence
			assertEquals("javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [7,null,2]);",
					callBack(7, "license.registerLicense", "\"ABCDE-FGHIJ-KLMNO\",7"));
			// 1: the call failed, the server answered a blank key with a SOAP fault
			assertEquals("javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [8,null,1]);",
					callBack(8, "license.registerLicense", "\"\",8"));
		}
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("(SOAP fault: No licence key given.)")));
		assertFalse(app.getFileStreamPath("license").exists());
		assertTrue(app.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void withoutALicenceTheBannerShowsAndValidateAnswersFalse() throws Exception {
		startKiosk();
		AdBannerDialog banner = ((ProtectedActivityBase) kiosk).licenseDialogSheduler;
		// the check at the start found no licence and set the banner's timer (first showing in 105 s)
		assertTrue(host.runUntil(() -> banner.timer != null, 10000));
		// checked again, with the first showing 100 ms ahead
		AdBannerDialog.rotatePeriod = AdBannerDialog.displayDuration + 100;
		kiosk.checkLicense();
		View adRoot = kiosk.findViewById(R.id.ad_root);
		assertTrue(host.runUntil(() -> adRoot.findViewById(R.id.image) != null, 10000));
		ImageView image = adRoot.findViewById(R.id.image);
		assertEquals(R.drawable.browser_banner, shadowOf(image.getDrawable()).getCreatedFromResId());

		assertEquals("javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [9,false]);", callBack(9, "license.validate", "9"));
		assertTrue(new JSONObject(host.callFromPage(page, "{\"id\":10,\"method\":\"license.getRegisteredLicense\",\"params\":[]}")).isNull("result"));
	}
}
