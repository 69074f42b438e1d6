/*
 * Engine-neutral contract for a web view, so callers can drive either implementation the same way:
 * attaching clients and JavaScript bridges, navigating, changing settings and clearing stored
 * data. getView returns the Android View to place in a layout, and getController returns the
 * KioskWebView that holds the kiosk-specific controls.
 */
package com.lanraria.ui.view.web;

import android.view.View;
import android.webkit.DownloadListener;

import org.json.JSONObject;

public interface WebViewInterface {

	public KioskWebView getController();
	/**
	 * Accepts any WebViewClientInterface, such as WebViewClient with its refusing defaults.
	 */
	public void setWebViewClient(WebViewClientInterface webViewClient);
	public void setWebChromeClient(WebChromeClientInterface webChromeClient);
	public void addJavascriptInterface(Object object, String name);
	public void removeJavascriptInterface(String name);
	public void setDownloadListener(DownloadListener listener);
	public boolean canGoBack();
	public boolean canGoForward();
	public void reload();
	public void goBack();
	public void goForward();
	public void goBackOrForward(int steps);
	public String getUrl();
	public void loadUrl(String url);
	public void stopLoading();
	public void destroy();
	public String getUserAgentString();
	public void setUserAgentString(String userAgent);
	public void clearHistory();
	public void clearFormData();
	public void clearCache(boolean includeDiskFiles);
	public void clearSslPreferences();
	public void applyParams(JSONObject settings);
	public WebBackForwardListInterface cloneBackForwardList();
	
	public void setSupportZoom(boolean support);
	public boolean getBuiltInZoomControls();
	public void setBuiltInZoomControls(boolean enabled);
	public void setUseWideViewPort(boolean use);
	public boolean getUseWideViewPort();
	
	public void clearMatches();
	
	public void setBackgroundColor(int color);
	
	public View getView();
}
