// Stand-in for the Crosswalk renderer's XWalkView; the renderer is not rebuilt here.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

/**
 * A web view that renders nothing. It keeps what its callers set and read back: the loaded URLs
 * as navigation history, the settings, the clients and the JavaScript interfaces. After
 * onDestroy it has no navigation history and no URL.
 */
public class XWalkView extends FrameLayout {

    public static final int RELOAD_NORMAL = 0;

    private XWalkViewBridge bridge;
    private XWalkSettings settings;
    private final XWalkNavigationHistory navigationHistory = new XWalkNavigationHistory();
    private final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context) {
        super(context);
        init(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XWalkView(Context context, Activity activity) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        XWalkSettingsInternal internalSettings = new XWalkSettingsInternal(WebSettings.getDefaultUserAgent(context));
        bridge = new XWalkViewBridge(internalSettings);
        settings = new XWalkSettings(internalSettings);
    }

    private XWalkViewBridge getBridge() {
        return bridge;
    }

    /**
     * Loads url; content, when given, would be shown instead of fetching url. A javascript: URL
     * runs in the current page and adds no history entry.
     */
    public void load(String url, String content) {
        if (bridge.isDestroyed() || url.startsWith("javascript:")) {
            return;
        }
        navigationHistory.push(url);
    }

    /**
     * Loads the app described by the JSON manifest content at its start_url (url when the
     * manifest has none).
     */
    public void loadAppFromManifest(String url, String content) {
        String startUrl = url;
        try {
            startUrl = new JSONObject(content).optString("start_url", url);
        } catch (JSONException e) {
            // not a manifest: the app is loaded from url
        }
        load(startUrl, null);
    }

    public void reload(int mode) {
        // nothing is rendered, so there is nothing to load again
    }

    public void stopLoading() {
        // loads complete at once, so none is ever under way
    }

    public String getUrl() {
        XWalkNavigationHistory history = getNavigationHistory();
        XWalkNavigationItem item = history == null ? null : history.getCurrentItem();
        return item == null ? null : item.getUrl();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return bridge.isDestroyed() ? null : navigationHistory;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public void clearCache(boolean includeDiskFiles) {
        // no cache is kept
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void onDestroy() {
        bridge.onDestroy();
    }
}
