package com.lanraria.ui.view.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.lanraria.apps.App;
import com.lanraria.appmanager.AppManager;
import com.lanraria.core.HttpAuthStore;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.print.PrintService;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewManager;

import org.json.JSONObject;

/**
 * The platform browser view. The engine-neutral clients are wrapped into the platform ones, and
 * the kiosk control layer (KioskWebViewImpl) is built with the view.
 */
public class AndroidWebViewImpl extends WebView implements WebViewInterface, Removable {

	private KioskWebView kioskWebView;

	public AndroidWebViewImpl(AppManager systemAppManager, Context context, App app, HttpAuthStore httpAuthStore, ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread, PrintService printService, boolean privateBrowsing, boolean includeWebConsoleLogs, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth) {
		super(context);

		WebSettings settings = getSettings();
		// Pages talk to the object model through script and come from the app's files.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		if (privateBrowsing) {
			// A private view neither reads nor fills the cache.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		kioskWebView = new KioskWebViewImpl(systemAppManager, context, app, httpAuthStore, viewManager, objectModelViews, uiThread, printService, this, this, includeWebConsoleLogs, forceSoftwareRendering, allowInsecureHttpAuth);
	}

	public KioskWebView getController() {
		return kioskWebView;
	}

	public View getView() {
		return this;
	}

	public void remove() {
		kioskWebView.remove();
	}

	public String getUserAgentString() {
		return getSettings().getUserAgentString();
	}

	public void setUserAgentString(String userAgent) {
		getSettings().setUserAgentString(userAgent);
	}

	public void setSupportZoom(boolean support) {
		getSettings().setSupportZoom(support);
	}

	public boolean getBuiltInZoomControls() {
		return getSettings().getBuiltInZoomControls();
	}

	public void setBuiltInZoomControls(boolean enabled) {
		getSettings().setBuiltInZoomControls(enabled);
	}

	public void setUseWideViewPort(boolean use) {
		getSettings().setUseWideViewPort(use);
	}

	public boolean getUseWideViewPort() {
		return getSettings().getUseWideViewPort();
	}

	/**
	 * Takes the keys of the Crosswalk view that the platform settings have. acceptLanguages,
	 * supportSpatialNavigation, supportQuirksMode, allowScriptsToCloseWindows and imagesEnabled have
	 * no platform setting and are ignored.
	 */
	public void applyParams(JSONObject params) {
		WebSettings settings = getSettings();

		if (params.has("useWideViewPort")) {
			settings.setUseWideViewPort(params.optBoolean("useWideViewPort", settings.getUseWideViewPort()));
		}

		if (params.has("userAgentString")) {
			settings.setUserAgentString(params.optString("userAgentString", settings.getUserAgentString()));
		}

		if (params.has("initialPageScale")) {
			setInitialScale((int) params.optDouble("initialPageScale"));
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

		if (params.has("layoutAlgorithm")) {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(params.optString("layoutAlgorithm", settings.getLayoutAlgorithm().name())));
		}

		if (params.has("cacheMode")) {
			settings.setCacheMode(params.optInt("cacheMode", settings.getCacheMode()));
		}

		if (params.has("allowFileAccess")) {
			settings.setAllowFileAccess(params.optBoolean("allowFileAccess", settings.getAllowFileAccess()));
		}

		if (params.has("allowContentAccess")) {
			settings.setAllowContentAccess(params.optBoolean("allowContentAccess", settings.getAllowContentAccess()));
		}

		if (params.has("loadsImagesAutomatically")) {
			settings.setLoadsImagesAutomatically(params.optBoolean("loadsImagesAutomatically", settings.getLoadsImagesAutomatically()));
		}

		if (params.has("supportMultipleWindows")) {
			settings.setSupportMultipleWindows(params.optBoolean("supportMultipleWindows", settings.supportMultipleWindows()));
		}

		if (params.has("geolocationEnabled")) {
			settings.setGeolocationEnabled(params.optBoolean("geolocationEnabled"));
		}
	}

	public WebBackForwardListInterface cloneBackForwardList() {
		return new BackForwardListWrapper(copyBackForwardList());
	}

