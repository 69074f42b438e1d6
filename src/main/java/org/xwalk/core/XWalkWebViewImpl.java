/*
 * Adapts an XWalkView to the app's WebViewInterface so the rest of the app can drive it like an
 * ordinary web view. The main constructor builds a KioskWebView controller around this view and
 * uses reflection to reach the internal bridge and its XWalkSettingsInternal. It then installs UI
 * and resource clients that forward XWalk callbacks to the WebChromeClientInterface and
 * WebViewClientInterface stored by the setters. Those clients read the fields when each event
 * fires, so the setters may be called after construction, and events that arrive while a field is
 * null are dropped. Navigation goes through XWalkNavigationHistory with null checks, and inner
 * classes wrap history, SSL decisions and JavaScript dialog results in the app's interfaces.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.lanraria.apps.App;
import com.lanraria.appmanager.AppManager;
import com.lanraria.core.HttpAuthStore;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.print.PrintService;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.KioskWebView;
import com.lanraria.ui.view.web.KioskWebViewImpl;
import com.lanraria.ui.view.web.SslErrorHandlerInterface;
import com.lanraria.ui.view.web.WebBackForwardListInterface;
import com.lanraria.ui.view.web.WebChromeClientInterface;
import com.lanraria.ui.view.web.WebHistoryItemInterface;
import com.lanraria.ui.view.web.WebViewClientInterface;
import com.lanraria.ui.view.web.WebViewInterface;
import com.lanraria.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkWebViewImpl extends XWalkView implements Removable, WebViewInterface {

    /**
     * Assigned only by the twelve-argument constructor, so with the one- and two-argument
     * constructors getController returns null.
     */
    private KioskWebView kioskWebView;
    /**
     * Read by the anonymous clients at each callback. While it is null, chrome-side events are
     * dropped and modal dialog callbacks return false.
     */
    private WebChromeClientInterface webChromeClient;
    private WebViewClientInterface webViewClient;
    /**
     * Obtained by reflection in the constructor and null whenever that lookup or invocation fails.
     * The null value is what disables xWalkSettings and the bridge step of destroy.
     */
    XWalkViewBridge xWalkViewBridge;
    /**
     * Assigned only when the bridge was found. While it is null, the wide-viewport and user-agent
     * getters fall back to false and "", and applyParams skips every internal-only key.
     */
    XWalkSettingsInternal xWalkSettings;

    public XWalkWebViewImpl(Context context) {
        super(context);
    }

    public XWalkWebViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The whole body runs inside a try. An exception is logged and the constructor still returns,
     * leaving whichever of the controller, bridge, settings and clients were not reached yet
     * unset.
     */
    public XWalkWebViewImpl(AppManager systemAppManager, Context context, Activity activity, App application, HttpAuthStore httpAuthStore, ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread, PrintService printService, boolean includeJavaTraces, boolean disableHwAcceleration, boolean allowInsecureHttpAuth) {
        super(context, activity);

        try {
            // This instance appears twice among the arguments, so the controller refers back to
            // this view.
            kioskWebView = new KioskWebViewImpl(systemAppManager, context, application, httpAuthStore, viewManager, objectModelViews, uiThread, printService, this, this, includeJavaTraces, disableHwAcceleration, allowInsecureHttpAuth);
        
            Method method = null;

            try {
                // getDeclaredMethod only finds a method declared on XWalkView itself, not an
                // inherited one, and setAccessible lets a non-public method be invoked. Any
                // failure, including runtime exceptions, leaves the bridge null instead of
                // aborting the constructor.
                method = XWalkView.class.getDeclaredMethod("getBridge");
                method.setAccessible(true);
                xWalkViewBridge = (XWalkViewBridge) method.invoke(this);
            } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException|RuntimeException e) {
                xWalkViewBridge = null;
            }

            if (xWalkViewBridge != null) {
                xWalkSettings = xWalkViewBridge.getSettings();

                // Content and file access start enabled here; applyParams can later change both
                // through the same internal settings object.
                xWalkSettings.setAllowContentAccess(true);
                xWalkSettings.setAllowFileAccess(true);
            }

            // Each override passes XWalkWebViewImpl.this rather than the XWalkView parameter, so
            // listeners always receive the WebViewInterface wrapper.
            setUIClient(new XWalkUIClient(this) {
                @Override
                public void onReceivedIcon(XWalkView view, String url, Bitmap icon) {
                    if (webChromeClient != null) {
                        webChromeClient.onReceivedIcon(XWalkWebViewImpl.this, icon);
                    }
                };

                @Override
                public void onRequestFocus(XWalkView view) {
                    if (webChromeClient != null) {
                        webChromeClient.onRequestFocus(XWalkWebViewImpl.this);
                    }
                }

                @Override
                public void onJavascriptCloseWindow(XWalkView view) {
                    if (webChromeClient != null) {
                        webChromeClient.onCloseWindow(XWalkWebViewImpl.this);
                    }
                }

                @Override
                public boolean onJavascriptModalDialog (XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, XWalkJavascriptResult result) {
                    if (webChromeClient != null) {
                        switch (type) {
                        case JAVASCRIPT_ALERT:
                            return webChromeClient.onJsAlert(XWalkWebViewImpl.this, url, message, new JsResult(result));
                        case JAVASCRIPT_BEFOREUNLOAD:
                            return webChromeClient.onJsBeforeUnload(XWalkWebViewImpl.this, url, message, new JsResult(result));
                        case JAVASCRIPT_CONFIRM:
                            return webChromeClient.onJsConfirm(XWalkWebViewImpl.this, url, message, new JsResult(result));
                        case JAVASCRIPT_PROMPT:
                            return webChromeClient.onJsPrompt(XWalkWebViewImpl.this, url, message, defaultValue, new JsPromptResult(result));
                        }
                    }

                    return false;
                }

                @Override
                public void openFileChooser(XWalkView view, ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                    if (webChromeClient != null) {
                        // The file chooser is forwarded without any view argument, only the
                        // callback, accept type and capture value.
                        webChromeClient.openFileChooser(valueCallback, acceptType, capture);
                    }
                }

                @Override
                public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
                    if (webViewClient != null) {
                        webViewClient.onScaleChanged(XWalkWebViewImpl.this, oldScale, newScale);
                    }
                }

                @Override
                public boolean shouldOverrideKeyEvent (XWalkView view, KeyEvent event) {
                    // Returns false when no view client is set, so the key event is not
                    // overridden.
                    return webViewClient != null && webViewClient.shouldOverrideKeyEvent(XWalkWebViewImpl.this, event);
                }

                @Override
                public void onUnhandledKeyEvent (XWalkView view, KeyEvent event) {
                    if (webViewClient != null) {
                        webViewClient.onUnhandledKeyEvent(XWalkWebViewImpl.this, event);
                    }
                }
                
                @Override
                public void onReceivedTitle (XWalkView view, String title) {
                    if (webChromeClient != null) {
                        webChromeClient.onReceivedTitle(XWalkWebViewImpl.this, title);
                    }
                }

                @Override
                public boolean onCreateWindowRequested (XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
                    // Always returns false and never invokes the callback, so requests to open new
                    // windows are not fulfilled here.
                    return false;
                }

                @Override
                public void onIconAvailable (XWalkView view, String url, Message startDownload) {
                }

                @Override
                public void onFullscreenToggled (XWalkView view, boolean enterFullscreen) {
                }

                @Override
                public void onPageLoadStarted(XWalkView view, String url) {
                    if (webViewClient != null) {
                        // XWalk supplies no favicon at load start, so the client receives null for
                        // it.
                        webViewClient.onPageStarted(XWalkWebViewImpl.this, url, null);
                    }
                }

                @Override
                public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                    // Only the FINISHED status produces onPageFinished; any other status produces
                    // no callback. Load errors reach the client separately through
                    // onReceivedLoadError.
                    switch (status) {
                    case FINISHED:
                        if (webViewClient != null) {
                            webViewClient.onPageFinished(XWalkWebViewImpl.this, url);
                        }
                        break;
                    }
                }
            });

            setResourceClient(new XWalkResourceClient(this) {
                @Override
                public void onLoadStarted (XWalkView view, String url) {
                    if (webViewClient != null) {
                        webViewClient.onLoadResource(XWalkWebViewImpl.this, url); 
                    }
                }

                @Override
                public void onLoadFinished (XWalkView view, String url) {
                }

                @Override
                public void onProgressChanged (XWalkView view, int progressInPercent) {
                    if (webChromeClient != null) {
                        webChromeClient.onProgressChanged(XWalkWebViewImpl.this, progressInPercent); 
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptLoadRequest (XWalkView view, String url) {
                    // A null result, including when no client is set, lets XWalk load the request
                    // itself.
                    return webViewClient != null ? webViewClient.shouldInterceptRequest(XWalkWebViewImpl.this, url) : null;
                }

                @Override
                public void onReceivedLoadError (XWalkView view, int errorCode, String description, String failingUrl) {
                    if (webViewClient != null) {
                        webViewClient.onReceivedError(XWalkWebViewImpl.this, errorCode, description, failingUrl); 
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading (XWalkView view, String url) {
                    return webViewClient != null && webViewClient.shouldOverrideUrlLoading(XWalkWebViewImpl.this, url); 
                }

                @Override
                public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                    // The wrapper turns the client's proceed and cancel into true and false on the
                    // XWalk callback. Without a client, the base-class handling decides.
                    if (webViewClient != null) {
                        webViewClient.onReceivedSslError(XWalkWebViewImpl.this, new SslErrorHandler(callback), error);
                    } else {
                        // default behaviour
                        super.onReceivedSslError(view, callback, error);
                    }
                }
            });
        } catch (Exception e) {
            // Logs with code 0 and the exception message; the partially configured view is still
            // returned to the caller.
            Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, e.getMessage(), e);
        }
    }

    public boolean canGoBack() {
        // The history object may be null, in which case going back is reported as impossible. The
        // same holds for going forward.
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        return (navigationHistory != null) && (navigationHistory.canGoBack());
    }

    public boolean canGoForward() {
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        return (navigationHistory != null) && (navigationHistory.canGoForward());
    }

    public KioskWebView getController() {
        return kioskWebView;
    }

    public View getView() {
        return this;
    }

    /**
     * The zoom setters are no-ops and getBuiltInZoomControls always returns false, even after
     * applyParams has changed zoom on XWalkSettings.
     */
    public void setSupportZoom(boolean zoom) {
    }

    public boolean getBuiltInZoomControls() {
        return false;
    }

    public void setBuiltInZoomControls(boolean zoom) {
    }

    public boolean getUseWideViewPort() {
        // Reads through the internal settings, while applyParams writes the same option through
        // the public getSettings object.
        return (xWalkSettings != null) && (xWalkSettings.getUseWideViewPort());
    }

    public void setUseWideViewPort(boolean val) {
        if (xWalkSettings != null) {
            xWalkSettings.setUseWideViewPort(val);
        }
    }

    public String getUserAgentString() {
        // Returns an empty string rather than null when the internal settings are unavailable.
        return xWalkSettings != null ? xWalkSettings.getUserAgentString() : "";
    }

    public void setUserAgentString(String ua) {
        if (xWalkSettings != null) {
            xWalkSettings.setUserAgentString(ua);
        }
    }
    
    /**
     * Only keys present in params are applied. Most opt calls fall back to the current value, so a
     * present but unconvertible value leaves the setting unchanged: with {"textZoom":"abc"},
     * optInt returns the current text zoom, which is simply written back.
     */
    @Override public void applyParams(JSONObject params) {
        XWalkSettings settings = getSettings();
        XWalkSettingsInternal systemSettings = xWalkSettings;

        if (params.has("useWideViewPort")) {
            settings.setUseWideViewPort(params.optBoolean("useWideViewPort", settings.getUseWideViewPort()));
        }

        if (params.has("userAgentString")) {
            settings.setUserAgentString(params.optString("userAgentString", settings.getUserAgentString()));
        }

        if (params.has("acceptLanguages")) {
            settings.setAcceptLanguages(params.optString("acceptLanguages", settings.getAcceptLanguages()));
        }

        if (params.has("initialPageScale")) {
            // This key has no fallback, so its value is passed through optDouble's default
            // handling.
            settings.setInitialPageScale((float)params.optDouble("initialPageScale"));
        }

        if (params.has("textZoom")) {
            settings.setTextZoom(params.optInt("textZoom", settings.getTextZoom()));
        }

        if (params.has("defaultFontSize")) {
            settings.setDefaultFontSize(params.optInt("defaultFontSize", settings.getDefaultFontSize()));
        }

        if (params.has("defaultFixedFontSize")) {
            settings.setDefaultFixedFontSize(params.optInt("defaultFixedFontSize", settings.getDefaultFixedFontSize()));
        }

        if (params.has("supportZoom")) {
            settings.setSupportZoom(params.optBoolean("supportZoom", settings.supportZoom()));
        }

        if (params.has("builtInZoomControls")) {
            settings.setBuiltInZoomControls(params.optBoolean("builtInZoomControls", settings.getBuiltInZoomControls()));
        }

        if (params.has("supportSpatialNavigation")) {
            settings.setSupportSpatialNavigation(params.optBoolean("supportSpatialNavigation", settings.getSupportSpatialNavigation()));
        }

        if (params.has("supportQuirksMode")) {
            settings.setSupportQuirksMode(params.optBoolean("supportQuirksMode", settings.getSupportQuirksMode()));
        }

        if (params.has("layoutAlgorithm")) {
            // valueOf throws IllegalArgumentException for a name that is not a LayoutAlgorithm
            // constant, and the exception propagates out of applyParams.
            settings.setLayoutAlgorithm(XWalkSettings.LayoutAlgorithm.valueOf(params.optString("layoutAlgorithm", settings.getLayoutAlgorithm().name())));
        }

        // Every key from here on needs the reflected internal settings. When reflection failed,
        // these keys are skipped silently.
        if (systemSettings != null) {
            if (params.has("allowScriptsToCloseWindows")) {
                systemSettings.setAllowScriptsToCloseWindows(params.optBoolean("allowScriptsToCloseWindows", systemSettings.getAllowScriptsToCloseWindows()));
            }

            if (params.has("cacheMode")) {
                systemSettings.setCacheMode(params.optInt("cacheMode", systemSettings.getCacheMode()));
            }

            if (params.has("allowFileAccess")) {
                systemSettings.setAllowFileAccess(params.optBoolean("allowFileAccess", systemSettings.getAllowFileAccess()));
            }

            if (params.has("allowContentAccess")) {
                systemSettings.setAllowContentAccess(params.optBoolean("allowContentAccess", systemSettings.getAllowContentAccess()));
            }

            if (params.has("loadsImagesAutomatically")) {
                systemSettings.setLoadsImagesAutomatically(params.optBoolean("loadsImagesAutomatically", systemSettings.getLoadsImagesAutomatically()));
            }

            if (params.has("imagesEnabled")) {
                systemSettings.setImagesEnabled(params.optBoolean("imagesEnabled", systemSettings.getImagesEnabled()));
            }

            if (params.has("supportMultipleWindows")) {
                systemSettings.setSupportMultipleWindows(params.optBoolean("supportMultipleWindows", systemSettings.supportMultipleWindows()));
            }

            if (params.has("geolocationEnabled")) {
                // With no fallback, optBoolean yields false for a missing or non-boolean value,
                // unlike the keys above.
                systemSettings.setGeolocationEnabled(params.optBoolean("geolocationEnabled"));
            }
        }
    }

    @Override public void reload() {
        // Always reloads with the normal mode; no other reload mode is reachable through this
        // interface.
        super.reload(RELOAD_NORMAL);
    }

    @Override public void goBack() {
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        if  (navigationHistory != null) {
            // Moves exactly one entry; when no history object exists, nothing happens.
            navigationHistory.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
    }

    @Override public void goForward() {
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        if  (navigationHistory != null) {
            navigationHistory.navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }

    @Override
    public void loadUrl(String url) {
        // javascript: URLs are run through a plain load, and about: URLs are dropped entirely. Any
        // other URL is loaded as an app from a manifest generated on the fly, whose start_url is
        // the requested URL.
        if (url.startsWith("javascript:")) {
            super.load(url, null);
        } else if (url.startsWith("about:")) {
            // about: urls are ignored
        } else {
            try {
                JSONArray hosts = new JSONArray();
                JSONObject manifest = new JSONObject();
                manifest.put("name", "lanraRiaBrowser");
                manifest.put("start_url", url);

                // These five wildcard scheme patterns form the manifest's xwalk_hosts list.
                hosts.put("sk://*");
                hosts.put("content://*");
                hosts.put("file://*");
                hosts.put("https://*");
                hosts.put("http://*");

                manifest.put("xwalk_hosts", hosts);
                // The same URL is passed as the first argument and as the manifest's start_url.
                super.loadAppFromManifest(url, manifest.toString());
            } catch (JSONException ex) {
                // If building the manifest fails, the URL is loaded directly instead.
                super.load(url, null);
            }
        }
    }

    @Override
    public void destroy() {
        // The bridge is destroyed first, when it exists, and then the XWalkView itself.
        if (xWalkViewBridge != null) {
            xWalkViewBridge.onDestroy();
        }

        onDestroy();
    }

    public void remove() {
        // Delegates removal entirely to the controller created in the main constructor.
        kioskWebView.remove();
    }

    public void setWebChromeClient(WebChromeClientInterface webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
    }

    public void setWebViewClient(WebViewClientInterface webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * The sign picks the direction and the magnitude gives the step count. For example, -2 becomes
     * BACKWARD with 2 steps and 3 becomes FORWARD with 3 steps, while 0 does nothing.
     */
    public void goBackOrForward(int steps) {
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        if (navigationHistory != null) {
            if (steps > 0) {
                navigationHistory.navigate(XWalkNavigationHistory.Direction.FORWARD, steps);
            } else if (steps < 0) {
                navigationHistory.navigate(XWalkNavigationHistory.Direction.BACKWARD, -steps);
            }
        }
    }

    public void removeJavascriptInterface(String name) {
    }

    public WebBackForwardListInterface cloneBackForwardList() {
        XWalkNavigationHistory navigationHistory = super.getNavigationHistory();
        // Wraps whatever history object is returned now, including null, which the wrapper reports
        // as an empty list.
        return new WebBackForwardListWrapper(navigationHistory);
    }

    public void clearFormData() {
    }

    public void clearSslPreferences() {
    }

    public void clearCache(final boolean disk) {
        // post queues the call on the view's UI thread, so the cache is cleared later, not before
        // this method returns. XWalkWebViewImpl.super reaches the XWalkView method from inside the
        // Runnable.
        post(new Runnable() {
            public void run() {
                XWalkWebViewImpl.super.clearCache(disk);
            }
        });
    }

    public void clearHistory() {
        // Posted for the same reason as clearCache. The history is fetched when the Runnable runs,
        // not when clearHistory is called.
        post(new Runnable() {
            public void run() {
                XWalkNavigationHistory navigationHistory = XWalkWebViewImpl.super.getNavigationHistory();
                if (navigationHistory != null) {
                    navigationHistory.clear();
                }
            }
        });
    }

    public void clearMatches() {
    }

    /**
     * Null-tolerant view of a navigation history: with no history, the index is -1, the size is 0
     * and item lookups return null.
     */
    class WebBackForwardListWrapper implements WebBackForwardListInterface {
        XWalkNavigationHistory navigationHistory;

        WebBackForwardListWrapper(XWalkNavigationHistory navigationHistory) {
            this.navigationHistory = navigationHistory;
        }

        public WebHistoryItemInterface getCurrentItem() {
            if (navigationHistory != null) {
                XWalkNavigationItem item = navigationHistory.getCurrentItem();
                
                if (item != null) {
                    return new HistoryItemWrapper(item);
                }
            }

            return null;
        }

        public int getCurrentIndex() {
            return navigationHistory == null ? -1 : navigationHistory.getCurrentIndex();
        }

        public WebHistoryItemInterface getItemAtIndex(int index) {
            if (navigationHistory != null) {
                XWalkNavigationItem item = navigationHistory.getItemAt(index);
                
                if (item != null) {
                    return new HistoryItemWrapper(item);
                }
            }

            return null;
        }

        public int getSize() {
            return navigationHistory == null ? 0 : navigationHistory.size();
        }
    }

    /**
     * Only built from non-null items in this file. Its getters delegate to the item, except
     * getFavicon, which always returns null.
     */
    class HistoryItemWrapper implements WebHistoryItemInterface {
        XWalkNavigationItem item;

        HistoryItemWrapper(XWalkNavigationItem item) {
            this.item = item;
        }

        public Bitmap getFavicon() {
            return null;
        }

        public String getOriginalUrl() {
            return item.getOriginalUrl();
        }

        public String getTitle() {
            return item.getTitle();
        }

        public String getUrl() {
            return item.getUrl();
        }
    }

    /**
     * Maps the client's SSL decision onto the XWalk callback: proceed sends true and cancel sends
     * false.
     */
    private class SslErrorHandler implements SslErrorHandlerInterface {
        ValueCallback<Boolean> callback;

        public SslErrorHandler (ValueCallback<Boolean> callback) {
            this.callback = callback;
        }

        public void proceed() {
            callback.onReceiveValue(true);
        }

        public void cancel() {
            callback.onReceiveValue(false);
        }
    }

    /**
     * Passes confirm and cancel straight through to the wrapped XWalk dialog result.
     */
    private class JsResult implements WebChromeClientInterface.JsResult {
        XWalkJavascriptResult result;

        public JsResult(XWalkJavascriptResult result) {
            this.result = result;
        }

        public void cancel() {
            result.cancel();
        }

        public void confirm() {
            result.confirm();
        }
    }

    /**
     * Keeps its own reference to the same result so the prompt reply can carry the entered text
     * through confirmWithResult. Plain confirm and cancel are inherited from JsResult.
     */
    private class JsPromptResult extends JsResult implements WebChromeClientInterface.JsPromptResult {
        XWalkJavascriptResult result;

        public JsPromptResult(XWalkJavascriptResult result) {
            super(result);
            this.result = result;
        }

        public void confirm(String text) {
            result.confirmWithResult(text);
        }
    }
}
