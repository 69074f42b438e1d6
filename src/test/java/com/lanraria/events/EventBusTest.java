package com.lanraria.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanraria.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	public static class Listener {
		final List<String> received = new ArrayList<String>();

		@Subscribe
		public void onHome(HomeEvent event) {
			received.add("home");
		}

		@Subscribe
		public void onAnything(EventObject event) {
			received.add("any");
		}
	}

	@Test
	public void eventsPostedOnTheStaticBusReachInjectedSubscribersByType() {
		Application app = RuntimeEnvironment.getApplication();
		EventBus injected = RoboGuice.getInjector(app).getInstance(EventBus.class);
		Listener listener = new Listener();
		injected.register(listener);

		EventBuses.post(new HomeEvent(this));
		EventBuses.post(new BackEvent(this));
		injected.unregister(listener);
		EventBuses.post(new HomeEvent(this));

		assertEquals(3, listener.received.size());
		assertTrue(listener.received.subList(0, 2).contains("home"));
		assertEquals("any", listener.received.get(2));
	}

	@Test
	public void logEntriesReachTheDailyLogFileThroughTheAsyncBus() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getDir("logs", Context.MODE_PRIVATE),
				"lanraria-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt");

		Log.logInfo(Log.Facility.kioskAndroid, 7, "kiosk log line");
		Log.logDebug(Log.Facility.kioskAndroid, 8, "below the minimum priority");

		long deadline = System.currentTimeMillis() + 5000;
		while (!(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("kiosk log line")) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text.contains("kiosk log line"));
		assertTrue(!text.contains("below the minimum priority"));
	}
}
