// Stand-in for the Chromium renderer's org.chromium.base.ThreadUtils; the renderer is not rebuilt here.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI (main looper) thread.
 */
public class ThreadUtils {

    private static Handler uiThreadHandler;

    private static synchronized Handler getUiThreadHandler() {
        if (uiThreadHandler == null) {
            uiThreadHandler = new Handler(Looper.getMainLooper());
        }
        return uiThreadHandler;
    }

    /**
     * Runs r at once when called on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getUiThreadHandler().post(r);
        }
    }

    /**
     * Always posts r to the UI thread, even when called on it.
     */
    public static void postOnUiThread(Runnable r) {
        getUiThreadHandler().post(r);
    }
}
