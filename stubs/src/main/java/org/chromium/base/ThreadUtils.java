package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Chromium's org.chromium.base.ThreadUtils (part of the Crosswalk/Chromium runtime,
 * which no Maven registry serves). Only the member the project calls is here.
 */
public class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Runs the task at once on the main thread, else posts it to the main thread.
	 */
	public static void runOnUiThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
}
