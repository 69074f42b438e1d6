/*
 * Runs callbacks after an optional one-time sync of the device clock with a management server. The
 * first runAfterSync call loads the default settings; when System/StartupTasks/TimeSync is "true",
 * the SiteRemote preferences hold a guid, and the stored lastSync is missing or later than the
 * clock, a background thread fetches the UTC time over HTTPS with randomized backoff. The clock is
 * then set through SystemClock between two shell chmod calls on /dev/alarm. The sync ends in
 * finishSync, which marks it done and hands the queued callbacks to the executor; callbacks
 * registered after that run at once on the caller's thread.
 */
package com.lanraria.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.siteremote.SslUtilities;
import com.lanraria.watchdog.ConnectionWatchdog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;

public class TimeSync {

	private static final Logger logger = Logger.getLogger("SiteRemote Client:TimeSync");
	/**
	 * How long one request waits to connect, and then for each read of the answer.
	 */
	private static final int TIME_REQUEST_TIMEOUT_MS = 15000;
	ContextProvider contextProvider;
	ShellExecutor shellExecutor;
	SettingsManager configurations;
	/**
	 * Holds the callbacks that wait for the sync; the list is also the lock for synced and
	 * syncPending.
	 */
	List<Runnable> pendingCallbacks;
	ExecutorService executor;
	SSLSocketFactory socketFactory;
	HostnameVerifier hostnameVerifier;

	@Inject
	public TimeSync(SettingsManager configurations,
			ContextProvider contextProvider, ShellExecutor shellExecutor,
			ExecutorService executor) {
		this.contextProvider = contextProvider;
		this.shellExecutor = shellExecutor;
		this.configurations = configurations;
		this.pendingCallbacks = new ArrayList<Runnable>();
		this.executor = executor;
		this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		this.socketFactory = SslUtilities.createSocketFactory(false);
	}

	/**
	 * syncPending stops a second settings load while one is in flight, and synced makes later
	 * callbacks run immediately; both change only under the pendingCallbacks lock.
	 */
	boolean syncPending = false;
	boolean synced = false;

	public void runAfterSync(Runnable callback) {
		synchronized (pendingCallbacks) {
			if (synced) {
				// Runs on the calling thread while the lock is held, unlike queued callbacks,
				// which go to the executor.
				callback.run();
			} else {
				pendingCallbacks.add(callback);
				if (!syncPending) {
					syncPending = true;
					// The callback is already queued, so it runs when finishSync fires, whenever
					// the settings load completes.
					configurations.loadDefaults(new SettingsManager.LoadCallback() {
						@Override
						public void onLoaded(Settings2 config2) {
							try {
								// Any value other than "true" skips the network step, and any
								// exception while reading the setting goes to onError, so the
								// queued callbacks are still released.
								if (config2
										.getString(
												"System/StartupTasks/TimeSync/text()")
										.equalsIgnoreCase("true")) {
									syncTime();
								} else {
									finishSync();
								}
							} catch (Exception ex) {
								onError(ex);
							}
						}

						@Override
						public void onError(Exception ex) {
							logger.error(
									"Aborted time sync, because there was no configuration",
									ex);
							finishSync();
						}
					});
				}
			}
		}
	}

	private void syncTime() {
		SharedPreferences sr = contextProvider.getContext()
				.getSharedPreferences("SiteRemote", 0);

		// The default of Long.MAX_VALUE means a device with no stored sync always passes the
		// lastSync test below.
		long lastSync = sr.getLong("lastSync", Long.MAX_VALUE);

		// Skips when no guid is stored or when the clock already reads at or past the last synced
		// time: with lastSync 1000 and now 2000 it skips, with lastSync 5000 and now 2000 it
		// syncs.
		if (!sr.contains("guid") || lastSync <= System.currentTimeMillis()) {
			finishSync();
			return;
		}

		String host = sr.getString("host", "management-server.example");

		URL url;
		try {
			// The URL uses the https scheme, the default port and a fixed path; a malformed host
			// finishes the sync without sending a request.
			url = new URL("https", host, "/SrsService/time/utcnow");

		} catch (MalformedURLException e) {
			finishSync();
			return;
		}
		fetchNetworkTime(url);
	}

	private void finishSync() {

		synchronized (pendingCallbacks) {
			// synced is set under the same lock as the drain, so a concurrent runAfterSync either
			// queues its callback before the drain or runs it directly afterwards.
			synced = true;
			syncPending = false;
			for (Runnable r : pendingCallbacks) {
				executor.submit(r);
			}
			pendingCallbacks.clear();
		}
	}

