/*
 * Exposes a JavaScript-callable call() that gives the watchdog manager a new Handler, bound to the
 * Looper of whichever thread makes that call.
 */
package com.lanraria.browser;

import android.os.Handler;
import android.webkit.JavascriptInterface;

class CoreThreadCall {
    private final WatchDogManager handlerContainer;

    CoreThreadCall(WatchDogManager watchDogBinding) {
        handlerContainer = watchDogBinding;
    }

    private void ensureThreadHandlerSet() {
        handlerContainer.setHandler(new Handler());
    }

    @JavascriptInterface
    public void call() {
        ensureThreadHandlerSet();
    }
}