	public void setWebViewClient(final WebViewClientInterface webViewClient) {
		super.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return webViewClient.shouldOverrideUrlLoading(AndroidWebViewImpl.this, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webViewClient.onPageStarted(AndroidWebViewImpl.this, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webViewClient.onPageFinished(AndroidWebViewImpl.this, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				webViewClient.onLoadResource(AndroidWebViewImpl.this, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return webViewClient.shouldInterceptRequest(AndroidWebViewImpl.this, url);
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				webViewClient.onTooManyRedirects(AndroidWebViewImpl.this, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webViewClient.onReceivedError(AndroidWebViewImpl.this, errorCode, description, failingUrl);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				webViewClient.onFormResubmission(AndroidWebViewImpl.this, dontResend, resend);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				webViewClient.doUpdateVisitedHistory(AndroidWebViewImpl.this, url, isReload);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				webViewClient.onReceivedSslError(AndroidWebViewImpl.this, new SslErrorHandlerInterface() {
					public void proceed() {
						handler.proceed();
					}

					public void cancel() {
						handler.cancel();
					}
				}, error);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
				webViewClient.onReceivedHttpAuthRequest(AndroidWebViewImpl.this, new HttpAuthHandlerInterface() {
					public void proceed(String username, String password) {
						handler.proceed(username, password);
					}

					public void cancel() {
						handler.cancel();
					}
				}, host, realm);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return webViewClient.shouldOverrideKeyEvent(AndroidWebViewImpl.this, event);
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				webViewClient.onUnhandledKeyEvent(AndroidWebViewImpl.this, event);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				webViewClient.onScaleChanged(AndroidWebViewImpl.this, oldScale, newScale);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				webViewClient.onReceivedLoginRequest(AndroidWebViewImpl.this, realm, account, args);
			}
		});
	}

	public void setWebChromeClient(final WebChromeClientInterface webChromeClient) {
		super.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				webChromeClient.onProgressChanged(AndroidWebViewImpl.this, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				webChromeClient.onReceivedTitle(AndroidWebViewImpl.this, title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				webChromeClient.onReceivedIcon(AndroidWebViewImpl.this, icon);
			}

			@Override
			public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
				webChromeClient.onReceivedTouchIconUrl(AndroidWebViewImpl.this, url, precomposed);
			}

			@Override
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				webChromeClient.onShowCustomView(view, new CustomViewCallbackWrapper(callback));
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
				webChromeClient.onShowCustomView(view, requestedOrientation, new CustomViewCallbackWrapper(callback));
			}

			@Override
			public void onHideCustomView() {
				webChromeClient.onHideCustomView();
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				return webChromeClient.onCreateWindow(AndroidWebViewImpl.this, isDialog, isUserGesture, resultMsg);
			}

			@Override
			public void onRequestFocus(WebView view) {
				webChromeClient.onRequestFocus(AndroidWebViewImpl.this);
			}

			@Override
			public void onCloseWindow(WebView window) {
				webChromeClient.onCloseWindow(AndroidWebViewImpl.this);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
				return webChromeClient.onJsAlert(AndroidWebViewImpl.this, url, message, new JsResultWrapper(result));
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
				return webChromeClient.onJsConfirm(AndroidWebViewImpl.this, url, message, new JsResultWrapper(result));
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
				return webChromeClient.onJsPrompt(AndroidWebViewImpl.this, url, message, defaultValue, new JsPromptResultWrapper(result));
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, android.webkit.JsResult result) {
				return webChromeClient.onJsBeforeUnload(AndroidWebViewImpl.this, url, message, new JsResultWrapper(result));
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				webChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				webChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				webChromeClient.onGeolocationPermissionsHidePrompt();
			}

			@Override
			public boolean onJsTimeout() {
				return webChromeClient.onJsTimeout();
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				webChromeClient.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return webChromeClient.onConsoleMessage(consoleMessage);
			}

			@Override
			public Bitmap getDefaultVideoPoster() {
				return webChromeClient.getDefaultVideoPoster();
			}

			@Override
			public View getVideoLoadingProgressView() {
				return webChromeClient.getVideoLoadingProgressView();
			}

			@Override
			public void getVisitedHistory(ValueCallback<String[]> callback) {
				webChromeClient.getVisitedHistory(callback);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
				webChromeClient.openFileChooser(uploadFile, acceptType, capture);
			}
		});
	}

	private static class CustomViewCallbackWrapper implements WebChromeClientInterface.CustomViewCallback {
		final WebChromeClient.CustomViewCallback callback;

		CustomViewCallbackWrapper(WebChromeClient.CustomViewCallback callback) {
			this.callback = callback;
		}

		public void onCustomViewHidden() {
			callback.onCustomViewHidden();
		}
	}

	private static class JsResultWrapper implements WebChromeClientInterface.JsResult {
		final android.webkit.JsResult result;

		JsResultWrapper(android.webkit.JsResult result) {
			this.result = result;
		}

		public void confirm() {
			result.confirm();
		}

		public void cancel() {
			result.cancel();
		}
	}

	private static class JsPromptResultWrapper extends JsResultWrapper implements WebChromeClientInterface.JsPromptResult {
		final android.webkit.JsPromptResult promptResult;

		JsPromptResultWrapper(android.webkit.JsPromptResult promptResult) {
			super(promptResult);
			this.promptResult = promptResult;
		}

		public void confirm(String result) {
			promptResult.confirm(result);
		}
	}

	private static class BackForwardListWrapper implements WebBackForwardListInterface {
		final WebBackForwardList list;

		BackForwardListWrapper(WebBackForwardList list) {
			this.list = list;
		}

		public WebHistoryItemInterface getCurrentItem() {
			WebHistoryItem item = list.getCurrentItem();
			return item == null ? null : new HistoryItemWrapper(item);
		}

		public int getCurrentIndex() {
			return list.getCurrentIndex();
		}

		public WebHistoryItemInterface getItemAtIndex(int index) {
			WebHistoryItem item = list.getItemAtIndex(index);
			return item == null ? null : new HistoryItemWrapper(item);
		}

		public int getSize() {
			return list.getSize();
		}
	}

	private static class HistoryItemWrapper implements WebHistoryItemInterface {
		final WebHistoryItem item;

		HistoryItemWrapper(WebHistoryItem item) {
			this.item = item;
		}

		public Bitmap getFavicon() {
			return item.getFavicon();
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
}
