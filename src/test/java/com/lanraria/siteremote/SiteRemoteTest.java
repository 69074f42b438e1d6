package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.core.LanraRiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A page of the kiosk registers the device with the SiteRemote stand-in; the service then
 * connects and runs the jobs queued on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteRemoteTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;
	SiteRemoteStandIn server;
	WebView page;
	int callbacks = 100;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
		if (server != null)
			server.close();
	}

	private void startKiosk() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		final LanraRiaActivity kiosk = (LanraRiaActivity) host.startActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		host.runUntil(() -> KioskHost.findWebView(kiosk.findViewById(R.id.app_root)) != null, 20000);
		page = KioskHost.findWebView(kiosk.findViewById(R.id.app_root));
	}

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
		final String prefix = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [" + handle + ",";
		assertTrue(method + " called back", host.runUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith(prefix), 30000));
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

		JSONObject stored = new JSONObject().put("server", server.domain).put("port", server.port).put("userName", "admin").put("password", "secret")
				.put("guid", guid).put("token", app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("token", null));
		JSONArray unregistered = callWithCallback("siteRemote.registration.unregister", stored);
		assertTrue(unregistered.isNull(1));
		assertFalse(app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid"));
		assertFalse(new File(server.dir, "machines/" + guid + ".json").exists());
	}
}
