package com.lanraria.util;

/**
 * This class is used as global unhandled exception handler.<br>
 * It logs uncaught exceptions to the application log file and terminates the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// Exceptions on this runtime watchdog thread are only logged, and the process keeps
		// running.
		if (thread != null && thread.getName() != null && thread.getName().equals("FinalizerWatchdogDaemon")) {
			Log.logError(Log.Facility.kioskAndroid, 1000, "Ignoring uncaught exception in FinalizerWatchdogDaemon");
		} else {
			// Logging sits inside try, so a logging failure or a null thread still reaches the
			// kill in finally.
			try {
				// log fatal
				Log.logFatal(Log.Facility.kioskAndroid, 1000, String.format("Uncaught exception on thread %s: %s\n%s",
						thread.getName(), ex.getMessage(), Log.getStackTrace(ex)));
				Log.logFatal(Log.Facility.kioskAndroid, 1003, "abnormal lanraria program termination");
			} catch (Exception e) {
			} finally {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}
	}
}
