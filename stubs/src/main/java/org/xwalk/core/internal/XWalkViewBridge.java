// Stand-in for the Crosswalk renderer's XWalkViewBridge; the renderer is not rebuilt here.
package org.xwalk.core.internal;

/**
 * The renderer side of an XWalkView, reached through XWalkView's private getBridge(). It holds
 * the full settings of the view.
 */
public class XWalkViewBridge {

    private final XWalkSettingsInternal settings;
    private boolean destroyed;

    public XWalkViewBridge(XWalkSettingsInternal settings) {
        this.settings = settings;
    }

    public XWalkSettingsInternal getSettings() {
        return settings;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void onDestroy() {
        destroyed = true;
    }
}
