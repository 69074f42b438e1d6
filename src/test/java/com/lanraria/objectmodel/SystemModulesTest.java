package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.lanraria.core.LanraRiaPowerManager;
import com.lanraria.core.ScreenController;
import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The page's calls of the system.* modules.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemModulesTest extends KioskPage {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void broadcastIsSentAndReceived() throws Exception {
		int receiver = (Integer) call("system.android.broadcast.registerReceiver", "com.example.PING", 21);

		call("system.android.broadcast.sendBroadcast", new JSONObject().put("action", "com.example.PING")
				.put("extras", new JSONArray().put(new JSONObject().put("name", "count").put("type", "int").put("value", "3"))));

		assertEquals(3, callback(21).getJSONObject(0).getInt("count"));
		call("system.android.broadcast.removeReceiver", receiver);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.example.PING")).isEmpty());
	}

	@Test
	public void windowGoesFullscreen() throws Exception {
		call("system.android.window.fullscreen", true);

		assertEquals(true, call("system.android.window.fullscreen"));
		assertTrue((kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void batteryChangesAreCalledBack() throws Exception {
		call("system.battery.registerChangedListener", 22);

		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

		JSONObject status = callback(22).getJSONObject(0);
		assertEquals(50, status.getInt("percentage"));
		assertEquals("usb", status.getString("plugged"));
		assertEquals("charging", ((JSONObject) call("system.battery.status")).getString("status"));
	}

	@Test
	public void keyboardIsShown() throws Exception {
		call("system.keyboard.show");

		assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void networkChangesAreCalledBack() throws Exception {
		call("system.network.registerConnectivityChangedListener", 23);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		assertEquals(false, callback(23).getBoolean(0));
	}

	@Test
	public void systemAppsOpenAFileWithAManagedApp() throws Exception {
		File settings = new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg");
		write(settings, "<LanraRiaConfiguration><Apps><App-com.example.viewer/></Apps></LanraRiaConfiguration>");
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		File note = new File(app.getFilesDir(), "note.txt");
		write(note, "a note");

		assertEquals(true, call("system.apps.canOpen", note.getPath(), "text/plain"));
		call("system.apps.openFile", note.getPath(), "text/plain");

		host.runUntil(() -> shown.toString().contains("system screen: " + Intent.ACTION_VIEW), 5000);
		assertTrue(shown.toString().contains("system screen: " + Intent.ACTION_VIEW));
		Cursor shared = app.getContentResolver().query(
				android.support.v4.content.FileProvider.getUriForFile(app, app.getPackageName() + ".files", note), null, null, null, null);
		assertTrue(shared.moveToFirst());
		assertEquals("note.txt", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(6, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		shared.close();
	}

	@Test
	public void audioVolumeIsSetAndRead() throws Exception {
		call("system.audio.volume", 0.6, AudioManager.STREAM_MUSIC);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int expected = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6);
		assertEquals(expected, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals((double) expected / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((Number) call("system.audio.volume", AudioManager.STREAM_MUSIC)).doubleValue(), 0.001);
	}

	@Test
	public void environmentExpandsVariablesAndNamesDirectories() throws Exception {
		String files = app.getFilesDir().getPath();

		assertEquals(files, call("system.environment.getVariable", "AppData"));
		assertEquals(files + "/apps/x", call("system.environment.expand", "$(AppData)/apps/x"));
		assertEquals(android.os.Environment.getDataDirectory().getPath(), call("system.environment.getDataDirectory"));
		assertTrue(answer("system.environment.getVariable", "NoSuchVariable").isNull("result"));
	}

	@Test
	public void processOutputLinesAreCalledBack() throws Exception {
		int process = (Integer) call("system.process.create", new JSONArray().put("head").put("-n").put("1"), app.getFilesDir().getPath(), new JSONObject(), false);
		call("system.process.registerStdOutLineListener", 24, process);
		call("system.process.registerStopListener", 25, process);

		assertEquals(true, call("system.process.start", process));
		call("system.process.writeStdInLine", process, "line one");

		assertEquals("line one", callback(24).getString(0));
		// head ends after its line: the watcher stops the process and calls back its exit value
		assertEquals(0, callback(25).getInt(0));
		assertEquals("ex: class java.lang.IllegalArgumentException", answer("system.process.start", process + 1000).getString("error"));
		// Without a working directory the process starts in the default one.
		assertTrue(call("system.process.create", new JSONArray().put("true"), JSONObject.NULL, new JSONObject(), false) instanceof Integer);
	}

	/**
	 * The kiosk's asset install (bin/node, assets.zip) gives the service its runtime, for which
	 * Debian's nodejs stands in, and the bootstrap that runs the service's source.
	 */
	@Test
	public void nodeServiceOutputLinesAreCalledBack() throws Exception {
		page();
		// The kiosk installs the runtime and the bootstrap from its assets when it starts.
		host.runUntil(() -> new File(app.getFilesDir(), "assets/node_bootstrap/bootstrap.js").exists(), 10000);
		File service = new File(app.getFilesDir(), "service.js");
		write(service, "console.log('service runs in ' + process.versions.node.split('.').length + ' parts with ' + process.argv.slice(5));");

		int node = (Integer) call("services.node.create", "app", "service", service.getPath(), false, new JSONArray().put("--fast"));
		call("services.node.registerStdOutLineListener", 26, node);
		assertEquals(true, call("services.node.start", node));

		assertEquals("service runs in 3 parts with --fast", callback(26).getString(0));
		call("services.node.stop", node);
	}

	@Test
	public void powerDimsTheScreen() throws Exception {
		page();
		final List<ScreenController.ScreenState> states = new ArrayList<ScreenController.ScreenState>();
		Object listener = new Object() {
			@Subscribe
			public void on(LanraRiaPowerManager.ScreenConfigurationChangedEvent event) {
				states.add(event.getState());
			}
		};
		EventBuses.getSyncBus().register(listener);
		try {
			call("system.power.dim");
		} finally {
			EventBuses.getSyncBus().unregister(listener);
		}
		assertEquals(true, call("system.power.isScreenOn"));
		assertEquals(ScreenController.ScreenState.SCREEN_DIMMED_KEYBOARD_OFF, states.get(0));
	}

	@Test
	public void progressIsShown() throws Exception {
		call("system.progress.visible", true);
		call("system.progress.set", 5000);

		ProgressBar bar = find(kiosk.getWindow().getDecorView());
		assertEquals(5000, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	static ProgressBar find(View view) {
		if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())
			return (ProgressBar) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i)) != null)
					return find(((ViewGroup) view).getChildAt(i));
		return null;
	}

	static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
