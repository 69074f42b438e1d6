package com.lanraria;

import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import com.lanraria.core.LanraRiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the kiosk from the launcher under Robolectric, walks
 * the setup to the kiosk screen, makes the root app page's call (Robolectric's web view runs no
 * script), plays the renderer for the watchdog's bridge page and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartKiosk {

	@Test
	public void start() throws Exception {
		KioskHost host = new KioskHost(System.out, KioskHost.AGREES);
		host.launch();
		LanraRiaActivity kiosk = host.runUntilTop(LanraRiaActivity.class, 60000);
		assertNotNull("the setup did not reach the kiosk screen", kiosk);
		host.runUntil(() -> KioskHost.page(kiosk) != null, 10000);
		WebView page = KioskHost.page(kiosk);
		host.callFromPage(page, "{\"id\":1,\"method\":\"apps.current.ready\",\"params\":[]}");
		host.loadWatchdogBridge(kiosk);
		host.runUntil(() -> false, 2000);
		host.describe(kiosk);
		host.shutDown();
	}
}
