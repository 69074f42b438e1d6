package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data a registered device keeps and exchanges with the SiteRemote stand-in: the blackboard,
 * its synchronization, the folder sync, the performance counters and the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {
	final Application app = RuntimeEnvironment.getApplication();
	KioskHost host;
	SiteRemoteStandIn server;
	WebView page;
	int calls = 100;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.shutDown();
		if (server != null)
			server.close();
	}

	/**
	 * Starts the kiosk, and its page registers the device with the stand-in.
	 */
	private BlackboardManagerInterface startRegistered() throws Exception {
		server = new SiteRemoteStandIn("admin:secret");
		host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
		host.setUpDevice();
		final LanraRiaActivity kiosk = (LanraRiaActivity) host.startActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		host.runUntil(() -> KioskHost.findWebView(kiosk.findViewById(R.id.app_root)) != null, 20000);
		page = KioskHost.findWebView(kiosk.findViewById(R.id.app_root));
		JSONObject connectionInfo = new JSONObject().put("server", server.domain).put("port", server.port).put("userName", "admin").put("password", "secret");
		int handle = 1;
		call("siteRemote.registration.register", connectionInfo, new JSONObject().put("displayName", "Kiosk 1"), true, handle);
		final String callback = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [" + handle + ",null";
		assertTrue(shadowOf(page).getLastLoadedUrl(), host.runUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith(callback), 30000));
		assertTrue(host.runUntil(() -> ((LanraRiaApplication) app).blackboardManager != null, 10000));
		return ((LanraRiaApplication) app).blackboardManager;
	}

	private JSONObject call(String method, Object... params) throws Exception {
		JSONArray array = new JSONArray();
		for (Object param : params)
			array.put(param);
		return new JSONObject(host.callFromPage(page, new JSONObject().put("id", ++calls).put("method", method).put("params", array).toString()));
	}

	private JSONArray runJob(final String jobIdx, String name, JSONObject arguments) throws Exception {
		server.queueJob(jobIdx, name, arguments);
		assertTrue(name + " job reported", host.runUntil(() -> server.jobResult(jobIdx) != null, 60000));
		return server.jobResult(jobIdx);
	}

	@Test
	public void aPageSetsReadsAndRemovesValuesAndExpiredOnesDisappear() throws Exception {
		BlackboardManagerInterface manager = startRegistered();
		BlackboardInterface board = manager.Get("Local.");
		board.Set("Offer", "until noon", Duration.millis(3000));
		board.Close();

		call("siteRemote.blackboard.set", new JSONObject().put("key", "Local.Greeting").put("value", "hello"));
		call("siteRemote.blackboard.set", new JSONObject().put("key", "Local.Visitors").put("value", 3));
		assertEquals(3, call("siteRemote.blackboard.getAll", "Local.*").getJSONArray("result").length());

		call("siteRemote.blackboard.remove", "Local.Greeting");
		Thread.sleep(3000);
		JSONArray left = call("siteRemote.blackboard.getAll", "Local.*").getJSONArray("result");
		assertEquals(1, left.length());
		assertEquals("Local.Visitors", left.getJSONObject(0).getString("key"));
		assertEquals(3, left.getJSONObject(0).getInt("value"));
	}

	@Test
	public void synchronizeBlackboardBringsTheServersValuesAndSendsTheDevicesValues() throws Exception {
		BlackboardManagerInterface manager = startRegistered();
		FileWriter serverBoard = new FileWriter(new File(server.dir, "blackboard/StC.jsonl"));
		serverBoard.write("{\"Key\":\"Kiosk.Message\",\"Type\":\"java.lang.String\",\"Value\":\"Closed on Sunday\",\"ExpirationTime\":null}\n");
		serverBoard.write("{\"Key\":\"Kiosk.Screens\",\"Type\":\"java.lang.Integer\",\"Value\":2,\"ExpirationTime\":null}\n");
		serverBoard.close();

		assertEquals("Completed", runJob("1", "SynchronizeBlackboard", new JSONObject()).getString(4));

		assertEquals("Closed on Sunday", manager.GetNValue("StC.Kiosk.Message"));
		assertEquals(Integer.valueOf(2), manager.GetNValue("StC.Kiosk.Screens"));
		JSONArray sent = server.calls("sendBlackboardChanges").get(0);
		assertEquals("CtS.", sent.getString(0));
		assertTrue(sent.getJSONArray(2).toString().contains("\"Key\":\"ContentManagement.SyncRootFolder\""));
	}
}
