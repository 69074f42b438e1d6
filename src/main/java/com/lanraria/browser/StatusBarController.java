/*
 * Hides or shows the system status bar by running shell commands on one shared worker looper
 * thread. A static busy flag serializes the requests. Each public call posts a task that waits in
 * acquireLock until no other hide or show holds the flag, then starts the command with up to three
 * retries. The retry chain's final callback clears the flag, so a second request waits until the
 * first one has finished.
 */
package com.lanraria.browser;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ShellExecutor;

import org.joda.time.Duration;

/**
 * Hides and shows the system status bar.
 */
public class StatusBarController {

	ShellExecutor shell;
	
	@Inject
	public StatusBarController(ShellExecutor shell) {
		this.shell = shell;
	}

	/**
	 * Static, so the flag and lock are shared by every instance; busy is read and written only
	 * under lock.
	 */
	static Boolean busy = false;
	static final Object lock = new Object();

	/**
	 * Created once by runOnWorker and reused by every later call.
	 */
	static Handler workerHandler;
	
	/**
	 * The first call starts a looper thread. Every call posts its callback to that thread's
	 * queue.
	 */
	private void runOnWorker(final Runnable callback) {
		synchronized (lock) {
			if (workerHandler == null) {
				HandlerThread thread = new HandlerThread("StatusBar");
				thread.start();
				workerHandler = new Handler(thread.getLooper());
			}
			workerHandler.post(callback);
		}
	}
	
	/**
	 * Hides the status bar on the worker thread, retrying the command up to three times.
	 */
	public void hideStatusBar(final Handler handler) {
		Log.v("StatusBar", "HideStart");
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				acquireLock();
				hideWithRetry(new Runnable() {
					@Override
					public void run() {
						releaseLock();
					}
				}, 3, handler);
			}
		});
	}

	/**
	 * Each failure recurses with retries - 1, so a call with 3 makes at most four attempts. The
	 * callback runs once, after a success or after the last failure.
	 */
	private void hideWithRetry(final Runnable callback, final int retries, final Handler handler) {
        // The transaction code of the activity service call depends on the API level.
        int action = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 79 : 42;
        // Each attempt times out after 5000 ms.
        final ShellExecutor.CommandResult result =
        		shell.execute(true, Duration.millis(5000), handler,
        				String.format("service call activity %s s16 com.android.systemui", action));
        result.onCompleted(new Runnable() {
			@Override
			public void run() {
				if(result.hasFailed()) {
					// Logs the command's own error when present, otherwise the fallback error.
					final Exception error = result.getError() != null ? result.getError() : result.getFallbackError();
					if(retries > 0) {
						Log.e("StatusBar", "HideError Could not hide system bar. Retry...", error);
						hideWithRetry(callback, retries - 1, handler);
					}
					else {
						com.lanraria.util.Log.logError(com.lanraria.util.Log.Facility.kioskAndroid, 0, "Could not hide system bar.");
						callback.run();
					}
				}
				else {
					Log.v("StatusBar", "HideCompleted with " + retries + " retries left");
					callback.run();
				}
			}
		});
	}

	/**
	 * notify wakes a single waiter, which is enough because only one task can hold the flag at a
	 * time.
	 */
	private void releaseLock( ) {
		synchronized (lock) {
			busy = false;
			lock.notify();
		}
	}
	
	/**
	 * Loops on busy so a waiter checks the flag again after every wake-up. If interrupted, it
	 * returns without setting busy, and the task still goes on and later clears the flag in
	 * releaseLock.
	 */
	private void acquireLock() {
		synchronized (lock) {
			try {
				while (busy) {
					lock.wait();
				}
				busy = true;
			}
			catch (InterruptedException ex) {
			}
		}
	}

	public void showStatusBar(final Handler handler){
		Log.v("StatusBar", "ShowStart");
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				acquireLock();
				showWithRetry(new Runnable() {
					@Override
					public void run() {
						releaseLock();
					}
				}, 3, handler);
			}
		});
	}
	

	/**
	 * Follows the retry pattern of hideWithRetry, but passes the command as separate arguments and
	 * false as execute's first argument.
	 */
	private void showWithRetry(final Runnable callback, final int retries, final Handler handler) {
		final ShellExecutor.CommandResult result = shell.execute(false, Duration.millis(5000), handler, "am", "startservice", "-n", "com.android.systemui/.SystemUIService");
		result.onCompleted(new Runnable() {
			@Override
			public void run() {
				if (result.hasFailed()) {
					final Exception error = result.getError() != null ? result.getError() : result.getFallbackError();
					if (retries > 0) {
						Log.e("StatusBar", "ShowError Could not show system bar. Retry...", error);
						showWithRetry(callback, retries - 1, handler);
					}
					else {
						com.lanraria.util.Log.logError(com.lanraria.util.Log.Facility.kioskAndroid, 0, "Could not show system bar.");
						callback.run();
					}
				}
				else {
					Log.v("StatusBar", "ShowCompleted with " + retries + " retries left");
					callback.run();
				}
			}
		});
	}

}
