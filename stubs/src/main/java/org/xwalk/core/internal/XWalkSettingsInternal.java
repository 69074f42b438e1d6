// Stand-in for the Crosswalk renderer's XWalkSettingsInternal; the renderer is not rebuilt here.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

/**
 * The settings of one XWalkView that the public XWalkSettings does not offer. The stand-in
 * renderer only keeps the values; the defaults are the renderer's.
 */
public class XWalkSettingsInternal {

    private boolean allowContentAccess = true;
    private boolean allowFileAccess = true;
    private boolean useWideViewPort = false;
    private String userAgentString;
    private boolean allowScriptsToCloseWindows = true;
    private int cacheMode = WebSettings.LOAD_DEFAULT;
    private boolean loadsImagesAutomatically = true;
    private boolean imagesEnabled = true;
    private boolean supportMultipleWindows = false;
    private boolean geolocationEnabled = true;

    public XWalkSettingsInternal(String defaultUserAgent) {
        this.userAgentString = defaultUserAgent;
    }

    public boolean getAllowContentAccess() {
        return allowContentAccess;
    }

    public void setAllowContentAccess(boolean allow) {
        allowContentAccess = allow;
    }

    public boolean getAllowFileAccess() {
        return allowFileAccess;
    }

    public void setAllowFileAccess(boolean allow) {
        allowFileAccess = allow;
    }

    public boolean getUseWideViewPort() {
        return useWideViewPort;
    }

    public void setUseWideViewPort(boolean use) {
        useWideViewPort = use;
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    public void setUserAgentString(String ua) {
        userAgentString = ua;
    }

    public boolean getAllowScriptsToCloseWindows() {
        return allowScriptsToCloseWindows;
    }

    public void setAllowScriptsToCloseWindows(boolean allow) {
        allowScriptsToCloseWindows = allow;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int mode) {
        cacheMode = mode;
    }

    public boolean getLoadsImagesAutomatically() {
        return loadsImagesAutomatically;
    }

    public void setLoadsImagesAutomatically(boolean flag) {
        loadsImagesAutomatically = flag;
    }

    public boolean getImagesEnabled() {
        return imagesEnabled;
    }

    public void setImagesEnabled(boolean flag) {
        imagesEnabled = flag;
    }

    public boolean supportMultipleWindows() {
        return supportMultipleWindows;
    }

    public void setSupportMultipleWindows(boolean support) {
        supportMultipleWindows = support;
    }

    public void setGeolocationEnabled(boolean flag) {
        geolocationEnabled = flag;
    }
}