	/**
	 * Starts the command asynchronously with a 15 s duration and then waits up to 15 s for it to
	 * start and 15 s for it to exit; a timeout, a failure or an interrupt is turned into an
	 * Exception.
	 */
	private void runShellCommand(final String command) throws Exception {
		final ShellExecutor.AsyncCommand asyncCommand = shellExecutor.executeAsync(true,
				new Duration(15000), command);
		try {
			if (!asyncCommand.waitForStart(15000))
				throw new Exception("Starting of SHELL timed out.");
			if (!asyncCommand.waitForExit(15000))
				throw new Exception("Starting of SHELL timed out.");
			if (asyncCommand.hasFailed())
				throw new Exception("Starting of SHELL failed.");
		} catch (InterruptedException e) {
			throw new Exception("Job interrupted", e);
		}
	}

	private void setDeviceTime(final DateTime time) {
		try {
			try {
				// The permission on /dev/alarm is widened before the clock is set and set back to
				// 664 in finally, even when setting the time fails.
				runShellCommand("chmod 666 /dev/alarm");
				if (!SystemClock.setCurrentTimeMillis(time.getMillis())) {
					throw new Exception("Failed to set device time");
				}
			} finally {
				runShellCommand("chmod 664 /dev/alarm");
			}

			// lastSync is stored only after the clock was set; any failure, including one in the
			// shell steps, is logged at debug level and leaves lastSync unchanged.
			SharedPreferences sr = contextProvider.getContext()
					.getSharedPreferences("SiteRemote", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sr.edit();
			editor.putLong("lastSync", time.getMillis());
			editor.apply();
		} catch (Exception ex) {
			logger.debug("Failed to set time. Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The request loop runs on its own thread, and finishSync is called at the end of that thread
	 * whether or not a time was obtained.
	 */
	private void fetchNetworkTime(final URL url) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				DateTime utcNow = null;
				long t = 0;
				long start = android.os.SystemClock.uptimeMillis();
				// The loop runs until a time is parsed or the wait budget runs out; t counts the
				// attempts made so far.
				while (utcNow == null) {
					// There is no wait before the first attempt. Before attempt n+1 the wait is a
					// random whole number of seconds below 2^n: 0 or 1 s after one failure, 0 to 7
					// s after three. The loop stops if that wait would push the total elapsed time
					// past 120 s.
					if (t > 0) {
						final long now = android.os.SystemClock
								.uptimeMillis();
						final long waitTime = (long) (Math.floor(Math
								.random() * Math.pow(2, t)) * 1000.0);
						final long overallTime = now - start;
						if ((waitTime + overallTime) > 120 * 1000) {
							break;
						}
						// Before each wait, a WAIT broadcast that only receivers holding the
						// watchdog wait permission can get carries a waitUntil one minute ahead on
						// the uptime clock.
						Intent wait = new Intent("com.lanraria.android.watchdog.WAIT");
						wait.putExtra("waitUntil", android.os.SystemClock.uptimeMillis() + 60 * 1000);
						contextProvider.getContext().sendBroadcast(wait, ConnectionWatchdog.WAIT_PERMISSION);
						android.os.SystemClock.sleep(waitTime);
					}
					t++;
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) url.openConnection();
						connection.setConnectTimeout(TIME_REQUEST_TIMEOUT_MS);
						connection.setReadTimeout(TIME_REQUEST_TIMEOUT_MS);
						String protocol = url.getProtocol();
						// The custom socket factory and the default hostname verifier are applied
						// only to https URLs, and the cast depends on that scheme.
						if (protocol != null
								&& protocol.equalsIgnoreCase("https")) {
							HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
							httpsConnection.setSSLSocketFactory(socketFactory);
							httpsConnection
									.setHostnameVerifier(hostnameVerifier);
						}
						InputStreamReader reader = new InputStreamReader(
								connection.getInputStream());
						JsonReader jsonReader = new JsonReader(reader);

						// Expects a JSON object whose "value" member is an ISO-8601 string, which
						// is parsed as UTC; other members are skipped. If no "value" member
						// appears, utcNow stays null and the loop tries again.
						try {
							jsonReader.beginObject();
							while (jsonReader.hasNext()) {
								String name = jsonReader.nextName();
								if (name.equals("value")) {
									String utcNowString = jsonReader
											.nextString();
									utcNow = DateTime
											.parse(utcNowString,
													ISODateTimeFormat
															.dateTimeParser()
															.withZoneUTC());
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();
						} finally {
							jsonReader.close();
						}
					} catch (Exception ex) {
						// Only the error from the most recent attempt is kept for the log message.
						error = ex;
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
				if (utcNow != null) {
					setDeviceTime(utcNow);
				} else {
					SharedPreferences sr = contextProvider.getContext()
							.getSharedPreferences("SiteRemote",
									Activity.MODE_PRIVATE);
					if (sr.contains("lastSync")) {
						logger.debug("Time request failed. Falling back to last sync time", error);
						long lastSync = sr.getLong("lastSync", 0);
						setDeviceTime(new DateTime(lastSync));
					} else {
						logger.debug("Time request failed.", error);
					}
				}
				finishSync();
			}
		});
		t.start();
	}
}
