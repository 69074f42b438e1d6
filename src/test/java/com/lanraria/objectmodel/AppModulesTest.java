package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.apps.AppManager;
import com.lanraria.siteremote.AppTrackerEvent;
import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.ui.view.web.KioskWebViewImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roboguice.RoboGuice;

/**
 * The page's calls of the kiosk's own modules: the kiosk, its HTML apps, activity, log, ids, text,
 * maintenance and the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest extends KioskPage {
	static final String ROOT_APP = "29140CA4-CFD5-4008-A5E2-1E161EBA152C";
	static final String BOARD = "0D6F0A52-1111-4C5E-9E0D-3C1A2B4D5E6F";

	@Test
	public void lanraRiaGivesTheVersionAndRelaysTheBackButton() throws Exception {
		assertEquals("1.0", call("lanraRia.getVersionName"));
		call("lanraRia.registerBackListener", 11);

		kiosk.onBackPressed();

		assertEquals(0, callback(11).length());
	}

	/** A second HTML app, "Info Board", beside the root app; its manifest names no modes or permissions. */
	private static void installBoard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SystemModulesTest.write(new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg"),
				"<LanraRiaConfiguration><Security><AllowExternalApps>true</AllowExternalApps></Security></LanraRiaConfiguration>");
		File board = new File(Environment.getExternalStorageDirectory(), "LanraRia/apps/board");
		board.mkdirs();
		SystemModulesTest.write(new File(board, "app.manifest"),
				"{\"name\":\"Info Board\",\"guid\":\"" + BOARD + "\",\"version\":\"1\",\"startupUrl\":\"index.html\"}");
	}

	@Test
	public void appsListsTheInstalledManifests() throws Exception {
		installBoard();

		JSONArray all = (JSONArray) call("apps.getAll");
		JSONObject root = (JSONObject) call("apps.getByGuid", ROOT_APP);

		assertEquals("Info Board", all.getJSONObject(0).getString("name"));
		assertEquals(0, all.getJSONObject(0).getJSONArray("modes").length());
		assertEquals(ROOT_APP, all.getJSONObject(1).getString("guid"));
		assertEquals("Single App Launcher", root.getString("name"));
		assertTrue(answer("apps.getByGuid", "00000000-0000-0000-0000-000000000000").isNull("result"));
	}

	@Test
	public void currentAppIsThePagesOwn() throws Exception {
		int id = (Integer) call("apps.current.id");

		assertEquals(ROOT_APP, call("apps.current.guid"));
		assertEquals(ROOT_APP, call("apps.guid", id));
	}

	@Test
	public void statusReportsEachAppToTheTrackerAndClosingAnAppStopsItAlone() throws Exception {
		installBoard();
		page();
		final List<String> events = new ArrayList<String>();
		Object listener = new Object() {
			@Subscribe
			public void on(AppTrackerEvent event) {
				events.add(event.applicationName + " " + event.event);
			}
		};
		EventBuses.getSyncBus().register(listener);
		try {
			call("apps.current.status.set", "started");
			assertEquals("ex: class java.lang.IllegalArgumentException", answer("apps.current.status.set", "sleeping").getString("error"));
			int board = (Integer) call("apps.launch", BOARD, "", "", false, false, "");
			WebView boardPage = KioskHost.findWebView(RoboGuice.getInjector(kiosk).getInstance(AppManager.class).getApp(board).getView());
			host.callFromPage(boardPage, "{\"id\":1,\"method\":\"apps.current.status.set\",\"params\":[\"started\"]}");
			call("apps.close", board);
		} finally {
			EventBuses.getSyncBus().unregister(listener);
		}
		assertEquals(Arrays.asList("Single App Launcher Started", "Info Board Started", "Info Board Stopped"), events);
	}

	@Test
	public void invokeCallsBackIntoTheContextNamed() throws Exception {
		int context = ((ObjectModelInterface) shadowOf(page()).getJavascriptInterface(KioskWebViewImpl.JAVASCRIPT_INTERFACE_NAME)).getContextID();

		call("invoke.callbacks", context, new JSONArray().put(12), new JSONArray().put("hello"));

		assertEquals("hello", callback(12).getString(0));
	}

	@Test
	public void utf8EncodingRoundTrip() throws Exception {
		JSONArray bytes = (JSONArray) call("text.utf8Encoding.getBytes", "Grüße");

		assertEquals(7, bytes.length());
		assertEquals("Grüße", call("text.utf8Encoding.getString", bytes));
	}

	@Test
	public void activityTrackerCallsBackOnActivityAndIdleness() throws Exception {
		call("activityTracker.registerUserActiveListener", 13);
		call("activityTracker.registerUserIdleListener", 14);

		call("activityTracker.handleUserActivity");
		callback(13);
		assertEquals(true, call("activityTracker.isUserActive"));
		call("activityTracker.handleUserIdle");
		callback(14);
		assertEquals(false, call("activityTracker.isUserActive"));
		assertEquals("ex: class java.lang.IllegalArgumentException",
				answer("activityTracker.registerUserActivitySourceListener", 15, "noSuchSource").getString("error"));
	}

	@Test
	public void logWritesThePagesMessage() throws Exception {
		call("log.info", "Page", 1, "page says hello");

		assertTrue(ShadowLog.getLogsForTag("SK-Page").get(0).msg.contains("page says hello"));
	}

	@Test
	public void uniqueIdsGrow() throws Exception {
		int first = (Integer) call("uniqueId.next");

		assertTrue((Integer) call("uniqueId.next") > first);
	}

	@Test
	public void maintenanceModeChangesAreCalledBack() throws Exception {
		call("maintenance.registerModeChangedListener", 16);

		call("maintenance.changeMode", true);

		assertEquals(true, callback(16).getBoolean(0));
		assertEquals(true, call("maintenance.isActive"));
	}

	@Test
	public void viewerOpensNothing() throws Exception {
		assertFalse((Boolean) call("viewer.canOpen", "/sdcard/a.pdf", "application/pdf"));
	}
}
